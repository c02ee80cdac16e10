package com.belvivio.api.channel;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;

/**
 * The ChannelUpdate class updates the settings of a channel.
 */
public abstract class ChannelUpdate implements BaseJSONParser {
    private static final String requestURL = "/v2/channel/ARG/";
    private static final String method = "PUT";

    private final String KEY_NAME = "name";
    private final String KEY_ADD_SUB = "addSubscriberId";
    private final String KEY_REMOVE_SUB = "removeSubscriber";
    private final String KEY_CHANNEL_KEY= "channelKey";
    private final String KEY_SET_SEARCHABLE = "searchable";
    private final String KEY_MUTE = "mute";
    private final String KEY_OWNER_ID = "ownerId";

    private CurlHTTPRequestObject request;

    /**
     * @param channelID The channel ID.
     */
    public ChannelUpdate(String channelID) {
        String requestURLMod = requestURL.replace("ARG", channelID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
    }

    /**
     * Called upon to update the channel name.
     *
     * error(...) is called if there was a failure.
     *
     * @param name The new name of the channel.
     */
    public void updateName(String name) {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_NAME, name);
        initiateRequest(json);
    }

    /**
     * Called upon to add a subscriber to a channel.
     *
     * error(...) is called if there was a failure.
     *
     * @param subID The Conclave ID of the user whom should be added.
     * @param channelKey The channel key for the new subscriber.
     */
    public void addSubscriber(String subID, byte[] channelKey) {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_ADD_SUB, subID);
        json.buildJSONObject(KEY_CHANNEL_KEY, channelKey);
        initiateRequest(json);
    }

    /**
     * Called upon to remove a subscriber from a channel.
     *
     * error(...) is called if there was a failure.
     *
     * @param subID The Conclave ID of a subscriber to be deleted.
     */
    public void removeSubscriber(String subID) {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_REMOVE_SUB, subID);
        initiateRequest(json);
    }

    /**
     * Called upon to set a channel to public.
     *
     * @param isPublic New channel privacy state.
     */
    public void setPublic(boolean isPublic) {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_SET_SEARCHABLE, isPublic);
        initiateRequest(json);
    }

    /**
     * Called upon to set a channel's mute state.
     *
     * @param isMuted New mute state.
     */
    public void setMuted(boolean isMuted) {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_MUTE, isMuted);
        initiateRequest(json);
    }

    /**
     * Called upon to update the owner of a channel.
     *
     * @param ownerID New owner's Conclave User ID.
     */
    public void setNewOwner(String ownerID) {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_OWNER_ID, ownerID);
        initiateRequest(json);
    }

    private void initiateRequest(ConclaveJSONClient json) {
        request.setJSONRequestBody(json.getJSONObject().toString());
        setCallback();
        executeRequest();
    }

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                ChannelUpdate.this.success();
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                ChannelUpdate.this.error(response.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        return true;
    }

    /**
     * Invoked upon a successful update of the channel.
     */
    public abstract void success();

    /**
     * Invoked upon an unsuccessful update of the channel.
     */
    public abstract void error(String error);
}
