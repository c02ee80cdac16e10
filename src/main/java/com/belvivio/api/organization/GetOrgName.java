package com.belvivio.api.organization;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class encompasses all logic related to getting the organization name.
 */
public abstract class GetOrgName implements BaseJSONParser {

    private final static String method = "GET";
    private final static String requestURL = "/v2/organization/ARG/orgname/";
    private CurlHTTPRequestObject request;

    /**
     * Constructor to get an organization name. Sets up the request, executes the request.
     *
     * @param organizationID
     * identifier of the organization
     */
    public GetOrgName(String organizationID) {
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
                GetOrgName.this.success((String) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                GetOrgName.this.error(response.getServerProvidedErrorMsg());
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
        String organizationName = jsonResponse.getString("orgname");
        request.getCallback().setObject(organizationName);
        return true;
    }

    /**
     * Success callback
     *
     * @param organizationName
     */
    public abstract void success(String organizationName);

    /**
     * Error callback
     *
     * @param errorMessage
     * error message
     */
    public abstract void error(String errorMessage);
}
