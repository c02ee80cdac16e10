// Stand-in for ly.img.android.AuthorizationException (PhotoEditor SDK, not served by any registry).
// Unchecked: thrown by AuthorizationManager when the licence cannot be read or does not pass the check.
package ly.img.android;

public class AuthorizationException extends RuntimeException {

    public AuthorizationException(String message) {
        super(message);
    }
}
