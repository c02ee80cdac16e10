package com.belvivio.api.organization;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;

/**
 * This class encompasses all logic related to deleting an org user.
 */
public class DeleteOrgUser implements BaseJSONParser {
    private final static String KEY_ORG_USERID = "member";
    private final static String method = "DELETE";
    private final static String requestURL = "/v2/organization/ARG/";
    private CurlHTTPRequestObject request;

    /**
     * Create the request for this api call.
     *
     * @param organizationID orgnizationID to use
     * @param orgUserID
     * @return the populated {@link CurlHTTPRequestObject}
     */
    public CurlHTTPRequestObject createRequest(String organizationID, String orgUserID) {
        String requestURLMod = requestURL.replace("ARG", organizationID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        final ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_ORG_USERID, orgUserID);

        request.setJSONRequestBody(json.getJSONObject().toString());
        return request;
    }

    /**
     * Set the http callback.
     *
     * @param callback
     */
    public void setCallback(HTTPBaseCallback callback) {
        request.setCallback(callback);
    }

    /**
     * Execute the request.
     */
    public void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        return true;
    }
}
