package com.belvivio.api.channel;

import android.util.Base64;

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

/**
 * The NewChannel class invokes the Conclave API for creating
 * a new channel and retrieving its ID.
 */
public abstract class NewChannel implements BaseJSONParser {
    private final String requestURL = "/v2/channel/";
    private final String method = "POST";

    private final String KEY_NAME = "name";
    private final String KEY_BROADCAST = "broadcast";
    private final String KEY_CHANNEL_KEYS = "channelKeys";
    private final String KEY_CHANNEL_KEY = "channelKey";

    private CurlHTTPRequestObject request;

    /**
     * @param name             The name of this channel.
     * @param unencryptedKey   The unencrypted key for the channel.
     * @param keys             The channel keys for each subscriber, by user ID.
     *                         If empty, no request is sent.
     * @param isBroadcast      Indicates whether this channel is a broadcast channel.
     */
    public NewChannel(String name,
                      byte[] unencryptedKey,
                      Map<String, byte[]> keys,
                      boolean isBroadcast) {
        request = new CurlHTTPRequestObject(requestURL, method, this);

        // Build JSON body
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_NAME, name);
        json.buildJSONObject(KEY_BROADCAST, isBroadcast);
        json.buildJSONObject(KEY_CHANNEL_KEY, unencryptedKey);

        if(keys.isEmpty()){
            return;
        }

        JSONArray channelKeyArray = new JSONArray();
        try {
            for (String userID : keys.keySet()) {
                JSONObject idKey = new JSONObject();
                idKey.put("userId", userID);
                idKey.put("channelKey", Base64.encodeToString(keys.get(userID), Base64.NO_WRAP));
                channelKeyArray.put(idKey);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        json.buildJSONObject(KEY_CHANNEL_KEYS, channelKeyArray);

        request.setJSONRequestBody(json.getJSONObject().toString());
        setCallback();
        executeRequest();
    }

    /**
     * If successful, the response JSON body contains the following key:
     *      1. 'channelId' (String) -> the ID of the new channel
     *
     * error(...) is called if the channel wasn't created.
     */
    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                NewChannel.this.success((String) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                NewChannel.this.error(response.getServerProvidedErrorMsg());
            }
        });
    }


    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();

        if(jsonResponse == null) {
            return false;
        }

        request.getCallback().setObject(jsonResponse.optString("channelId"));
        return true;
    }

    /**
     * Invoked upon receipt of a new channel ID.
     *
     * @param value The new channel ID.
     */
    public abstract void success(String value);

    /**
     * Invoked upon an unsuccessful retrieval of a new channel ID.
     */
    public abstract void error(String error);
}
