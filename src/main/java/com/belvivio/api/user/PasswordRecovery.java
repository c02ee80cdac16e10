package com.belvivio.api.user;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.utilities.MiscUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses email/phone number to find a match with a profile
 * and then send an email/confirmation text to change password
 */
public abstract class PasswordRecovery implements BaseJSONParser {

    private String requestURL = "/v2/password/";
    private String EMAIL = "email";
    private String PHONE = "phone";
    private String method = "PUT";

    private CurlHTTPRequestObject request;

    /**
     * @param email email address of the profile, preferred when not empty
     * @param phone phone number of the profile
     */
    public PasswordRecovery(String email, String phone) {
        request = new CurlHTTPRequestObject(requestURL, method, this);
        ConclaveJSONClient json = new ConclaveJSONClient();

        // construct object with email / phone
        if (!MiscUtils.isEmpty(email)) { // check if using email
            json.buildJSONObject(EMAIL, email);
        } else {                        // otherwise use phone
            json.buildJSONObject(PHONE, phone);
        }

        // add constructed json to request
        request.setJSONRequestBody(json.getJSONObject().toString());

        setCallback();
        executeRequest();
    }

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                PasswordRecovery.this.success();
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                PasswordRecovery.this.error(response.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();

        if (jsonResponse == null) {
            return false;
        }

        return true;
    }

    /**
     * user defines what to do on success
     */
    public abstract void success();

    /**
     * Allow user to define what to do in the case of an error
     * errors will contain server message as a string
     * @param errorMsg server provided error message
     */
    public abstract void error(String errorMsg);
}
