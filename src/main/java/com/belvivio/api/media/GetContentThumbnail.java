package com.belvivio.api.media;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets thumbnail for a media id and version id.
 */
public abstract class GetContentThumbnail implements BaseJSONParser {
    
    /**
     * Constants
     */
    private static final String method = "GET";
    private static final String requestURL = "/v2/thumb/MEDIA_ID/version/VERSION_ID/chunk/CHUNK_NUM/";
    
    /**
     * Local vars
     */
    private CurlHTTPRequestObject request;

    /**
     * Constructor. Sends a request to get the thumbnail for a version id
     * @param mediaID The media id for the request
     * @param versionID The version id for the request
     * @param chunkNum The thumbnail chunk number
     */
    public GetContentThumbnail(String mediaID, String versionID, int chunkNum) {
        String requestURLMod = requestURL.replace("MEDIA_ID", mediaID).replace("VERSION_ID", versionID).replace("CHUNK_NUM", Integer.toString(chunkNum));
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        
        setCallback();
        executeRequest();
    }
    
    /**
     * Callback for the asynchronous request
     */
    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                success((String) getObject());
            }
            
            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                error(response.getServerProvidedErrorMsg());
            }
            
        });
    }
    
    /**
     * Executes the request to the server
     */
    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }
    
    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();
        
        if(jsonResponse == null) return false;
        
        String chunkURL = jsonResponse.getJSONObject("_links").getJSONObject("chunk").getString("href");
        request.getCallback().setObject(chunkURL);
        return true;
    }
    
    /**
     * Called when parseJSON returns success
     */
    public abstract void success(String chunkURL);
    
    /**
     * Called if an error occurred
     */
    public abstract void error(String errorMessage);
    
}
