/*
 * Requests the content info for a media item, or for one version of it, and turns the JSON reply
 * into a ConclaveContentInfo. Each constructor builds the URL, attaches the callback and then
 * hands the request to the shared ConclaveHTTPClient, so creating an instance starts the request.
 * parseJSON reads the "file" object, builds the editor and sent-to user lists plus a
 * ConclaveContentInfo, and stores it on the request's callback. successCallback casts that stored
 * object and passes it to the subclass's success; failureCallback passes the server's error
 * message to error.
 */
package com.belvivio.api.media;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.models.ConclaveContentInfo;
import com.belvivio.models.ConclaveUser;
import com.belvivio.utilities.MiscUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets metadata for a media id and version id.
 */
public abstract class GetContentInfo implements BaseJSONParser {
    
    /**
     * Constants
     */
    private static final String method = "GET";
    /**
     * ARG is a placeholder swapped for the media id, so id "abc" gives
     * "/v2/media/abc/contentinfo/".
     */
    private static final String requestURL = "/v2/media/ARG/contentinfo/";
    
    /**
     * Local vars
     */
    private CurlHTTPRequestObject request;
    
    /**
     * Default Constructor
     */
    public GetContentInfo(String contentID) {
        String requestURLMod = requestURL.replace("ARG", contentID);
        // The request is given this instance as its third argument, which is the BaseJSONParser
        // whose parseJSON fills the callback's object.
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        
        // The callback must be attached before executeRequest, because the request is handed off
        // at once.
        setCallback();
        executeRequest();
    }
    
    /**
     * Constructor. Sends a request to get the metadata for a version of a media id
     * @param contentID The media id for the request
     * @param versionID The version id for the request
     */
    public GetContentInfo(String contentID, String versionID) {
        // Placeholders are replaced in order, so media "abc" and version "v2" give
        // "/v2/media/abc/version/v2/contentinfo/".
        String requestURLMod = "/v2/media/MEDIA_ID/version/VERSION_ID/contentinfo/".replace("MEDIA_ID", contentID).replace("VERSION_ID", versionID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        
        setCallback();
        executeRequest();
    }
    
    /**
     * Callback for the asynchronous request
     */
    private void setCallback() {
        // Both subclass hooks are reached only through this callback.
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                // The cast holds because parseJSON stores only a ConclaveContentInfo on this
                // callback.
                success((ConclaveContentInfo) getObject());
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
        // Runs on the shared client instance; the result comes back through the callback, not a
        // return value.
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }
    
    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();
        
        // A missing JSON body reports failure without building anything.
        if(jsonResponse == null) return false;
        
        // getJSONObject throws JSONException when "file" is absent, and that exception leaves
        // parseJSON uncaught.
        JSONObject jsonFileObject = jsonResponse.getJSONObject("file");
        // getJSONArray throws when "editors" is missing, so every reply must carry that array,
        // even an empty one.
        JSONArray jsonEditorsObject = jsonFileObject.getJSONArray("editors");
        
        ArrayList<ConclaveUser> userList = new ArrayList<ConclaveUser>();
        
        if(jsonEditorsObject != null) {
            for(int i = 0; i < jsonEditorsObject.length(); i++) {
                JSONObject editorObject = jsonEditorsObject.getJSONObject(i);
                
                // username, userid, firstname and lastname are required and throw JSONException if
                // absent; orgId and orgName fall back to an empty string through optString.
                ConclaveUser editor = new ConclaveUser(
                        editorObject.getString("username"), 
                        editorObject.getString("userid"), 
                        editorObject.getString("firstname"), 
                        editorObject.getString("lastname"), 
                        true, null, 
                        editorObject.optString("orgId"), 
                        editorObject.optString("orgName"));
                
                userList.add(editor);
            }
        }
        
        // Unlike editors, "sentTo" is optional: optJSONArray yields null and both sent lists stay
        // empty.
        JSONArray jsonSentUsersObject = jsonFileObject.optJSONArray("sentTo");
                
        ArrayList<ConclaveUser> sentList = new ArrayList<ConclaveUser>();
        // The ids are kept in a parallel list, so sentIDs.get(k) matches sentList.get(k).
        ArrayList<String> sentIDs = new ArrayList<String>();
        
        if(jsonSentUsersObject != null) {
            for(int j = 0; j < jsonSentUsersObject.length(); j++) {
                JSONObject sentUserObject = jsonSentUsersObject.getJSONObject(j);
                
                ConclaveUser editor = new ConclaveUser(
                        sentUserObject.getString("username"), 
                        sentUserObject.getString("userid"), 
                        sentUserObject.getString("firstname"), 
                        sentUserObject.getString("lastname"), 
                        true, null, 
                        sentUserObject.optString("orgId"), 
                        sentUserObject.optString("orgName"));
                
                sentList.add(editor);
                sentIDs.add(sentUserObject.getString("userid"));
            }
        }
        
        String collectionKey;
        
        try{
        	// The collection key prefers coll_key. When MiscUtils.isEmpty reports it empty, for
        	// example when it is missing and optString returns an empty string, channelKey is used
        	// instead.
        	if (MiscUtils.isEmpty(jsonFileObject.optString("coll_key")))
            	collectionKey = jsonFileObject.optString("channelKey");
        	else 
        		collectionKey = jsonFileObject.optString("coll_key");
        	
            // The string, int and long getters throw JSONException on missing or unconvertible
            // fields, so every one of these fields is required. owner_id is optional and defaults
            // to an empty string.
            ConclaveContentInfo getContentInfoResponse = new ConclaveContentInfo( 
            		jsonFileObject.getString("media_id"), 
                    jsonFileObject.getString("version_id"), 
                    jsonFileObject.getString("blob_key"), 
                    jsonFileObject.getInt("chunk_size"), 
                    jsonFileObject.getInt("n_chunks"), 
                    jsonFileObject.getLong("actual_size"), 
                    jsonFileObject.getLong("time"), 
                    jsonFileObject.getString("filename"),
                    jsonFileObject.getString("mime"), 
                    collectionKey, 
                    jsonFileObject.optString("owner_id"), 
                    userList,
                    sentList, sentIDs); 
            
            // The creator is optional, but once "createdbyid" is present all four of its name and
            // id fields are required.
            JSONObject creator = jsonFileObject.optJSONObject("createdbyid");
            
            if(creator != null) {
                getContentInfoResponse.setCreator(creator.getString("firstname"), creator.getString("lastname"), creator.getString("userid"), creator.getString("username"));
            }
            
            // The parsed object is stored on the callback that successCallback reads from.
            request.getCallback().setObject(getContentInfoResponse);
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        
    }
    
    /**
     * Called when parseJSON returns success
     */
    public abstract void success(ConclaveContentInfo ci);
    
    /**
     * Called if an error occurred
     */
    public abstract void error(String errorMessage);
}
