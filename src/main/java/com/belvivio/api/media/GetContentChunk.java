package com.belvivio.api.media;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;

import org.json.JSONException;

public abstract class GetContentChunk implements BaseJSONParser {
    private CurlHTTPRequestObject request;
    private static final String method = "GET";

    public GetContentChunk(String chunkURL) {
        String requestURL = chunkURL;
        this.request = new CurlHTTPRequestObject(requestURL, GetContentChunk.method, this);
        // strip the server address from the chunk URL if it is present
        this.request.setRequestURL(this.request.getRequestURL().replace(SessionManager.getServerAddress(), ""));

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
     * Passes the raw response body on as the chunk data.
     * @param response response from the HTTP request
     * @return always true
     * @throws JSONException if there is a problem parsing the JSON response body
     */
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        this.request.getCallback().setObject(response.getResponseBody());
        return true;
    }

    /**
     * abstract callback methods which must be implemented by the caller to handle success and
     * failure cases for the request
     */
    public abstract void success(byte[] chunk);
    public abstract void error(String errorMsg);
}
