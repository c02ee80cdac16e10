package ly.img.android.acs.constants;

/**
 * An enumeration of supported focus modes.
 */

public enum FocusMode {
    AUTO("auto"),
    INFINITY("infinity"),
    MACRO("macro"),
    FIXED("fixed"),
    EDOF("edof"),
    CONTINUOUS_VIDEO("continuous-video"),
    CONTINUOUS_PICTURE("continuous-picture");

    public static final String[] FALLBACK_LIST = {
            FocusMode.CONTINUOUS_PICTURE.value,
            FocusMode.CONTINUOUS_VIDEO.value,
            FocusMode.AUTO.value,
            FocusMode.INFINITY.value,
            FocusMode.FIXED.value
    };
    public final String value;

    /**
     * Instantiates a new focus mode.
     *
     * @param s the mode's string value
     */
    FocusMode(String s) {
        value = s;
    }

    /**
     * Gets a enum element corresponding to the given text.
     *
     * @param s the mode's string value
     * @return the focus mode, or null if none matches
     */
    public static FocusMode get(String s) {
        for (FocusMode eachFlashMode : FocusMode.values()) {
            if (eachFlashMode.value.equals(s)) {
                return eachFlashMode;
            }
        }
        return null;
    }
}
