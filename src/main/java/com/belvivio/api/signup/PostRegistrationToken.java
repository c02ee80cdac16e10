package com.belvivio.api.signup;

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
 * Sends the phone or email address and retrieves a secret key which will be used for PostRegistration.
 * Uses callback function to indicate :
 * - Successfully completed request, along with data
 * - If an error occurred
 *
 */
public abstract class PostRegistrationToken implements BaseJSONParser {
    private static final String method = "POST";
    private static final String requestURL = "/v2/registration-token/";

    private CurlHTTPRequestObject request;

    /**
     * Builds and executes the http post request to retrieve a registration token.
     *
     * @param email
     * @param phone
     */
    public PostRegistrationToken(String email, String phone) {
        createRequest(email, phone);
        setCallback();
        executeRequest();
    }

    /**
     * Creates the post request
     *
     * @param email
     * @param phone
     * @return CurlHTTPRequestObject
     */

    private CurlHTTPRequestObject createRequest(String email, String phone) {
        request = new CurlHTTPRequestObject(requestURL, method, this);

        // Format the phone or email into JSON then insert into the request
        ConclaveJSONClient json = new ConclaveJSONClient();

        // Use the phone if one was provided, otherwise the email
        if(MiscUtils.isEmpty(phone) != true) {
            json.buildJSONObject("phone", phone);
        } else {
            json.buildJSONObject("email", email);
        }

        request.setJSONRequestBody(json.getJSONObject().toString());

        return request;
    }

    /**
     * Creates the callback to handle success and failure cases
     */
    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                success((PostRegistrationTokenResponse) getObject());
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
     * On a completed request, this function will return the token response
     *
     * @param response
     */
    public abstract void success(PostRegistrationTokenResponse response);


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
            String secret = "";

            // Go through specific data access keys
            try {
                secret = jsonResponse.getString("secret");
            } catch (Exception e) {
            }

            try {
                PostRegistrationTokenResponse postRegistrationResponse = new PostRegistrationTokenResponse(secret);
                request.getCallback().setObject(postRegistrationResponse);
                ret = true;
            } catch (IllegalArgumentException e) {
                ret = false;
            }
        }
        return ret;

    }

    /**
     * Called on error. Review the error message to handle each scenario specifically
     *
     * @param errorMessage
     */
    public abstract void error(String errorMessage);


    /**
     * A subclass to create the Response data type
     */
    public class PostRegistrationTokenResponse {
        private String secret;

        public PostRegistrationTokenResponse(String secret) throws IllegalArgumentException {
            this.secret = secret;
        }

        public String getSecret() {
            return secret;
        }
    }
}
