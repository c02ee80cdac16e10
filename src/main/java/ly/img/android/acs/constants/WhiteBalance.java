package ly.img.android.acs.constants;

/**
 * An enumeration of supported white balance modes.
 */

public enum WhiteBalance {
    AUTO("auto"),
    INCANDESCENT("incandescent"),
    FLUORESCENT("fluorescent"),
    WARM_FLUORESCENT("warm-fluorescent"),
    DAYLIGHT("daylight"),
    CLOUDY_DAYLIGHT("cloudy-daylight"),
    TWILIGHT("twilight"),
    SHADE("shade");

    public static final String[] FALLBACK_LIST = new String[]{
            WhiteBalance.CLOUDY_DAYLIGHT.value,
            WhiteBalance.DAYLIGHT.value,
            WhiteBalance.AUTO.value,
            WhiteBalance.INCANDESCENT.value,
            WhiteBalance.AUTO.value,
            WhiteBalance.AUTO.value,
            WhiteBalance.WARM_FLUORESCENT.value,
            WhiteBalance.FLUORESCENT.value,
            WhiteBalance.AUTO.value,
            WhiteBalance.SHADE.value,
            WhiteBalance.TWILIGHT.value,
            WhiteBalance.AUTO.value
    };

    public final String value;

    /**
     * Instantiates a new white balance.
     *
     * @param s the mode's string value
     */
    WhiteBalance(String s) {
        value = s;
    }

    /**
     * Gets a enum element corresponding to the given text.
     *
     * @param s the mode's string value
     * @return the white balance, or null if none matches
     */
    public static WhiteBalance get(String s) {
        for (WhiteBalance whiteBalance : WhiteBalance.values()) {
            if (whiteBalance.value.equals(s)) {
                return whiteBalance;
            }
        }
        return null;
    }
}
