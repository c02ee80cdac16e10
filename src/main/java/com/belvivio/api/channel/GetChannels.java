package com.belvivio.api.channel;

import android.util.Base64;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.models.ConclaveConversation;
import com.belvivio.models.ConclaveUser;
import com.torvanix.library.CCC;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GetChannels class retrieves the list of channels on the user's
 * account.
 */
public abstract class GetChannels implements BaseJSONParser {
    private final String requestURL = "/v2/channels/";
    private final String method = "GET";

    private CurlHTTPRequestObject request;

    /**
     * @param ownerOnly If true, this invokes the request with "owned=true",
     *                  which will only grab the channels that the user owns.
     */
    public GetChannels(boolean ownerOnly) {
        String requestPath = ownerOnly ? requestURL+"?owned=true" : requestURL;
        request = new CurlHTTPRequestObject(requestPath, method, this);
        setCallback();
        executeRequest();
    }

    /**
     * The response JSON contains one key:
     *      1. 'body' (array) -> a listing of Channel objects.
     *
     * Each of these JSON objects contains the following keys:
     *      1. 'channelId' (String) -> the ID of the channel
     *      2. 'bodyKey' (Base64String) -> the encrypted symmetric key of the channel
     *      3. 'name' (String) -> the name of the channel
     *      4. 'ownerId' (String) -> the conclave ID of the channel owner
     *
     * error(...) is called if the list of channels could not be retrieved.
     */
    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                GetChannels.this.success((GetChannelsResponse) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                GetChannels.this.error(response.getServerProvidedErrorMsg());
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

        JSONArray channelsArray = jsonResponse.getJSONArray("body");
        List<ConclaveConversation> channelsList = new ArrayList<>();

        // Populate ConclaveConversation list
        for(int i = 0; i < channelsArray.length(); i++) {
            JSONObject channel = channelsArray.getJSONObject(i);

            // Parse channel details
            String  channelID = channel.getString("channelId"),
                    name = channel.getString("name"),
                    channelOwnerID = channel.getString("ownerId"),
                    channelKeyString = channel.optString("bodyKey");

            byte[] encryptedChannelKey = new byte[0],
                    decryptedConvoKey = new byte[0];

            try {
                encryptedChannelKey = Base64.decode(channelKeyString, Base64.NO_WRAP);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            // Decrypt convo key
            try {
                decryptedConvoKey = CCC
                        .decryptBlobKey(encryptedChannelKey, new byte[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Parse channel participants
            HashMap<String, ConclaveUser> participants = new HashMap<>();
            JSONArray participantsArray = channel.optJSONArray("participants");

            if(participantsArray != null) {
                for(int j = 0; j < participantsArray.length(); j++) {
                    JSONObject user = participantsArray.optJSONObject(j);

                    // User info
                    String userID = user.optString("userId"),
                            username = user.optString("username"),
                            firstName = user.optString("firstName"),
                            lastName = user.optString("lastName"),
                            mediaCert = user.optString("mediaCert");

                    participants.put(userID, new ConclaveUser(username,
                            userID,
                            firstName,
                            lastName,
                            true,
                            mediaCert.getBytes(),
                            user.optString("orgId"),
                            user.optString("orgName")));
                }
            }

            // Create ConclaveConversation object and set owner/name
            ConclaveConversation channelConv = new ConclaveConversation(channelID,
                    decryptedConvoKey,
                    participants);
            channelConv.setChannelName(name);
            channelConv.setChannelOwnerID(channelOwnerID);

            channelsList.add(channelConv);
        }

        request.getCallback().setObject(new GetChannelsResponse(channelsList));
        return true;
    }

    /**
     * Invoked upon retrieval of the channels.
     */
    public abstract void success(GetChannelsResponse response);

    /**
     * Invoked upon an unsuccessful retrieval of the Channels listing.
     */
    public abstract void error(String error);


    public class GetChannelsResponse {
        private List<ConclaveConversation> channels;

        public GetChannelsResponse(List<ConclaveConversation> channels) {
            this.channels = channels;
        }

        public List<ConclaveConversation> getChannels() {
            return channels;
        }
    }
}
