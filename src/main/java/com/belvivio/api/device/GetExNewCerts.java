package com.belvivio.api.device;

import android.util.Base64;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetExNewCerts implements BaseJSONParser {
    private CurlHTTPRequestObject request;
    private static final String requestURL = "/v2/user/ARG/sudo-exnewcerts/";
    private static final String method = "GET";

    public GetExNewCerts() {
        String requestURLMod = GetExNewCerts.requestURL.replace("ARG", SessionManager.getUsername());
        this.request = new CurlHTTPRequestObject(requestURLMod, GetExNewCerts.method, this);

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
                success((byte[]) this.getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                error(response.getServerProvidedErrorMsg(), response.getHttpResponseCode());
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
     * Turns the JSON encoded response body into an object which will be returned.
     * @param response response from the HTTP request
     * @return boolean indicating if JSON was successfully parsed
     * @throws JSONException if there is a problem parsing the JSON response body
     */
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        boolean parsed = false;
        JSONObject jsonResponse = response.getResponseJSONObject();
        if (jsonResponse != null) {
            String deviceCertString = jsonResponse.getString("devi");
            // the CSR is passed back to the client as base64 data
            byte[] csr;
            try {
                csr = Base64.decode(deviceCertString, Base64.NO_WRAP);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return parsed;
            }
            if (csr.length != 0) {
                this.request.getCallback().setObject(csr);
                parsed = true;
            }
        }
        return parsed;
    }

    /**
     * abstract callback methods which must be implemented by the caller to handle success and
     * failure cases for the request
     */
    public abstract void success(byte[] deviceCertificate);
    public abstract void error(String errorMsg, int errorCode);
}
