/*
 * Builds and submits share requests for one media item in three ways: to a set of users with their
 * keys, to a single user or channel with a caller-chosen HTTP method, or to a channel with a media
 * key. Every constructor ends by attaching the callback and submitting the request, either
 * directly or through buildJSONObject. The reply body is never read: parseJSON always returns true
 * and success takes no arguments. On failure, the server's error message is passed to error.
 */
package com.belvivio.api.media;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public abstract class ShareContent implements BaseJSONParser {
    private static final String method = "POST";
    private static final String requestURL = "/v2/media/ARG/sharecontent/";

    private CurlHTTPRequestObject request;

    /*
        Inputs:
        contentID: Media ID of the file that's being sent out
        contentKeys: userID and encrypted key of the user

     */
    public ShareContent(String contentID,  Map<String, byte[]> contentKeys ) {
        // ARG is replaced with the content ID, giving /v2/media/m1/sharecontent/ for "m1". The
        // body is {"entities":{userID: key bytes, ...}} with no conversation_id.
        String requestURLMod = requestURL.replace("ARG", contentID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        buildJSONObject(contentKeys, "");

    }

    /**
     * Targets a user or, when isChannel is true, a channel share URL with the given HTTP method
     * @param contentID
     */
    public ShareContent(String contentID, String modifier, String method, Boolean... isChannel) {
        String requestURLMod;
        String userExtension = "user/USER_ID/";
        String channelExtension = "channel/CHANNEL_ID/";

        String param = "ARG";
        // An absent or false flag selects the user URL. The first flag must not be null, since
        // unboxing it would throw.
        if (isChannel.length > 0 && isChannel[0]) {
            // Renaming the path segment before inserting the ID keeps the ID itself from being
            // altered; "m1" and "c9" give /v2/media/m1/share-content/channel/c9/.
            requestURLMod = requestURL.replace("sharecontent", "share-content").replace(param, contentID);
            requestURLMod = requestURLMod + channelExtension.replace("CHANNEL_ID", modifier);
        } else {
            requestURLMod = requestURL.replace(param, contentID);
            // For "m1" and "u2" this gives /v2/media/m1/sharecontent/user/u2/.
            requestURLMod = requestURLMod + userExtension.replace("USER_ID", modifier);
        }
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        setCallback();
        executeRequest();
    }

    /**
     * This override is for channel sharing
     * @param contentID
     */
    public ShareContent(String channelID, String contentID,  byte[] channelMediaKey) {
        // This path uses the plain sharecontent segment and the POST constant. The channel ID
        // travels in the body as channelId, next to mediaKey.
        String requestURLMod = requestURL.replace("ARG", contentID);
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject("channelId", channelID);
        json.buildJSONObject("mediaKey", channelMediaKey);


        request = new CurlHTTPRequestObject(requestURLMod, method, this);


        request.setJSONRequestBody(json.getJSONObject().toString());
        setCallback();
        executeRequest();
    }


    private void buildJSONObject(Map<String, byte[]> contentKeys, String conversationID) {
        ConclaveJSONClient json = new ConclaveJSONClient();
        ConclaveJSONClient jsonInner = new ConclaveJSONClient();
        Iterator itr = contentKeys.keySet().iterator();
        while (itr.hasNext()) {
            String userID = (String) itr.next();
            jsonInner.buildJSONObject(userID, contentKeys.get(userID));
        }
        json.buildJSONObject("entities", jsonInner.getJSONObject());


        if (!conversationID.isEmpty()) {
            json.buildJSONObject("conversation_id", conversationID);
        }
        request.setJSONRequestBody(json.getJSONObject().toString());
        setCallback();
        executeRequest();
    }


    public abstract void error(String errorMessage);

    public abstract void success();

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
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

    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        return true;
    }
}
