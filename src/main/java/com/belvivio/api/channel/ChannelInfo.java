/*
 * Fetches one channel's details with a GET to the channel endpoint, with the channel ID put into
 * the URL, and starts the request from the constructor. parseJSON turns the JSON body into a
 * ChannelInfoResponse and stores it on the request's callback; successCallback reads it back and
 * passes it to the subclass's success method, while failures go to error with the server's
 * message. ChannelInfoResponse is an inner class, so each instance is tied to an enclosing
 * ChannelInfo.
 */
package com.belvivio.api.channel;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ChannelInfo class retrieves channel information.
 */
public abstract class ChannelInfo implements BaseJSONParser {
    /**
     * ARG is a placeholder swapped for the channel ID in the constructor; String.replace changes
     * every occurrence, so ID 42 gives /v2/channel/42/, and a null ID makes replace throw
     * NullPointerException before any request exists.
     */
    private final String requestURL = "/v2/channel/ARG/";
    private final String method = "GET";

    private final String KEY_NAME = "name";
    private final String KEY_CHANNEL_KEYS = "channelKeys";

    /**
     * Set in the constructor rather than at declaration because the URL depends on the channel ID;
     * setCallback and parseJSON dereference it, so it must be assigned before they run.
     */
    private CurlHTTPRequestObject request;

    /**
     * @param channelID The channel ID.
     */
    public ChannelInfo(String channelID) {
        String requestURLMod = requestURL.replace("ARG", channelID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        // The callback must be on the request before executeRequest hands it to the client, since
        // the response handling looks it up with getCallback.
        setCallback();
        executeRequest();
    }

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                // The cast holds because parseJSON stores a ChannelInfoResponse on this same
                // callback.
                ChannelInfo.this.success((ChannelInfoResponse) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                ChannelInfo.this.error(response.getServerProvidedErrorMsg());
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

        // optString and optLong yield an empty string and 0 for missing keys, so a body lacking
        // fields still succeeds; with no size key, getSize returns 0.
        ChannelInfoResponse channelResponse = new ChannelInfoResponse(
                jsonResponse.optString("channelId"),
                jsonResponse.optString("name"),
                jsonResponse.optString("ownerId"),
                jsonResponse.optString("organizationId"),
                jsonResponse.optLong("size"),
                jsonResponse.optString("channelKey"));

        request.getCallback().setObject(channelResponse);
        return true;
    }

    /**
     * Called when the /v2/channel/ARG/ request was successful.
     *
     * @param response A ChannelInfoResponse object containing channel details.
     */
    public abstract void success(ChannelInfoResponse response);

    /**
     * Called when /v2/channel/ARG/ request did not complete successfully.
     *
     * @param errorMessage An error message detailing why the request failed.
     */
    public abstract void error(String errorMessage);

    /**
     * Class containing channel information.
     */
    public class ChannelInfoResponse {
        private String channelID;
        private String name;
        private String ownerID;
        private String organizationID;
        private String channelKey;
        /**
         * Both lists start empty and grow only through addSubscriber and addRemovedSubscriber; the
         * getters return these same lists, so changes a caller makes to them show up in this
         * object.
         */
        private List<String> subscriberIDs = new ArrayList<>();
        private List<String> removedSubscriberIDs = new ArrayList<>();
        private long size;

        public ChannelInfoResponse(String channelID, String name, String ownerID, String organizationID, long size, String channelKey) {
            this.channelID = channelID;
            this.name = name;
            this.ownerID = ownerID;
            this.organizationID = organizationID;
            this.channelKey = channelKey;
            this.size = size;
        }

        public String getChannelID() {
            return channelID;
        }
        public String getName() {
            return name;
        }
        public String getOwnerID() {
            return ownerID;
        }
        public String getOrganizationID() {
            return organizationID;
        }
        public String getChannelKey() { return channelKey; }
        public long getSize() {
            return size;
        }
        public List<String> getSubscriberIDs() {
            return subscriberIDs;
        }
        public List<String> getRemovedSubscriberIDs() {
            return removedSubscriberIDs;
        }

        public void addSubscriber(String subscriberID) {
            subscriberIDs.add(subscriberID);
        }

        public void addRemovedSubscriber(String subscriberID) {
            removedSubscriberIDs.add(subscriberID);
        }
    }
}
