package com.belvivio.api.org_account;

import android.util.Base64;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.utilities.MiscUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a set of account IDs to an organization's sudo-device endpoint and returns the device
 * creation data for each of them. The first request is answered with a challenge, which is used
 * to build the authentication header of the second request.
 *
 * @see BaseJSONParser
 * @see #PostDevice(String, java.util.Set)
 */
public abstract class PostDevice implements BaseJSONParser {
    private static final String requestURL = "/v2/organization/ARG/sudo-device/";
    private static final String method = "POST";
    private static final String KEY_DEVICE_IDS = "account_ids";

    private CurlHTTPRequestObject request;
    private Set<String>deviceIDs;
    private String organizationID = "";
    private boolean initialCall = true;

    /**
     * @param deviceIDs A set of account_ids that will be approved at organization org.
     * @param organizationID The organization id that the device(s) are approved at.
     */
    public PostDevice(String organizationID, Set<String>deviceIDs){
        this.organizationID = organizationID;
        this.deviceIDs = deviceIDs;

        String requestURLMod = requestURL.replace("ARG", organizationID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);

        ConclaveJSONClient json = new ConclaveJSONClient();

        json.buildJSONObject(KEY_DEVICE_IDS, new JSONArray(deviceIDs));
        request.setJSONRequestBody(json.getJSONObject().toString());

        setCallback();
        executeRequest();
    }

    private void finishPostDevice(String requestHeader){
        initialCall = false;
        String requestURLMod = requestURL.replace("ARG", organizationID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);

        request.addHeader(requestHeader);

        ConclaveJSONClient json = new ConclaveJSONClient();

        json.buildJSONObject(KEY_DEVICE_IDS, new JSONArray(deviceIDs));
        request.setJSONRequestBody(json.getJSONObject().toString());

        setCallback();
        executeRequest();
    }

    private void setCallback(){
        request.setCallback(new HTTPBaseCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void successCallback() {
                success((Set<OrganizationDeviceCreationTemp>)getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                if(initialCall){
                    finishPostDevice(MiscUtils.buildCryptCRHeader(response.getHeader("WWW-Authenticate"),
                            SessionManager.getUserIDBasedOnSession()));
                }else {
                    error(response.getServerProvidedErrorMsg());
                }
            }
        });
    }

    private void executeRequest(){
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * Parses the server's JSON response to the following method:
     *
     * POST - /v2/organization/[Organization ID]/sudo-device/
     * JSON Body {
     * 	'account_ids'
     *  }
     *
     * JSON response's body parameter contains a set of OrganizationDeviceCreationTemp.
     *
     * "sign_id" and "sign_chal" may be missing...
     *      {
     *        "devices": [
     *          {
     *            "user_id": String
     *            "sign_id": String
     *            "sign_chal": Base64String
     *            "devi_id": String
     *            "devi_chal": Base64String
     *            "base_account_id": String
     *            "base_devi_cert": String
     *           }, ...
     *         ]
     *      }
     *
     * @param response {@link com.belvivio.http_methods.CurlHTTPResponseObject}
     * @return Boolean: True if the response from the server matches the defined object specific to this class.
     * @throws JSONException Malformed JSON.
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();

        if(initialCall){
            return true; //the initial call's challenge is handled in failureCallback
        }else{
            if(jsonResponse == null) {
                return false;
            }else {

                Set<OrganizationDeviceCreationTemp> devices = new HashSet<>();
                JSONArray body = jsonResponse.getJSONArray("devices");

                try{
                    for (int i = 0; i < body.length(); i++){
                        JSONObject bodyJSON = body.getJSONObject(i);

                        OrganizationDeviceCreationTemp organizationDeviceCreationTemp =
                                new OrganizationDeviceCreationTemp(
                                        bodyJSON.getString("devi_id"),
                                        bodyJSON.getString("base_devi_cert"),
                                        bodyJSON.optString("sign_chal"),//optional
                                        bodyJSON.getString("base_account_id"),
                                        bodyJSON.getString("devi_chal"),
                                        bodyJSON.optString("sign_id"),//optional
                                        bodyJSON.getString("user_id")
                                );

                        devices.add(organizationDeviceCreationTemp);
                    }

                    request.getCallback().setObject(devices);
                    return true;
                } catch (IllegalArgumentException ex){
                    ex.printStackTrace();
                    return false;
                }
            }
        }
    }

    /**
     * Device creation data for one entry of the "devices" array.
     */
    public class OrganizationDeviceCreationTemp{
        private String deviceID;
        private String baseDeviceCert;
        private byte[] signingChallenge;
        private String baseAccountID;
        private byte[] deviceChallenge;
        private String signingID;
        private String userID;

        public OrganizationDeviceCreationTemp(String deviceID, String baseDeviceCert, String signingChallenge,
                                              String baseAccountID, String deviceChallenge, String signingID,
                                              String userID)
                throws IllegalArgumentException{
            this.deviceID = deviceID;
            this.baseDeviceCert = baseDeviceCert;
            this.signingChallenge = Base64.decode(signingChallenge, Base64.NO_WRAP);
            this.baseAccountID = baseAccountID;
            this.deviceChallenge = Base64.decode(deviceChallenge, Base64.NO_WRAP);
            this.signingID = signingID;
            this.userID = userID;
        }

        public String getDeviceID() {
            return deviceID;
        }

        public String getBaseDeviceCert() {
            return baseDeviceCert;
        }

        public byte[] getSigningChallenge() {
            return signingChallenge;
        }

        public String getBaseAccountID() {
            return baseAccountID;
        }

        public byte[] getDeviceChallenge() {
            return deviceChallenge;
        }

        public String getSigningID() { return signingID; }

        public String getUserID() {
            return userID;
        }
    }

    /**
     * Return the server provided JSON parsed response. This method should be used after the
     * successful parsing of a server's response
     * @see #parseJSON(com.belvivio.http_methods.CurlHTTPResponseObject)
     */
    public abstract void success(Set<OrganizationDeviceCreationTemp> organizationDeviceCreationTemp);

    /**
     * Return the reason that the server or the client failed.
     */
    public abstract void error(String msg);
}
