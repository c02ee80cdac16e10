/*
 * Parses license JSON text into its domains, owner, signature, app identifiers, platform, API
 * token and allowed actions. Any missing key or value of the wrong type turns the JSONException
 * into a LicenseInvalidException. Alongside the parsed fields it keeps the raw text with its
 * signature part cut off, exposed through getUnsignedContent.
 */
package ly.img.android.authorization.license;

import android.support.annotation.NonNull;

import ly.img.android.LicenseInvalidException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class License {
    private String unsignedContent;
    private String[] domains;
    private String owner;
    private String signature;
    private String[] appIdentifiers;
    private String platform;
    private String apiToken;
    /**
     * Entries are null for any action names that fromName does not recognise.
     */
    private LicenseAction[] actions;

    public License(@NonNull String json) throws LicenseInvalidException {
        try {
            // Taken from the raw text rather than from the parsed object, so it keeps the file's
            // original key order and spacing.
            unsignedContent = stripSignature(json);
            JSONObject js = new JSONObject(json);
            JSONArray domainState = js.getJSONArray("domains");
            domains = new String[domainState.length()];
            for (int i = 0; i < domains.length; i++) {
                domains[i] = domainState.getString(i);
            }
            owner = js.getString("owner");
            // Removing CR and LF makes a signature wrapped across several lines come out as one
            // continuous string.
            signature = removeLineBreaks(js.getString("signature"));
            JSONArray app_identifiersState = js.getJSONArray("app_identifiers");
            appIdentifiers = new String[app_identifiersState.length()];
            for (int i = 0; i < app_identifiersState.length(); i++) {
                appIdentifiers[i] = app_identifiersState.getString(i);
            }
            platform = js.getString("platform");
            apiToken = js.getString("api_token");
            JSONArray actionsState = js.getJSONArray("available_actions");
            actions = new LicenseAction[actionsState.length()];
            for (int i = 0; i < actionsState.length(); i++) {
                actions[i] = LicenseAction.fromName(actionsState.getString(i));
            }
        } catch (JSONException e) {
            throw new LicenseInvalidException("The license file could not be parsed.", e);
        }
    }

    private String removeLineBreaks(@NonNull String text) {
        return text
                .replace("\n", "")
                .replace("\r", "");
    }

    /**
     * Example: for {"a":1,"signature":"xy"}, the key's quote is at 7, the step back lands on the
     * comma at 6, and deleting up to length-1 keeps the closing brace, giving {"a":1}; with no
     * signature key the result is "".
     */
    private String stripSignature(@NonNull String json) {
        String unsigned = "";
        int signatureIndex = json.indexOf("\"signature\"");
        if (signatureIndex >= 0) {

            // Moves back one character so that the separator before the key is deleted too.
            signatureIndex -= 1;
            int endOfFileIndex = json.length() - 1;
            StringBuilder signRemovedFile = new StringBuilder(json);
            signRemovedFile.delete(signatureIndex, endOfFileIndex);
            unsigned = signRemovedFile.toString();
        }
        return unsigned;
    }

    public final String[] getDomains() {
        return domains;
    }

    public final String getUnsignedContent() {
        return unsignedContent;
    }

    public final String getSignature() {
        return signature;
    }

    public final String[] getAppIdentifiers() {
        return appIdentifiers;
    }

    public final String getPlatform() {
        return platform;
    }

    public final String getApiToken() {
        return apiToken;
    }

    public enum LicenseAction {
        CROP,
        ORIENTATION,
        TRANSFORM,
        FILTER,
        ADJUST,
        TEXT,
        STICKER,
        BRUSH,
        FOCUS,
        FRAME,
        MAGIC;

        /**
         * Matching is case-sensitive against lower-case names; unknown names return null instead
         * of throwing, so such a license still parses.
         */
        public static LicenseAction fromName(String name) {
            switch (name) {
                case "crop":
                    return CROP;
                case "orientation":
                    return ORIENTATION;
                case "transform":
                    return TRANSFORM;
                case "filter":
                    return FILTER;
                case "adjust":
                    return ADJUST;
                case "text":
                    return TEXT;
                case "sticker":
                    return STICKER;
                case "brush":
                    return BRUSH;
                case "focus":
                    return FOCUS;
                case "frame":
                    return FRAME;
                case "magic":
                    return MAGIC;
                default:
                    return null;
            }
        }
    }
}
