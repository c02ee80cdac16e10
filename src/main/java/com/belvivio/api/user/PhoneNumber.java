/*
 * Builds one HTTP request for a phone number's profile path and sends it, either to update the
 * number or to confirm it with a secret. The constructor encodes the number into the path and
 * creates the request. Each send method sets the JSON body, installs a callback and passes the
 * request to the shared client instance. Subclasses get the outcome through success or error.
 */
package com.belvivio.api.user;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;

public abstract class PhoneNumber implements BaseJSONParser {

    /**
     * JSON field name under which confirmSecret's value is sent.
     */
    private final String KEY_SECRET = "secret";
    private static final String requestURL = "/v2/profile/phone-number/ARG/";

    private CurlHTTPRequestObject request;

    /**
     * constructor for PhoneNumber object
     * @param phoneNumber phone number placed in the request path
     * @param method HTTP method of the request
     */
    public PhoneNumber(String phoneNumber, String method) {

        try {
            // URL-encoding keeps characters like '+' from breaking the path; "+15551234" becomes
            // "%2B15551234".
            phoneNumber = URLEncoder.encode(phoneNumber, "UTF-8");

            // Fills the placeholder, giving for example "/v2/profile/phone-number/%2B15551234/".
            String requestURLMod = requestURL.replace("ARG", phoneNumber);
            request = new CurlHTTPRequestObject(requestURLMod, method, this);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * updates phone number to server
     */
    public void updatePhoneNumber() {
        ConclaveJSONClient json = new ConclaveJSONClient();
        request.setJSONRequestBody(json.getJSONObject().toString());

        // The callback is set before execution, so the response reaches this object's success or
        // error.
        setCallback();
        executeRequest();
    }
    
    /**
     * confirms the phone number
     * @param secret confirmation secret
     */
    public void confirmPhoneNumber(String secret) {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_SECRET, secret);

        request.setJSONRequestBody(json.getJSONObject().toString());

        setCallback();
        executeRequest();
    }

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                PhoneNumber.this.success();
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                // Only the server's error message is passed on to the subclass.
                PhoneNumber.this.error(response.getServerProvidedErrorMsg());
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
        // Reports the response as parsed without reading it.
        return true;
    }

    /**
     * defines success
     */
    public abstract void success();


    /**
     * defines error
     * @param errorMsg server provided error message
     */
    public abstract void error(String errorMsg);
}
