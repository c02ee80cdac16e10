package com.belvivio.api.device;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.utilities.MiscUtils;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RecoveryDevice implements BaseJSONParser {
    private CurlHTTPRequestObject request;
    private static final String requestURL = "/v2/device/ARG/";
    private static final String method = "POST";
    private final String KEY_CERT = "deviceCert", KEY_SIGNATURE = "deviceSignature", KEY_NAME = "name";
    private boolean initialCall = false;
    private String userID;

    public RecoveryDevice(String deviceID, String deviceCert, byte[] deviceSig, String userID) {
        this.userID = userID;
        String requestURLMod = RecoveryDevice.requestURL.replace("ARG", deviceID);
        this.request = new CurlHTTPRequestObject(requestURLMod, RecoveryDevice.method, this);

        // build JSON
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(this.KEY_CERT, deviceCert);
        json.buildJSONObject(this.KEY_SIGNATURE, deviceSig);
        String newDeviceName = MiscUtils.getDeviceName() + " (" + DateFormat.getDateTimeInstance().format(new Date()) + ")";
        json.buildJSONObject(this.KEY_NAME, newDeviceName);

        // add the JSON object to the request
        this.request.setJSONRequestBody(json.getJSONObject().toString());

        this.initialCall = true;

        this.setCallback();
        this.executeRequest();
    }

    private void finishRequest(String cryptCRHeader) {
        this.initialCall = false;
        this.request.addHeader(cryptCRHeader);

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
                success();
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                if (initialCall) {
                    // crypt_cr header
                    String authHeader = response.getHeader("WWW-Authenticate");
                    String cryptCRHeader = MiscUtils.buildCryptCRHeader(authHeader, userID);
                    finishRequest(cryptCRHeader);
                } else {
                    error(response.getServerProvidedErrorMsg());
                }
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
     * Checks that the response body holds a JSON object.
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
            parsed = true;
        }

        return parsed;
    }

    /**
     * abstract callback methods which must be implemented by the caller to handle success and
     * failure cases for the request
     */
    public abstract void success();
    public abstract void error(String errorMsg);
}
