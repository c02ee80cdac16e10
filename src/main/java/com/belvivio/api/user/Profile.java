package com.belvivio.api.user;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;

import org.json.JSONException;

/**
 * responsible for updating user's profile information
 */
public abstract class Profile implements BaseJSONParser {

    private final String KEY_PUBLIC_SEARCH = "is_public";
    private final String KEY_FIRST_NAME = "firstname";
    private final String KEY_LAST_NAME = "lastname";
    private final String KEY_EMAIL = "alternate_email_address";

    private static final String requestURL = "/v2/users/ARG/";
    private static final String method = "PUT";

    private CurlHTTPRequestObject request;

    /**
     * constructor takes no arguments as it will use the user id of the current session
     */
    public Profile() {
        String requestURLMod = requestURL.replace("ARG", SessionManager.getUserIDBasedOnSession());
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
    }

    /**
     * used to update the user's first name, last name and email for their profile
     * @param firstName new first name
     * @param lastName new last name
     * @param email new alternate email, only sent if it contains "@"
     */
    public void updateProfile(String firstName, String lastName, String email) {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_FIRST_NAME, firstName);
        json.buildJSONObject(KEY_LAST_NAME, lastName);
        if (email != null && email.length() > 0 && email.contains("@")) {
            json.buildJSONObject(KEY_EMAIL, email);
        }

        request.setJSONRequestBody(json.getJSONObject().toString());

        setCallback();
        executeRequest();
    }

    /**
     * used to confirm the email for the user's profile
     * @param confirmationID confirmation id of the new email
     */
    public void confirmEmail(String confirmationID) {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject("new_alternate_email_address", confirmationID);
        request.setJSONRequestBody(json.getJSONObject().toString());
        setCallback();
        executeRequest();
    }

    /**
     * used to update the user's "public" status on their profile
     * @param newValue new public status
     */
    public void updateIsPublic(boolean newValue) {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_PUBLIC_SEARCH, newValue);

        request.setJSONRequestBody(json.getJSONObject().toString());

        setCallback();
        executeRequest();
    }

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                Profile.this.success();
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                Profile.this.error(response.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        return true;
    }

    /**
     * expects return to be nothing
     */
    public abstract void success();

    /**
     * user defines what to do in the case of an error
     * @param errorMsg is user readable server provided error message
     */
    public abstract void error(String errorMsg);
}
