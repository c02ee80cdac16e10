/*
 * Sends PUT requests that change one property of a content item or a collection: its name, capture
 * flag, location, copy flag or secrecy flags. The constructor fixes the URL and, for the name,
 * capture and move actions, builds and sends the body itself. Every other action key leaves the
 * request unsent until a caller invokes one of the public methods. Each public method writes a
 * one-key JSON body, re-attaches the callback and submits the same request object. The reply body
 * is not read; success or error is reported through the callback.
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
 * Handles modification to content and its meta data
 */
public abstract class ModifyContent implements BaseJSONParser {
    
    /**
     * These keys double as JSON field names in the request body and as action names accepted by
     * the constructor.
     */
    public static final String KEY_CAPTURE = "capture";
    public static final String KEY_CONTENT_NAME = "filename";
    public static final String KEY_COPY = "copy";
    public final static String KEY_MOVE = "new_coll_id";
    public static final String KEY_MARK_SECRET = "secret";
    public static final String KEY_MARK_TOP_SECRET = "top_secret";
    
    /**
     * Constants
     */
    private static final String method = "PUT";
    private static final String requestURL = "/v2/media/ARG/content/";
    
    /**
     * Local vars
     */
    private CurlHTTPRequestObject request;
    
    /**
     * Constructor
     * @param contentID The content id
     * @param action Name change, capture status, or move. Use constants.
     * @param newName If provided, sets the new name or the new location for the media id
     * @param isFolder If true, the request targets the collections endpoint
     */
    public ModifyContent(String contentID, String action, String newName, boolean... isFolder) {
        // With isFolder set, the path segment "content" becomes "collections", so id "42" gives
        // "/v2/media/42/collections/".
        String requestURLMod = requestURL.replace("ARG", contentID);
        
        // The varargs flag is optional; leaving it out means the item is content, not a folder.
        if(isFolder.length > 0 && isFolder[0]) {
            requestURLMod = requestURLMod.replace("content", "collections");
        }
        
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        
        int actionType;
        // Switching on a null action throws NullPointerException. Any key other than filename,
        // capture or new_coll_id maps to -1, so nothing is sent.
        switch (action) {
            case KEY_CONTENT_NAME:
                actionType = 0;
                break;
            case KEY_CAPTURE:
                actionType = 1;
                break;
            case KEY_MOVE:
                actionType = 2;
                break;
            default:
                actionType = -1;
        }
        
        switch (actionType) {
            case 0:
                // Rename content
                renameContent(newName);
                break;
            case 1:
                // The capture action always sets capture to true; newName is ignored for it.
                captureContent(true);
                break;
            case 2:
                // Move content
                moveContent(newName);
                break;
        }
        
    }

    /**
     * Sends {"filename": newName} in the request body.
     */
    public void renameContent(String newName) {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_CONTENT_NAME, newName);
        request.setJSONRequestBody(json.getJSONObject().toString());
        
        setCallback();
        executeRequest();
    }
    
    /**
     * Sends the capture flag as a boolean JSON value.
     */
    public void captureContent(boolean capture) {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_CAPTURE, capture);
        request.setJSONRequestBody(json.getJSONObject().toString());
        
        setCallback();
        executeRequest();
        
    }
    
    /**
     * Sends {"copy": true}; the constructor never triggers this, so callers must call it directly.
     */
    public void copyContent() {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_COPY, true);
        request.setJSONRequestBody(json.getJSONObject().toString());
        
        setCallback();
        executeRequest();
    }
    
    /**
     * The new location is sent under "new_coll_id", so it is expected to be a collection id.
     */
    public void moveContent(String newLocation) {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_MOVE, newLocation);
        request.setJSONRequestBody(json.getJSONObject().toString());
        
        setCallback();
        executeRequest();
    }
    
    public void markAsSecret(boolean secret) {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_MARK_SECRET, secret);
        request.setJSONRequestBody(json.getJSONObject().toString());
        
        setCallback();
        executeRequest();
    }

    /**
     * Same flow as markAsSecret, but under the "top_secret" key.
     */
    public void markAsTopSecret(boolean secret) {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_MARK_TOP_SECRET, secret);
        request.setJSONRequestBody(json.getJSONObject().toString());
        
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
                // The reply carries no payload, so success takes no arguments.
                success();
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
        // Any response that reaches parsing counts as success, even one with no JSON body.
        return true;
    }
    
    /**
     * Called when parseJSON returns success
     */
    public abstract void success();
    
    /**
     * Called if an error occurred
     */
    public abstract void error(String errorMessage);
}
