/*
 * Requests share information for a set of collections and users and hands the parsed result to a
 * subclass. Creating an instance builds a JSON body from the two ID sets, registers a callback and
 * submits the request at once, so the caller only constructs an instance and overrides success and
 * error. parseJSON turns the response into a ContentShareObject and stores it on the request's
 * callback. successCallback later reads it back from there and passes it to success.
 */
package com.belvivio.api.media;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PostShareInfo implements BaseJSONParser {
    private static final String method = "POST";
    private static final String requestURL ="/v2/media/me/shareinfo/";

    private CurlHTTPRequestObject request;


    /**
     * Each set becomes a JSON array, so the body looks like
     * {"collection_ids":[...],"user_ids":[...]}, and an empty set yields an empty array. The
     * callback is attached before the request is submitted, so it is in place whenever the reply
     * is handled.
     */
    public PostShareInfo(Set<String> collectionIDs, Set<String> userIDs) {
        request = new CurlHTTPRequestObject(requestURL, method, this);
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject("collection_ids", new JSONArray(collectionIDs));
        json.buildJSONObject("user_ids", new JSONArray(userIDs));
        request.setJSONRequestBody(json.getJSONObject().toString());
        setCallback();
        executeRequest();
    }

    public abstract void success( PostShareInfo.ContentShareObject uploadContentObject);

    public abstract void error(String errorMessage);

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                // The cast assumes the object on this callback is the ContentShareObject that
                // parseJSON stored there.
                success((ContentShareObject) getObject());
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

    /**
     * method for parsing the response that the server sent back. this method changes based
     * on the API call and its specific response
     *
     * @param response
     * @return true if the json was successfully parsed, false if not
     * @throws org.json.JSONException
     */
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();

        // A null JSON body reports failure by returning false without building a result.
        if (jsonResponse == null) {
            return false;
        } else {
            Map<String, String> userCertMap = new HashMap<String, String>();
            Map<String, String> contentKeys = new HashMap<String, String>();


            // getJSONArray throws JSONException when media_certs or content_keys is absent.
            // Entries map user_id to cert, and a repeated user_id keeps the last cert, so
            // [{"user_id":"u1","cert":"a"},{"user_id":"u1","cert":"b"}] gives {u1=b}.
            JSONArray userCertsArray = jsonResponse.getJSONArray("media_certs");
            for (int i = 0; i < userCertsArray.length(); i++) {
                JSONObject tempObj = userCertsArray.getJSONObject(i);
                userCertMap.put(tempObj.getString("user_id"), tempObj.getString("cert"));
            }

            JSONArray contentKeyArray = jsonResponse.getJSONArray("content_keys");
            for (int j = 0; j < contentKeyArray.length(); j++) {
                JSONObject tempObj = contentKeyArray.getJSONObject(j);
                // Content keys are indexed by their id in the same way, with later duplicates
                // overwriting earlier ones.
                contentKeys.put(tempObj.getString("id"), tempObj.getString("key"));
            }

            ContentShareObject contentShareObject = new ContentShareObject(userCertMap, contentKeys);

            // Storing the result on the callback is how it reaches success, since parseJSON itself
            // only returns a flag.
            request.getCallback().setObject(contentShareObject);
            return true;
        }
    }

    /**
     * Inner class holding the two parsed maps. The constructor keeps the given maps rather than
     * copying them, and the getters return those same instances, so a change made through a getter
     * is seen by every holder.
     */
    public class ContentShareObject {
        private Map<String, String> mediaCerts = new HashMap<String, String>();
        private Map<String, String> contentKeys = new HashMap<String, String>();


        public ContentShareObject(Map<String, String> mediaCerts, Map<String, String> contentKeys) {
            this.mediaCerts = mediaCerts;
            this.contentKeys = contentKeys;

        }

        public Map<String, String> getMediaCerts(){
            return mediaCerts;
        }

        public Map<String, String> getContentKeys(){
            return contentKeys;
        }


    }
}
