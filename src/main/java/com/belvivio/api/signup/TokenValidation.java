package com.belvivio.api.signup;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the secret token and phone number to validate.
 * Uses callback functions to indicate :
 * - Successfully completed request
 * - If an error occurred
 *
 */
public abstract class TokenValidation implements BaseJSONParser {
    private static final String method = "PUT";
    private static final String requestURL = "/v2/registration-token/";

    private CurlHTTPRequestObject request;

    /**
     * Builds and executes the http put request to validate the secret token.
     *
     * @param phone
     * @param secret
     */
    public TokenValidation(String secret, String phone) {

        // Setup the request in the constructor
        request = new CurlHTTPRequestObject(requestURL, method, this);

        // Format the phone and secret into JSON then insert into the request
        ConclaveJSONClient json = new ConclaveJSONClient();

        json.buildJSONObject("phone", phone);

        json.buildJSONObject("secret", secret);

        request.setJSONRequestBody(json.getJSONObject().toString());

        // Setup callback to fire on the success and failure of this request
        setCallback();

        // Fire off request
        executeRequest();
    }

    /**
     * Creates the callback to handle success and failure cases
     */
    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                success();

            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                error(response.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest() {
        // Execute request
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * Parses the JSON response
     *
     * @param response
     * @return true - Successfully parsed. false - Failed to parse
     * @throws JSONException
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        boolean ret = false;
        // Get JSON object of the response
        JSONObject jsonResponse = response.getResponseJSONObject();

        if (jsonResponse != null) {
                ret = true;
            }
        return ret;
    }

    /**
     * On a completed request, this function will return if successful
     */
    public abstract void success();

    /**
     * Called on error. Review the error message to handle each scenario specifically
     *
     * @param errorMessage
     */
    public abstract void error(String errorMessage);

}
