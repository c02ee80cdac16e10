// Stand-in for ly.img.android.LicenseInvalidException (PhotoEditor SDK, not served by any registry).
// Checked: thrown by License when the licence text cannot be parsed.
package ly.img.android;

public class LicenseInvalidException extends Exception {

    public LicenseInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
