package com.belvivio.api.device;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;

public abstract class PostExNewCerts implements BaseJSONParser {
    private CurlHTTPRequestObject request;
    private static final String requestURL = "/v2/user/ARG/sudo-exnewcerts/";
    private static final String method = "POST";
    private static final String KEY_T_SESSION_ID = "tsessionid";
    private static final String KEY_DEVI_CERT = "devi";

    public PostExNewCerts(String username, String tsessionid, byte[] encryptedSigningKeyCSR) {
        String requestURLMod = PostExNewCerts.requestURL.replace("ARG", username);
        this.request = new CurlHTTPRequestObject(requestURLMod, PostExNewCerts.method, this);

        // build JSON
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(PostExNewCerts.KEY_T_SESSION_ID, tsessionid);
        json.buildJSONObject(PostExNewCerts.KEY_DEVI_CERT, encryptedSigningKeyCSR);

        // add the JSON object to the request
        this.request.setJSONRequestBody(json.getJSONObject().toString());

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
                error(response.getServerProvidedErrorMsg());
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
     * The response body is not used; the request always counts as parsed.
     * @param response response from the HTTP request
     * @return always true
     * @throws JSONException if there is a problem parsing the JSON response body
     */
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        return true;
    }

    /**
     * abstract callback methods which must be implemented by the caller to handle success and
     * failure cases for the request
     */
    public abstract void success();
    public abstract void error(String errorMsg);
}
