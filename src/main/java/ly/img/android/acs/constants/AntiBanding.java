package ly.img.android.acs.constants;

/**
 * An enumeration of supported anti-banding modes.
 */

public enum AntiBanding {
    AUTO("auto"),
    RATE_50HZ("50hz"),
    RATE_60HZ("60hz"),
    OFF("off");

    public static final String[] FALLBACK_LIST = {
            AntiBanding.RATE_60HZ.value,
            AntiBanding.AUTO.value,
            AntiBanding.RATE_50HZ.value,
            AntiBanding.AUTO.value,
            AntiBanding.OFF.value
    };
    public final String value;

    /**
     * Instantiates a new anti banding.
     *
     * @param s the mode's string value
     */
    AntiBanding(String s) {
        value = s;
    }

    /**
     * Gets a enum element corresponding to the given text.
     *
     * @param s the mode's string value
     * @return the anti banding, or null if none matches
     */
    public static AntiBanding get(String s) {
        for (AntiBanding antiBanding : AntiBanding.values()) {
            if (antiBanding.value.equals(s)) {
                return antiBanding;
            }
        }
        return null;
    }
}
