package com.belvivio.api.media;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetContent implements BaseJSONParser {
    private CurlHTTPRequestObject request;
    private static final String requestURL = "/v2/media/MEDIA_ID/version/VERSION_ID/chunk/CHUNK_NUM/";
    private static final String method = "GET";

    protected GetContent(String mediaID, String versionID, int chunkNum) {
        String requestURLMod = GetContent.requestURL.replace("MEDIA_ID", mediaID)
                .replace("VERSION_ID", versionID)
                .replace("CHUNK_NUM", Integer.toString(chunkNum));

        this.request = new CurlHTTPRequestObject(requestURLMod, GetContent.method, this);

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
                success((String) this.getObject());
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
     * Turns the JSON encoded response body into an object which will be returned.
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
            // get the chunk URL
            String chunkURL = jsonResponse.getJSONObject("_links").getJSONObject("chunk").getString("href");
            this.request.getCallback().setObject(chunkURL);

            parsed = true;
        }

        return parsed;
    }

    /**
     * abstract callback methods which must be implemented by the caller to handle success and
     * failure cases for the request
     */
    public abstract void success(String chunkURL);
    public abstract void error(String errorMsg);
}
