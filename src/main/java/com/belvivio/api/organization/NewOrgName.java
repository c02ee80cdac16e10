package com.belvivio.api.organization;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class encompasses all logic related to changing the organization name.
 */
public abstract class NewOrgName implements BaseJSONParser {

    private final static String method = "PUT";
    private final static String requestURL = "/v2/organization/ARG/";
    private CurlHTTPRequestObject request;

    /**
     * Constructor to change an organization name. Sets up the request, executes the request.
     *
     * @param name
     * new name of the organization
     */
    public NewOrgName(String name) {
        String requestURLMod = requestURL.replace("ARG", SessionManager.getActiveOrganizationID());
        request = new CurlHTTPRequestObject(requestURLMod, method, this);

        // Set the new name of the org
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject("name", name);
        request.setJSONRequestBody(json.getJSONObject().toString());
        setCallback();
        executeRequest();
    }

    /**
     * Sets default success/failure callback. Calls appropriate function on success or failure
     */
    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                NewOrgName.this.success();
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                NewOrgName.this.error(response.getServerProvidedErrorMsg());
            }
        });
    }

    /**
     * Executes the request.
     */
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
     * Success callback
     */
    public abstract void success();

    /**
     * Error callback
     *
     * @param errorMessage
     * error message
     */
    public abstract void error(String errorMessage);
}
