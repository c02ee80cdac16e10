/*
 * Turns a JSON license bundled in the app's assets into an authorization state. The license is
 * checked locally through LicenseChecker, and then background threads query each domain it lists.
 * The server's authorized flag is saved in a private shared-preferences file, together with an
 * edit counter that recordEdit reports to the same endpoint. The singleton keeps only the license
 * asset name; everything else it shares across calls lives in that preferences file under the keys
 * "authorization_state" and "edit_count".
 */
package ly.img.android.authorization;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import ly.img.android.AuthorizationException;
import ly.img.android.LicenseInvalidException;
import ly.img.android.PESDK;
import ly.img.android.SdkEnvironment;
import ly.img.android.authorization.license.License;
import ly.img.android.authorization.license.LicenseChecker;

import org.json.JSONObject;

public final class AuthorizationManager {

    /**
     * The current state of authorization
     */
    public enum AuthorizationState {
        /**
         * No authorization result is known.
         */
        UNKNOWN,
        /**
         * The server confirmed the authorization.
         */
        AUTHORIZED,
        /**
         * The server denied the authorization.
         */
        UNAUTHORIZED
    }

    private static AuthorizationManager instance;
    /**
     * One preferences file holds both the saved state and the edit counter, so both tasks and the
     * public methods read and write the same store.
     */
    private static final String preferencesName = SdkEnvironment.getPreferencesPrefix() + "_authorization_preferences";
    private static final LicenseChecker licenseChecker = new LicenseChecker();
    /**
     * Asset read by readLicense; recordEdit uses this default "LICENSE" unless authorize has
     * replaced it first.
     */
    private String licenseAssetName = "LICENSE";

    public static AuthorizationManager getInstance() {
        if (instance == null) {
            instance = new AuthorizationManager();
        }

        return instance;
    }

    /**
     * The state is saved as its ordinal (UNKNOWN 0, AUTHORIZED 1, UNAUTHORIZED 2), so reordering
     * the enum constants changes what earlier saved values mean; a denial also invalidates
     * LicenseCache before the write.
     */
    private void setState(AuthorizationState state) {
        if (state == AuthorizationState.UNAUTHORIZED) {
            LicenseCache.invalidate();
        }

        SharedPreferences preferences = SdkEnvironment.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        preferences.edit().putInt("authorization_state", state.ordinal()).apply();
    }

    private static URL buildUrl(String domain, String apiToken) throws MalformedURLException {
        return buildUrl(domain, apiToken, "");
    }

    private static URL buildUrl(String domain, String apiToken, String append) throws MalformedURLException {
        String url = "$DOMAIN$/track?apiKey=$API_TOKEN$&version=$VERSION$"
                .replace("$DOMAIN$", domain)
                .replace("$API_TOKEN$", apiToken)
                .replace("$VERSION$", SdkEnvironment.getVersion());
        url = url.concat(append);
        return new URL(url);
    }

