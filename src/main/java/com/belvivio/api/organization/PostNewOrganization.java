package com.belvivio.api.organization;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.organizations.CreateOrganization;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to generate a new organization
 *
 * POST /v2/neworganization/
 *
 */

public abstract class PostNewOrganization implements BaseJSONParser {

    private CurlHTTPRequestObject request;

    private static final String method = "POST";

    private static final String requestURL = "/v2/neworganization/";

    // client side paramaters

    private static final String KEY_ORG_ID = "orgid";
    private static final String KEY_SESSION_ID = "tsessionid";


    // certificate and signature values

    private static final String KEY_ROOT_SIG = "root_sig";
    private static final String KEY_SIGN_SIG = "sign_sig";
    private static final String KEY_ESCROW_SIG = "escr_sig";

    private static final String KEY_ROOT_CERT = "root_cert";
    private static final String KEY_SIGN_CERT = "sign_cert";
    private static final String KEY_ESCROW_CERT = "escr_cert";

    public PostNewOrganization(CreateOrganization.OrganizationCreateKeyBundle organizationCreateKeyBundle) {

        // instantiate a request addressed to my URL with my method and then I can set the callback method to return to

        request = new CurlHTTPRequestObject(requestURL, method, this);

        // build the JSON object

        ConclaveJSONClient json = new ConclaveJSONClient();

        json.buildJSONObject(KEY_ORG_ID, organizationCreateKeyBundle.getOrganizationID());

        json.buildJSONObject(KEY_SESSION_ID, organizationCreateKeyBundle.getTsessionID());

        json.buildJSONObject(KEY_ROOT_SIG, organizationCreateKeyBundle.getOrgRootSig());
        json.buildJSONObject(KEY_ROOT_CERT, organizationCreateKeyBundle.getOrgRootCert());

        json.buildJSONObject(KEY_SIGN_SIG, organizationCreateKeyBundle.getOrgSigningSig());
        json.buildJSONObject(KEY_SIGN_CERT, organizationCreateKeyBundle.getOrgSigningCert());

        json.buildJSONObject(KEY_ESCROW_SIG, organizationCreateKeyBundle.getOrgEscrowSig());
        json.buildJSONObject(KEY_ESCROW_CERT, organizationCreateKeyBundle.getOrgEscrowCert());

        // set the JSON request body for the curl request

        request.setJSONRequestBody(json.getJSONObject().toString());

        // set the success callback

        setCallback();

        // execute the request

        executeRequest();

    }

    private void setCallback() {

        // instantiate the anonymous class of HTTPBaseCallback to implement the callback and set as request callback

        request.setCallback(new HTTPBaseCallback() {

            @Override
            public void successCallback() {
                success((PostNewOrganizationResponse) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject object) {
                error(object.getServerProvidedErrorMsg());
            }

        });

    }

    private void executeRequest() {

        // execute the curl request

        ConclaveHTTPClient.getInstance().executeHTTPTask(request);

    }

    /**
     *
     * call this when you get a successful response
     *
     */

    public abstract void success(PostNewOrganizationResponse postNewOrganizationResponse);

    /**
     *
     * @param errorString
     *
     * error message from the server
     *
     */

    public abstract void error(String errorString);

    @Override
    public boolean parseJSON(CurlHTTPResponseObject http_response) throws JSONException {

        boolean return_data = false;

        // get the JSON response from teh server

        JSONObject responseJSONObject = http_response.getResponseJSONObject();

        if(responseJSONObject == null) {
            return return_data;
        }

        String orgID = responseJSONObject.getString(KEY_ORG_ID);

        PostNewOrganizationResponse postNewOrganizationResponse = new PostNewOrganizationResponse(orgID);

        request.getCallback().setObject(postNewOrganizationResponse);

        return_data = true;

        return return_data;

    }

    public class PostNewOrganizationResponse {

        private String organizationID = "";
        private String ehash;

        public PostNewOrganizationResponse(String organizationID) {
            this.organizationID = organizationID;
        }

        public String getOrganizationID() {
            return this.organizationID;
        }

        public String getEhash() {
            return this.ehash;
        }

    }

}
