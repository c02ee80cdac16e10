package ly.img.android.acs.constants;

/**
 * An enumeration of supported flash modes.
 */

public enum FlashMode {

    ON("on"),
    OFF("off"),
    AUTO("auto"),
    TORCH("torch"),
    RED_EYE("red-eye");

    public static final String[] FALLBACK_LIST = {
            FlashMode.TORCH.value,
            FlashMode.OFF.value,
            FlashMode.RED_EYE.value,
            FlashMode.AUTO.value,
            FlashMode.ON.value,
            FlashMode.OFF.value,
    };
    public final String value;

    /**
     * Instantiates a new flash mode.
     *
     * @param s the mode's string value
     */
    FlashMode(String s) {
        value = s;
    }

    /**
     * Gets a enum element corresponding to the given text.
     *
     * @param s the mode's string value
     * @return the flash mode, or null if none matches
     */
    public static FlashMode get(String s) {
        for (FlashMode mode : FlashMode.values()) {
            if (mode.value.equals(s)) {
                return mode;
            }
        }
        return null;
    }
}
