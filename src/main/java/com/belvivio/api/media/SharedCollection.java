/*
 * Posts collection and media keys for a shared collection, or sends a single-user request under
 * that collection with a caller-chosen HTTP method. Both constructors build the URL from the
 * collection ID. The request goes out during construction, once the callback is attached. Success
 * carries no data because parseJSON always returns true without reading the reply, while failure
 * hands the whole response object to error rather than only its message.
 */
package com.belvivio.api.media;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SharedCollection implements BaseJSONParser {
    private static final String method = "POST";
    private static final String requestURL = "/v2/media/ARG/sharedcollection/";
    private CurlHTTPRequestObject request;


    /**
     * For collID "c1" the URL is /v2/media/c1/sharedcollection/.
     */
    public SharedCollection(String collID, Map<String, String> collectionKeys, Map<String, String> blobKeys) {
        String requestURLMod = requestURL.replace("ARG", collID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        buildJSONObject(collectionKeys, blobKeys);
    }

    /**
     * Targets a single user of the shared collection with the given HTTP method
     * @param method
     * @param collID
     */
    public SharedCollection(String collID, String userID, String method) {
        // The user path is appended after the collection, so "c1" and "u2" give
        // /v2/media/c1/sharedcollection/user/u2/. No body is set, and the method parameter
        // overrides the POST constant.
        String requestURLMod = requestURL.replace("ARG", collID);
        requestURLMod = requestURLMod + "user/" + userID + "/";
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        setCallback();
        executeRequest();
    }

    private void buildJSONObject(Map<String, String> collectionKeys, Map<String, String> blobKeys) {
        try {
            ConclaveJSONClient postJSONObject = new ConclaveJSONClient();
            JSONArray collectionArray = new JSONArray();
            JSONArray blobArray = new JSONArray();

            // Each map entry becomes one object, so {u1=k1} yields coll_keys
            // [{"coll_key":"k1","user_id":"u1"}] and {m1=b1} yields blob_keys
            // [{"blob_key":"b1","media_id":"m1"}]. Empty maps give empty arrays.
            for (Map.Entry<String,String> entry : collectionKeys.entrySet()){
                JSONObject obj = new JSONObject();
                obj.put("coll_key", entry.getValue().toString());
                obj.put("user_id", entry.getKey());
                collectionArray.put(obj);
            }

            for (Map.Entry<String,String> entry : blobKeys.entrySet()){
                JSONObject obj = new JSONObject();
                obj.put("blob_key", entry.getValue().toString());
                obj.put("media_id", entry.getKey());
                blobArray.put(obj);
            }

            postJSONObject.buildJSONObject("blob_keys",blobArray);
            postJSONObject.buildJSONObject("coll_keys",collectionArray);
            request.setJSONRequestBody(postJSONObject.getJSONObject().toString());
            setCallback();
            executeRequest();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }



    public abstract void success();

    public abstract void error(CurlHTTPResponseObject response);

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                success();
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                error(response);
            }
        });
    }

    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * @param response
     * @return true if the json was successfully parsed, false if not
     * @throws org.json.JSONException
     */
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        return true;
    }
}
