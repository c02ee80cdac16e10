/*
 * Requests an authentication token with a POST to the auth_token endpoint as soon as a subclass is
 * constructed, and hands the outcome to the subclass's success or error method. The HTTP client is
 * given this object as the response parser; parseJSON stores the token on the request's callback,
 * and successCallback reads it back with getObject and casts it to String.
 */
package com.belvivio.api.auth_token;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OpenfireAuthToken class requests an authentication token
 * for logging in with Openfire.
 */
public abstract class OpenfireAuthToken implements BaseJSONParser {
    private static final String method = "POST";
    private static final String requestURL = "/v2/auth_token/";

    /**
     * Field initializers run before the constructor body, so the request already exists when
     * setCallback and executeRequest use it; passing this makes parseJSON the parser for its
     * response.
     */
    private CurlHTTPRequestObject request = new CurlHTTPRequestObject(requestURL, method, this);

    public OpenfireAuthToken() {
        // The callback is attached before execution so the request carries it when it is handed to
        // the client.
        setCallback();
        executeRequest();
    }

    /**
     * Returns the authentication token string as a parameter in the success(...)
     * callback method. The authentication token is NOT stored by the client lib.
     */
    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                OpenfireAuthToken.this.success((String) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                OpenfireAuthToken.this.error(response.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest() {
        try {
            ConclaveHTTPClient.getInstance().executeHTTPTask(request);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();

        // A response without a JSON body is reported as a parse failure by returning false.
        if (jsonResponse == null) {
            return false;
        }

        // getString throws JSONException when the key is absent, so a body without auth_token
        // fails here instead of passing null to success.
        String auth_token = jsonResponse.getString("auth_token");
        request.getCallback().setObject(auth_token);
        return true;
    }

    public abstract void success(String authToken);

    public abstract void error(String errorMessage);
}
