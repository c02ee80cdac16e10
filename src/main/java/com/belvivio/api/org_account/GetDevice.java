package com.belvivio.api.org_account;

import android.util.Base64;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.utilities.MiscUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This method should be used in order to obtain a Sudo account's device's organization keys and
 * certificates. The request is made for the active organization account ID, or the account ID
 * when no organization is active.
 *
 * @see BaseJSONParser
 */
public abstract class GetDevice implements BaseJSONParser {
    private static final String requestURL = "/v2/organization/ARG/sudo-device/";
    private static final String method = "GET";

    private CurlHTTPRequestObject request;

    public GetDevice(String organizationID){
        String accountID;
        if(!MiscUtils.isEmpty(SessionManager.getActiveOrganizationID())) {
            accountID = SessionManager.getActiveOrganizationAccountID();
        }else{
            accountID = SessionManager.getAccountID();
        }

        String requestURLMod = requestURL.replace("ARG", organizationID);
        requestURLMod += "?account_id=" + accountID;
        request = new CurlHTTPRequestObject(requestURLMod, method, this);

        setCallback();
        executeRequest();
    }

    private void setCallback(){
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                success((GetDeviceResponse)getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                error(response.getServerProvidedErrorMsg()+".\n\n" +
                        "Approve this device using another device that is already authenticated with the organization.");
            }
        });
    }

    private void executeRequest(){
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * Parses the server's JSON response to the following method:
     *
     * GET - /v2/organization/[Organization ID]/sudo-device/?account_id=[Account ID]
     *
     * The following JSON parse should uniquely satisfying for this method:
     *
     * the root and org values may be missing...
     *       {
     *         "certs_keys": {
     *           "sign_cert",
     *           "sign_key",
     *           "medi_cert",
     *           "medi_key",
     *           "devi_cert",
     *           "devi_key",
     *           "root_key",
     *           "root_cert",
     *           "org_sign_key",
     *           "org_root_key", "org_escr_key"
     *         }
     *       }
     *
     * @param response {@link com.belvivio.http_methods.CurlHTTPResponseObject}
     * @return Boolean: True if the response from the server matches the defined object specific to this class.
     * @throws JSONException Malformed JSON.
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();
        if(jsonResponse == null) {
            return false;
        }else {
            JSONObject cert_keys = jsonResponse.getJSONObject("certs_keys");

            try {
                //optional values, empty when missing
                String root_cert = cert_keys.optString("root_cert");
                String root_key = cert_keys.optString("root_key");
                String org_signing_key = cert_keys.optString("org_sign_key");
                String org_root_key = cert_keys.optString("org_root_key");
                String org_escrow_key = cert_keys.optString("org_escr_key");

                GetDeviceResponse getDeviceResponse = new GetDeviceResponse(
                        cert_keys.getString("sign_cert"), cert_keys.getString("sign_key"),
                        cert_keys.getString("medi_cert"), cert_keys.getString("medi_key"),
                        cert_keys.getString("devi_cert"), cert_keys.getString("devi_key"));

                getDeviceResponse.setRoot_cert(root_cert);
                getDeviceResponse.setRoot_key(root_key);
                getDeviceResponse.setOrg_signing_key(org_signing_key);
                getDeviceResponse.setOrg_root_key(org_root_key);
                getDeviceResponse.setOrg_escrow_key(org_escrow_key);

                request.getCallback().setObject(getDeviceResponse);
                return true;

            }catch(IllegalArgumentException ex){
                ex.printStackTrace();
                return false;
            }

        }
    }

    /**
     * The response object after a successful response from the server.
     */
    public class GetDeviceResponse{
        private String signing_cert;
        private byte[] signing_key;
        private String media_cert;
        private byte[] media_key;
        private String device_cert;
        private byte[] device_key;
        private String root_cert;
        private byte[] root_key;
        private byte[] org_signing_key;
        private byte[] org_root_key;
        private byte[] org_escrow_key;

        public GetDeviceResponse(String signing_cert, String signing_key, String media_cert, String media_key,
                                 String device_cert, String device_key) throws IllegalArgumentException{
            this.signing_cert = signing_cert;
            this.signing_key = Base64.decode(signing_key, Base64.NO_WRAP);
            this.media_cert = media_cert;
            this.media_key = Base64.decode(media_key, Base64.NO_WRAP);
            this.device_cert = device_cert;
            this.device_key = Base64.decode(device_key, Base64.NO_WRAP);
        }

        public void setOrg_escrow_key(String org_escrow_key) throws IllegalArgumentException{
            this.org_escrow_key = Base64.decode(org_escrow_key, Base64.NO_WRAP);
        }

        public void setOrg_signing_key(String org_signing_key) throws IllegalArgumentException{
            this.org_signing_key = Base64.decode(org_signing_key, Base64.NO_WRAP);
        }

        public void setOrg_root_key(String org_root_key) throws IllegalArgumentException{
            this.org_root_key = Base64.decode(org_root_key, Base64.NO_WRAP);
        }

        public void setRoot_cert(String root_cert){
            this.root_cert = root_cert;
        }

        public void setRoot_key(String root_key) throws IllegalArgumentException{
            this.root_key = Base64.decode(root_key, Base64.NO_WRAP);
        }

        public String getRoot_cert() {
            return root_cert;
        }

        public byte[] getRoot_key() {
            return root_key;
        }

        public String getSigning_cert() {
            return signing_cert;
        }

        public byte[] getSigning_key() {
            return signing_key;
        }

        public String getMedia_cert() {
            return media_cert;
        }

        public byte[] getMedia_key() {
            return media_key;
        }

        public String getDevice_cert() {
            return device_cert;
        }

        public byte[] getDevice_key() {
            return device_key;
        }

        public byte[] getOrg_signing_key() {
            return org_signing_key;
        }

        public byte[] getOrg_root_key() {
            return org_root_key;
        }

        public byte[] getOrg_escrow_key() {
            return org_escrow_key;
        }
    }

    /**
     * Return the server provided JSON parsed response. This method should be used after the
     * successful parsing of a server's response
     * @see #parseJSON(com.belvivio.http_methods.CurlHTTPResponseObject)
     */
    public abstract void success(GetDeviceResponse getDeviceResponse);

    /**
     * Return the reason that the server or the client failed.
     */
    public abstract void error(String msg);
}
