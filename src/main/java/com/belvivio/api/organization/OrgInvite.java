package com.belvivio.api.organization;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.utilities.MiscUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class encompasses all logic related to inviting a new person to an organization.
 */
public abstract class OrgInvite implements BaseJSONParser {
    private final static String method = "POST";
    private final static String requestURL = "/v2/organization/ARG/invites/";
    private CurlHTTPRequestObject request;

    /**
     * Constructor to invite a user to the organization. Builds the request, executes the request.
     *
     * @param email
     * user  email
     * @param userID
     * user id
     */
    public OrgInvite(String email, String userID) {
        String requestURLMod = requestURL.replace("ARG", SessionManager.getActiveOrganizationID());
        request = new CurlHTTPRequestObject(requestURLMod, method, this);

        final ConclaveJSONClient json = new ConclaveJSONClient();



        if (MiscUtils.isEmpty(userID)) {
            //Build the JSON body of the email
            json.buildJSONObject("email", email);
        }
        else{
            //Build the JSON body of the userID
            json.buildJSONObject("user_id", userID);
        }
        request.setJSONRequestBody(json.getJSONObject().toString());

        //Execute request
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
                OrgInvite.this.success();
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                OrgInvite.this.error(response.getServerProvidedErrorMsg());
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
