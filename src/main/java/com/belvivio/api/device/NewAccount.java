package com.belvivio.api.device;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NewAccount implements BaseJSONParser {
    private CurlHTTPRequestObject request;
    private static final String requestURL = "/v2/user/ARG/sudo-newaccount/";
    private static final String method = "POST";
    private static final String KEY_SECPAD = "secpad";

    public NewAccount(String secpad) {
        String requestURLMod = NewAccount.requestURL.replace("ARG", SessionManager.getUsername());
        this.request = new CurlHTTPRequestObject(requestURLMod, NewAccount.method, this);

        // build JSON
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(NewAccount.KEY_SECPAD, secpad);

        // add the JSON object to the request
        this.request.setJSONRequestBody(json.getJSONObject().toString());

        this.setCallback();
        this.executeRequest();
    }

    /**
     * Sets the appropriate callbacks which will determine what actions are taken when a request
     * outcome is determined.
     */
    private void setCallback() {
        this.request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                success((Integer) this.getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                error(response.getServerProvidedErrorMsg());
            }
        });
    }

    /**
     * Executes the HTTP request
     */
    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(this.request);
    }

    /**
     * Turns the JSON encoded response body into an object which will be returned.
     * @param response response from the HTTP request
     * @return boolean indicating if JSON was successfully parsed
     * @throws JSONException if there is a problem parsing the JSON response body
     */
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        boolean parsed;

        JSONObject jsonResponse = response.getResponseJSONObject();
        if (jsonResponse == null) {
            parsed = false;
        } else {
            int timeToAdd = jsonResponse.getInt("opentime");
            this.request.getCallback().setObject(timeToAdd);
            parsed = true;
        }

        return parsed;
    }

    /**
     * abstract callback methods which must be implemented by the caller to handle success and
     * failure cases for the request
     */
    public abstract void success(int timeToAdd);
    public abstract void error(String errorMsg);
}
