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
 * makes request to send an email or phone message to retrieve the key bundle from the server
 */
public abstract class KeyRequest implements BaseJSONParser {

    private static final String EMAIL_KEY = "email";
    private static final String PHONE_KEY = "phone";

    private String requestURL = "/v2/key-bundle/";
    private String email;
    private String phone;

    private CurlHTTPRequestObject request;

    /**
     * if both email and phone are not empty it will prioritize email
     * @param email email address to send the message to
     * @param phone phone number to send the message to
     */
    public KeyRequest(String email, String phone) {
        this.email = email;
        this.phone = phone;
        request = new CurlHTTPRequestObject(requestURL, "PUT", this);

        ConclaveJSONClient json = new ConclaveJSONClient();

        if (!MiscUtils.isEmpty(email)) {
            json.buildJSONObject(EMAIL_KEY, email);
        } else if(!MiscUtils.isEmpty(phone)) {
            json.buildJSONObject(PHONE_KEY, phone);
        }
        request.setJSONRequestBody(json.getJSONObject().toString());

        setCallback();
        executeRequest();
    }

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                KeyRequest.this.success((Boolean) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                KeyRequest.this.error(response);
            }
        });
    }

    /**
     * execute request
     */
    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();

        if (jsonResponse == null) {
            return false;
        } else {
            request.getCallback().setObject(true);
        }

        return true;
    }

    public abstract void success(boolean success);

    public abstract void error(CurlHTTPResponseObject response);
}
