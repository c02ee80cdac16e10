/*
 * Sends a POST to a media item's action endpoint with a JSON body naming the action, and reports
 * whether the owner was notified. The constructor builds the body, attaches the callback and
 * submits the request at once. parseJSON stores the reply's "ownerNotified" flag on the callback,
 * and successCallback unboxes it for the subclass's success.
 */
package com.belvivio.api.media;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;

/**
 * Sends an action request for a media object.
 */
public abstract class MediaAction implements BaseJSONParser {
    
    /**
     * Constants
     */
    private static final String method = "POST";
    /**
     * ARG is replaced with the media id, so id "abc" gives "/v2/media/abc/action/".
     */
    private static final String requestURL = "/v2/media/ARG/action/";
    
    /**
     * Local vars
     */
    private CurlHTTPRequestObject request;
    
    /**
     * Constructor. Sends the action request
     */
    public MediaAction(String contentID, String action) {
        String requestURLMod = requestURL.replace("ARG", contentID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        ConclaveJSONClient json = new ConclaveJSONClient();
        // The action string becomes a JSON key with the value true, and the serialised object is
        // sent as the request body.
        json.buildJSONObject(action, true);
        request.setJSONRequestBody(json.getJSONObject().toString());
        
        // The callback is attached before the request is handed to the client.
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
                // The stored Boolean is unboxed into success's boolean parameter.
                success((Boolean) getObject());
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
        // A reply without a JSON body counts as a parse failure.
        if(response.getResponseJSONObject() == null) return false;
        
        // optBoolean yields false when "ownerNotified" is missing or not a boolean, so an empty
        // JSON object still counts as success with false.
        request.getCallback().setObject(response.getResponseJSONObject().optBoolean("ownerNotified"));
        return true;
    }
    
    /**
     * Called when parseJSON returns success
     */
    public abstract void success(boolean ownerNotified);
    
    /**
     * Called if an error occurred
     */
    public abstract void error(String errorMessage);
}
