// Stand-in for ly.img.android.authorization.license.LicenseChecker (PhotoEditor SDK, not served by any registry).
// Checks a licence for this platform and this app, then its signature. The licence is signed by the SDK's maker;
// this stand-in holds no key of the maker, so no signature verifies and every licence is refused.
package ly.img.android.authorization.license;

import java.util.Arrays;

import ly.img.android.PESDK;

public class LicenseChecker {

    public CheckResult check(License license) {
        if (!"android".equals(license.getPlatform())) {
            return new CheckResult(false, "The license is not valid for the platform android.");
        }
        String appIdentifier = PESDK.getAppContext().getPackageName();
        if (!Arrays.asList(license.getAppIdentifiers()).contains(appIdentifier)) {
            return new CheckResult(false, "The license is not valid for the app identifier " + appIdentifier + ".");
        }
        return new CheckResult(false, "The license signature could not be verified.");
    }

    public static final class CheckResult {
        private final boolean valid;
        private final String message;

        CheckResult(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }

        public boolean isValid() {
            return valid;
        }

        public String getMessage() {
            return message;
        }
    }
}
