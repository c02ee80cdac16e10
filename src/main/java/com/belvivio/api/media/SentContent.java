/*
 * Sends encrypted per-user keys for one media item and reports which media IDs the server created
 * for each recipient. Construction puts the content ID into the URL, then buildJSONObject
 * assembles the body, attaches the callback and submits the request, so nothing else needs to be
 * called. parseJSON converts the sent_attachments reply into a SentContentObject kept on the
 * callback. successCallback passes that object to the subclass's success.
 */
package com.belvivio.api.media;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SentContent implements BaseJSONParser {
    private static final String method = "POST";
    private static final String requestURL = "/v2/media/ARG/send-content/";

    private CurlHTTPRequestObject request;

    /*
        Inputs:
        contentID: Media ID of the file that's being sent out
        contentKeys: userID and encrypted key of the user

     */
    public SentContent(String contentID,  Map<String, byte[]> contentKeys ) {
        // Every ARG in the template is replaced, so contentID "m7" gives
        // /v2/media/m7/send-content/.
        String requestURLMod = requestURL.replace("ARG", contentID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        // Passing an empty conversation ID means the body carries only entities.
        buildJSONObject(contentKeys, "");

    }


    private void buildJSONObject(Map<String, byte[]> contentKeys, String conversationID) {
        ConclaveJSONClient json = new ConclaveJSONClient();
        ConclaveJSONClient jsonInner = new ConclaveJSONClient();
        // Each map key becomes a property of the inner object holding that user's key bytes,
        // giving {"entities":{"u1":...,"u2":...}}. An empty map sends an empty entities object.
        Iterator itr = contentKeys.keySet().iterator();
        while (itr.hasNext()) {
            String userID = (String) itr.next();
            jsonInner.buildJSONObject(userID, contentKeys.get(userID));
        }
        json.buildJSONObject("entities", jsonInner.getJSONObject());


        // conversation_id is added only for a non-empty value.
        if (!conversationID.isEmpty()) {
            json.buildJSONObject("conversation_id", conversationID);
        }
        request.setJSONRequestBody(json.getJSONObject().toString());
        setCallback();
        executeRequest();
    }


    public abstract void error(String errorMessage);

    public abstract void success( SentContentObject sentContentObject);

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                // Casts the object that parseJSON stored on this callback.
                success((SentContentObject) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                error(response.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();

        if (jsonResponse == null) {
            return false;
        } else {
            Map<String, String> mediaSentMap = new HashMap<String, String>();
            // A reply without sent_attachments makes getJSONArray throw JSONException. Each entry
            // maps user_id to media_id, and a later duplicate user_id replaces the earlier one.
            JSONArray sentAttachmentsArray = jsonResponse.getJSONArray("sent_attachments");
            for (int x = 0; x < sentAttachmentsArray.length(); x++) {
                JSONObject tempObject = sentAttachmentsArray.getJSONObject(x);
                mediaSentMap.put(tempObject.getString("user_id"), tempObject.getString("media_id"));
            }
            // The raw array is passed along as well, so fields beyond user_id and media_id stay
            // reachable through getMessageJSON.
            SentContentObject sentContentObject = new SentContentObject(mediaSentMap, sentAttachmentsArray);
            request.getCallback().setObject(sentContentObject);
            return true;
        }

    }

    /**
     * Holds the parsed recipient map and the unmodified sent_attachments array exactly as given,
     * without copying either.
     */
    public class SentContentObject {
        private Map<String, String> sentContentMap = new HashMap<String, String>();
        private JSONArray messageJSON;

        public SentContentObject(Map<String, String> sentContentMap, JSONArray messageJSON) {
            this.sentContentMap = sentContentMap;
            this.messageJSON = messageJSON;
        }

        public Map<String, String> getSentContentMap(){
            return sentContentMap;
        }

        public JSONArray getMessageJSON(){
            return messageJSON;
        }
    }


}
