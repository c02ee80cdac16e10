package com.belvivio.api.organization;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;

/**
 * This class encompasses all logic related to deleting an organization
 */
public abstract class DeleteOrganization implements BaseJSONParser {

    private final static String method = "DELETE";

    private final static String requestURL = "/v2/organization/ARG/";
    private CurlHTTPRequestObject request;

    /**
     * Constructor to delete an organization. Sets up the request, executes the request.
     *
     * @param organizationID
     * identifier of the organization
     */
    public DeleteOrganization(String organizationID) {
        String requestURLMod = requestURL.replace("ARG", organizationID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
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
                DeleteOrganization.this.success();
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                DeleteOrganization.this.error(response.getServerProvidedErrorMsg());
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
