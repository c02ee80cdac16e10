/*
 * Fetches a channel's key. The constructor puts the channel ID into a GET path, attaches a
 * callback and submits the request right away, so building the object starts the fetch. parseJSON
 * decodes the "channelKey" field and stores the bytes on the request's callback. successCallback
 * passes those stored bytes to success(), and a failure passes the server's message to error().
 */
package com.belvivio.api.channel;

import android.util.Base64;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.utilities.MiscUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ChannelKey class retrieves a channel's symmetric key from Conclave server.
 */
public abstract class ChannelKey implements BaseJSONParser {
    private final String requestURL = "/v2/channel-key/ARG/";
    private final String method = "GET";

    private CurlHTTPRequestObject request;

    /**
     * @param channelID The channel ID.
     */
    public ChannelKey(String channelID) {
        // String.replace swaps every "ARG" in the path; for example, ID "abc" gives
        // "/v2/channel-key/abc/". A null ID throws NullPointerException here.
        String requestURLMod = requestURL.replace("ARG", channelID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        // The callback is attached before the request is submitted, so it is in place when the
        // response arrives.
        setCallback();
        executeRequest();
    }

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                ChannelKey.this.success((byte[]) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                ChannelKey.this.error(response.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();

        if (jsonResponse == null) {
            return false;
        }

        String channelKeyString = jsonResponse.optString("channelKey");
        // optString returns "" when the key is missing, so a missing or empty key both store null
        // and success() receives null.
        if(MiscUtils.isEmpty(channelKeyString)) {
            request.getCallback().setObject(null);
        } else {
            // Input that is not valid Base64 makes decode throw IllegalArgumentException out of
            // parseJSON.
            byte[] channelKey = Base64.decode(channelKeyString, Base64.NO_WRAP);
            request.getCallback().setObject(channelKey);
        }

        return true;
    }

    /**
     * Called when the channel key request was successful.
     *
     * @param key The channel key, or null if the response contained no key.
     */
    public abstract void success(byte[] key);

    /**
     * Called when /v2/channel-key/ARG/ request did not complete successfully.
     */
    public abstract void error(String error);
}