    /**
     * Sizes the buffer from available(), decodes the bytes as UTF-8 and parses them into a
     * License; a missing asset shows a toast and throws AuthorizationException, and a parse
     * failure is rethrown as AuthorizationException with the parser's message.
     */
    private License readLicense() {
        try {
            InputStream is = SdkEnvironment.getAppContext().getAssets().open(licenseAssetName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            String licenseJson = new String(buffer, "UTF-8");

            return new License(licenseJson);
        } catch (IOException e) {
            Toast.makeText(PESDK.getAppContext(), "Could not find \"LICENSE\" file in assets folder. Please provide one.", Toast.LENGTH_LONG).show();

            throw new AuthorizationException("Could not find \"LICENSE\" file in assets folder. Please provide one.");
        } catch (LicenseInvalidException e) {
            throw new AuthorizationException(e.getMessage());
        }
    }

    /**
     * Called only after a server has answered an edit-count report, so the next count starts again
     * from 1.
     */
    private void resetEditCount() {
        SharedPreferences preferences = SdkEnvironment.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        preferences.edit().putInt("edit_count", 0).apply();
    }

    /**
     * The local check throws on the caller's thread, while the remote result arrives later on a
     * separate thread, so the saved state can still hold an older value when this method returns.
     */
    public final void authorize(String licenseAssetName) {
        this.licenseAssetName = licenseAssetName;
        // Validate the local license file before the remote check.
        License license = readLicense();
        LicenseChecker.CheckResult firstCheckResult = licenseChecker.check(license);
        if (!firstCheckResult.isValid()) {
            throw new AuthorizationException(firstCheckResult.getMessage());
        }
        // Check the authorization remotely with the license's domains and api token
        license = readLicense();
        new AuthorizationCheckTask(license.getDomains(), license.getApiToken()).start();
    }

    /**
     * The counter is stored before any network call; a stored 4 becomes 5 and the task then sends
     * count=5, and a negative stored value restarts the count at 1.
     */
    public final void recordEdit() {
        SharedPreferences preferences = SdkEnvironment.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        int editCount = preferences.getInt("edit_count", 0);
        if (editCount >= 0) {
            editCount += 1;
        } else {
            Log.i("PESDK",
                    "Please, do not hack the licence check vendor.example");
            // If no domain answers, no reset happens and later calls keep raising the stored
            // total.
            editCount = 1;
        }
        preferences.edit().putInt("edit_count", editCount).apply();
        License license = readLicense();
        new EditCountCheckTask(license.getDomains(), license.getApiToken(), editCount).start();
    }

    /**
     * Started with start() so the network request stays off the caller's thread; it sends no edit
     * count and never touches the counter.
     */
    private static class AuthorizationCheckTask extends Thread implements Runnable {
        private String[] domains;
        private String apiToken;

        public AuthorizationCheckTask(String[] domains, String apiToken) {
            this.apiToken = apiToken;
            this.domains = domains;
        }

        @Override
        public void run() {
            // The first domain that answers decides the state; failing domains are skipped.
            for (String domain : domains) {
                try {
                    // The body's lines are joined without separators before JSON parsing; a
                    // missing "authorized" key or a non-JSON body throws, the catch below prints
                    // the stack trace and the loop moves on to the next domain.
                    JSONObject result = new JSONObject(StringResponseReader.readAll(domain, this.apiToken));
                    boolean authorized = result.getBoolean("authorized");
                    if (!authorized) {
                        getInstance().setState(AuthorizationState.UNAUTHORIZED);
                    } else {
                        getInstance().setState(AuthorizationState.AUTHORIZED);
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Wraps the connection stream of a GET to the track URL built without an append suffix.
         */
        private static class StringResponseReader extends BufferedReader {

            private StringResponseReader(String domain, String apiToken) throws IOException {
                super(new StringResponseReader.StringConnectionReader(domain, apiToken));
            }

            /**
             * readLine drops line terminators, so a multi-line response comes back as one line of
             * text.
             */
            private static String readAll(String domain, String apiToken) throws IOException {
                StringResponseReader reader = new StringResponseReader(domain, apiToken);
                String content = "";
                String line;
                while ((line = reader.readLine()) != null) {
                    content += line;
                }
                return content;
            }

            private static class StringConnectionReader extends InputStreamReader {
                private StringConnectionReader(String domain, String apiToken) throws IOException {
                    // getInputStream sends the request, and for an HTTP error status it throws
                    // IOException, which the run loop treats as a failed domain.
                    super(((HttpURLConnection) buildUrl(domain, apiToken).openConnection()).getInputStream());
                }
            }
        }
    }

    /**
     * Reports the edit count to each domain in turn; unlike AuthorizationCheckTask, an answer also
     * clears the stored counter.
     */
    private static class EditCountCheckTask extends Thread implements Runnable {
        private String[] domains;
        private String apiToken;
        private int editCount;

        EditCountCheckTask(String[] domains, String apiToken, int editCount) {
            this.domains = domains;
            this.apiToken = apiToken;
            this.editCount = editCount;
        }

        @Override
        public final void run() {
            // The first domain that answers decides the state; failing domains are skipped.
            for (String domain : domains) {
                try {
                    // With editCount 5, the request URL ends in "&version=<sdk version>&count=5".
                    JSONObject result = new JSONObject(UrlResponseReader.readAll(buildUrl(domain, this.apiToken, "&count=" + this.editCount)));
                    boolean authorized = result.getBoolean("authorized");
                    if (!authorized) {
                        getInstance().setState(AuthorizationState.UNAUTHORIZED);
                    } else {
                        getInstance().setState(AuthorizationState.AUTHORIZED);
                    }
                    // The counter is reset whichever flag the server returned, but only once a
                    // response has been parsed.
                    getInstance().resetEditCount();
                    return;
                } catch (Exception e) {
                    // Errors are ignored silently; the next domain is tried.
                }
            }
        }

        private static class UrlResponseReader extends BufferedReader {

            private UrlResponseReader(URL url) throws IOException {
                super(new EditCountCheckTask.UrlResponseReader.UrlConnectionReader(url));
            }

            private static String readAll(URL url) throws IOException {
                EditCountCheckTask.UrlResponseReader reader = new EditCountCheckTask.UrlResponseReader(url);
                String content = "";
                String line;
                while ((line = reader.readLine()) != null) {
                    content += line;
                }
                return content;
            }

            private static class UrlConnectionReader extends InputStreamReader {
                /**
                 * A URL whose connection is not an HttpURLConnection throws ClassCastException
                 * here, which the catch in run swallows.
                 */
                private static HttpURLConnection openConnection2(URL url) throws IOException {
                    return (HttpURLConnection) url.openConnection();
                }

                private UrlConnectionReader(URL url) throws IOException {
                    super(openConnection2(url).getInputStream());
                }
            }
        }
    }
}
