package com.belvivio.api.organization;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.organizations.JoinOrganization;

import org.json.JSONException;

/**
 * Class to add a member to an organization
 *
 * POST /v2/organization/ARG/member/
 *
 */

public abstract class PostMember implements BaseJSONParser {

    private CurlHTTPRequestObject request;

    private static final String method = "POST";

    private static final String requestURL = "/v2/organization/ARG/member/";

    // Client side value keys

    private static final String KEY_TSESSION_ID = "tsessionid";

    // Public Key value keys

    private static final String KEY_ROOT_CERT = "root_cert";
    private static final String KEY_SIGNING_CERT = "sign_cert";
    private static final String KEY_MEDIA_CERT = "medi_cert";
    private static final String KEY_DEVICE_CERT = "devi_cert";

    // Private Key value keys

    private static final String KEY_ROOT_KEY = "root_key";
    private static final String KEY_SIGNING_KEY = "sign_key";
    private static final String KEY_ESCROW_MEDIA_KEY = "escrow_medi_key";
    private static final String KEY_MEDIA_KEY = "medi_key";
    private static final String KEY_DEVICE_KEY = "devi_key";

    // Signature value keys

    private static final String KEY_ROOT_SIG = "root_sig";
    private static final String KEY_SIGNING_SIG = "sign_sig";
    private static final String KEY_MEDIA_SIG = "medi_sig";
    private static final String KEY_DEVICE_SIG = "devi_sig";

    // Plaintext key value keys

    private static final String KEY_ORG_ROOT_KEY = "org_root_key";
    private static final String KEY_ORG_SIGNING_KEY = "org_sign_key";
    private static final String KEY_ORG_ESCROW_KEY = "org_escr_key";

    public PostMember(String organizationID, String tsessionID, JoinOrganization.GeneratedOrganizationKeyBundle orgKeyBundle) {

        // instantiate a request addressed to my URL with my method and then I can set the callback method to return to

        String requestURLMod = requestURL.replace(("ARG"), organizationID);

        request = new CurlHTTPRequestObject(requestURLMod, method, this);

        // build the JSON request body

        ConclaveJSONClient json = new ConclaveJSONClient();

        json.buildJSONObject(KEY_TSESSION_ID, tsessionID);

        json.buildJSONObject(KEY_ROOT_CERT, orgKeyBundle.getRootCert());
        json.buildJSONObject(KEY_ROOT_KEY, orgKeyBundle.getRootKey());
        json.buildJSONObject(KEY_ROOT_SIG, orgKeyBundle.getRootSig());

        json.buildJSONObject(KEY_SIGNING_CERT, orgKeyBundle.getSigningCert());
        json.buildJSONObject(KEY_SIGNING_KEY, orgKeyBundle.getSigningKey());
        json.buildJSONObject(KEY_SIGNING_SIG, orgKeyBundle.getSigningSig());

        json.buildJSONObject(KEY_MEDIA_CERT, orgKeyBundle.getMediaCert());
        json.buildJSONObject(KEY_MEDIA_KEY, orgKeyBundle.getMediaKey());
        json.buildJSONObject(KEY_MEDIA_SIG, orgKeyBundle.getMediaSig());

        json.buildJSONObject(KEY_DEVICE_CERT, orgKeyBundle.getDeviceCert());
        json.buildJSONObject(KEY_DEVICE_KEY, orgKeyBundle.getDeviceKey());
        json.buildJSONObject(KEY_DEVICE_SIG, orgKeyBundle.getDeviceSig());

        if(orgKeyBundle.getEscrowedMediaKey() != null && orgKeyBundle.getEscrowedMediaKey().length > 0) {
            json.buildJSONObject(KEY_ESCROW_MEDIA_KEY, orgKeyBundle.getEscrowedMediaKey());
        }

        // set the JSON request body for the curl request

        request.setJSONRequestBody(json.getJSONObject().toString());

        // set the success callback

        setCallback();

        // execute the request

        executeRequest();

    }

    public PostMember(String organizationID, String tsessionID, JoinOrganization.GeneratedOrganizationKeyBundle orgKeyBundle, byte[] org_root_key, byte[] org_signing_key, byte[] org_escrow_key) {

        // instantiate a request addressed to my URL with my method and then I can set the callback method to return to

        String requestURLMod = requestURL.replace(("ARG"), organizationID);

        request = new CurlHTTPRequestObject(requestURLMod, method, this);

        // build the JSON request body

        ConclaveJSONClient json = new ConclaveJSONClient();

        json.buildJSONObject(KEY_TSESSION_ID, tsessionID);

        json.buildJSONObject(KEY_ROOT_CERT, orgKeyBundle.getRootCert());
        json.buildJSONObject(KEY_ROOT_KEY, orgKeyBundle.getRootKey());
        json.buildJSONObject(KEY_ROOT_SIG, orgKeyBundle.getRootSig());

        json.buildJSONObject(KEY_SIGNING_CERT, orgKeyBundle.getSigningCert());
        json.buildJSONObject(KEY_SIGNING_KEY, orgKeyBundle.getSigningKey());
        json.buildJSONObject(KEY_SIGNING_SIG, orgKeyBundle.getSigningSig());

        json.buildJSONObject(KEY_MEDIA_CERT, orgKeyBundle.getMediaCert());
        json.buildJSONObject(KEY_MEDIA_KEY, orgKeyBundle.getMediaKey());
        json.buildJSONObject(KEY_MEDIA_SIG, orgKeyBundle.getMediaSig());

        json.buildJSONObject(KEY_DEVICE_CERT, orgKeyBundle.getDeviceCert());
        json.buildJSONObject(KEY_DEVICE_KEY, orgKeyBundle.getDeviceKey());
        json.buildJSONObject(KEY_DEVICE_SIG, orgKeyBundle.getDeviceSig());

        json.buildJSONObject(KEY_ORG_ROOT_KEY, org_root_key);

        json.buildJSONObject(KEY_ORG_SIGNING_KEY, org_signing_key);

        json.buildJSONObject(KEY_ORG_ESCROW_KEY, org_escrow_key);

        if(orgKeyBundle.getEscrowedMediaKey() != null  && orgKeyBundle.getEscrowedMediaKey().length > 0) {
            json.buildJSONObject(KEY_ESCROW_MEDIA_KEY, orgKeyBundle.getEscrowedMediaKey());
        }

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
                success();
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

    @Override
    public boolean parseJSON(CurlHTTPResponseObject responseObject) throws JSONException {
        return true;
    }

    /**
     *
     * call this when you get a successful response
     *
     */

    public abstract void success();

    /**
     *
     * @param errorString
     *
     * error message from the server
     *
     */

    public abstract void error(String errorString);

}
