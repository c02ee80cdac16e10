package com.belvivio.api.signup;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks if a username is available
 * Uses callback functions to indicate :
 * - Successfully completed request, and if the username is available
 * - If an error occurred
 *
 */
public abstract class GetRegistration implements BaseJSONParser {
    private static final String method = "GET";
    private static final String requestURL = "/v2/registration/ARG/";

    private CurlHTTPRequestObject request;

     /**
     * Builds and executes the http get request to check if the provided username is available.
     * @param username Username to check
     */
    public GetRegistration(String username) {
        // Every "ARG" in the template is swapped for the raw username, so "bob" gives
        // "/v2/registration/bob/".
        String requestURLMod = requestURL.replace("ARG", username);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        // The callback is attached before the request is handed to the client, so the result has a
        // handler to reach.
        setCallback();
        executeRequest();
    }

    /**
     * Creates the callback to handle success and failure cases
     */
    private void setCallback(){
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                success((Boolean) getObject()); // Availability as reported by the parsed response
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                // A 409 is reported to success(false) as a taken name, not to error().
                if (response.getHttpResponseCode() == 409) {
                    success(false); // Code 409 means the username is already taken
                } else {
                    error(response.getServerProvidedErrorMsg());
                }
            }
        });
    }

    private void executeRequest(){
        // Execute request
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * On a completed request, this function will return if the username is available.
     * @param usernameAvailable - True if the username is available
     */
    public abstract void success(boolean usernameAvailable);

    /**
     * Called on error. Review the error message to handle each scenario specifically
     * @param errorMessage
     */
    public abstract void error(String errorMessage);

    /**
     * Parses the JSON response
     * @param response
     * @return true - Successfully parsed. false - Failed to parse
     * @throws JSONException
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        boolean ret = false;
        // Get JSON object of the response
        JSONObject jsonResponse = response.getResponseJSONObject();

        // A null JSON body returns false and stores nothing; a missing or non-boolean "available"
        // key makes getBoolean throw JSONException.
        if (jsonResponse != null) {
            // Go through specific data access keys
            boolean usernameAvailable = jsonResponse.getBoolean("available");
            // Stored on the callback so successCallback can read it back through getObject().
            request.getCallback().setObject(usernameAvailable);
            ret = true; // Successfully parsed JSON
        }
        return ret;
    }
}
