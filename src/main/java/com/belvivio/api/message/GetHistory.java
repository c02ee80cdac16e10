/*
 * Fetches one conversation's message history from the server and turns the JSON reply into a
 * GetHistoryResponse for subclasses. Each constructor builds the request path, attaches the
 * callback and starts the request at once, so creating an instance is what sends it. The request
 * gets this object as its parser. parseJSON may cache the raw JSON, calls createResponse, and puts
 * the result on the callback, whose successCallback hands it to the abstract success while
 * failures go to error. createResponse is static and can also be called on its own with any
 * history JSON.
 */
package com.belvivio.api.message;

import android.text.TextUtils;
import android.util.Base64;

import com.belvivio.Cache;
import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.models.ConclaveChatMessage;
import com.belvivio.models.ConclaveConversation;
import com.belvivio.models.ConclaveUser;
import com.belvivio.models.GetHistoryResponse;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.belvivio.utilities.MiscUtils;
import com.torvanix.library.CCC;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply success and error to receive the result. In the null-ids case error is called
 * from inside this constructor, before any subclass constructor body has run.
 */
public abstract class GetHistory implements BaseJSONParser
{
    /**
     * ARG is replaced with a conversation ID or a comma-joined ID list, so convID "c1" gives
     * /v2/messages/c1/history/.
     */
    private final static String requestURL = "/v2/messages/ARG/history/";
    private final static String method = "GET";
    /**
     * Decides whether parseJSON writes the raw reply to Cache. It is true for the two ID-based
     * constructors and false for paging, and parseJSON clears it after the first parse.
     */
    private boolean storeInCache = false;
    /**
     * Shared by setCallback, executeRequest and parseJSON, so it must be assigned before
     * setCallback runs.
     */
    private CurlHTTPRequestObject request;

    /**
     * Loads a further page. The path comes from the conversation's paging resource rather than the
     * template, and the reply is not cached.
     */
    public GetHistory(ConclaveConversation conv)
    {
        storeInCache = false;
        request = new CurlHTTPRequestObject(conv.getPagingResource(),
                method, this);
        // Order matters here: setCallback dereferences request, and the callback is in place
        // before the request is handed to the client.
        setCallback();
        executeRequest();
    }

    /**
     * Loads the first page of a known conversation and caches the raw reply under its ID.
     */
    public GetHistory(String convID)
    {
        final String requestURLMod = requestURL.replace("ARG", convID);
        this.request = new CurlHTTPRequestObject(requestURLMod, method, this);

        storeInCache = true;

        this.setCallback();
        this.executeRequest();
    }

    /**
     * Looks up history by participant set. The session user's ID is added to the caller's set
     * itself, so an ID already present is not repeated, and then all IDs are joined with commas.
     * For example {"a","b"} plus own ID "me" gives a path like /v2/messages/a,b,me/history/, in
     * the set's iteration order.
     */
    public GetHistory(Set<String> ids)
    {
        storeInCache = true;

        if (ids == null)
        {
            // A null set sends nothing and reports a locally built 400 response to error instead.
            CurlHTTPResponseObject response = new CurlHTTPResponseObject();
            response.setHttpResponseCode(400);
            response.setServerProvidedErrorMsg("Invalid ids provided");
            this.error(response);
        }
        else
        {
            ids.add(SessionManager.getUserIDBasedOnSession());
            final String requestURLMod = requestURL.replace("ARG", TextUtils.join(",", ids));

            this.request = new CurlHTTPRequestObject(requestURLMod, method, this);

            this.setCallback();
            this.executeRequest();
        }
    }


    /**
     * Bridges the HTTP layer to the abstract methods. successCallback casts the object that
     * parseJSON stored on this same callback through setObject.
     */
    private void setCallback()
    {
        request.setCallback(new HTTPBaseCallback()
        {
            @Override
            public void successCallback()
            {
                success((GetHistoryResponse)getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response)
            {
                error(response);
            }
        });
    }

    /**
     * Hands the request to the shared client singleton, which decides how and when the reply is
     * processed.
     */
    private void executeRequest()
    {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    public abstract void success(GetHistoryResponse response);
    public abstract void error(CurlHTTPResponseObject response);

    /**
     * Fills history from a history reply and returns it. It returns null if the key step fails or
     * a required field is missing or has the wrong type. Required fields are participants with
     * uid, username and media_cert each; time_created for initialized histories; paging.resource
     * when paging exists; and ownerId when channelId is non-empty.
     */
    public static GetHistoryResponse createResponse(GetHistoryResponse history, JSONObject responseJSON) {

        try {
            // Declared outside the initialized branch so the message loop below can use the key
            // obtained there.
            byte[] conversationKey = new byte[0];

            // Only initialized conversations get a key and a creation time. Uninitialized ones go
            // straight on to paging and participants.
            if (history.isInitialized()) {
                String conversationKeyString = responseJSON.optString("convo_key");

                /** Channels carry their key under "channelKey". **/
                if (MiscUtils.isEmpty(conversationKeyString)) {
                    conversationKeyString = responseJSON.optString("channelKey");
                }

                try {
                    // A failure while decoding the Base64 or in the CCC call abandons the whole
                    // history by returning null, instead of going on without a key.
                    byte[] convoKeyEncrypted = Base64.decode(conversationKeyString, Base64.NO_WRAP);
                    conversationKey = CCC.decryptBlobKey(convoKeyEncrypted, new byte[0]);
                    history.setDecryptedConversationKey(conversationKey);
                    history.setEncryptedConversationKey(convoKeyEncrypted);
                } catch (Exception e) {
                    e.printStackTrace();
                    history = null;
                    return history;
                }

                // getLong throws if time_created is absent, and the outer catch turns that into a
                // null result.
                long timeCreated = responseJSON.getLong("time_created");
                history.setTimeCreated(timeCreated);
            }

            // Get paging resource
            JSONObject paging = responseJSON.optJSONObject("paging");

            if (paging != null) {
                // getString throws when a paging object lacks resource, which also makes the
                // result null.
                String pagingResource = paging.getString("resource");
                history.setPagingResource(pagingResource);
            }

            // participants is mandatory, and one participant without uid, username or media_cert
            // fails the whole parse. If a uid repeats, the later entry replaces the earlier one in
            // the map.
            JSONArray participants = responseJSON.getJSONArray("participants");
            HashMap<String, ConclaveUser> users = new HashMap<String, ConclaveUser>();
            for (int index = 0; index < participants.length(); index++) {
                JSONObject user = participants.getJSONObject(index);
                String userID = user.getString("uid");
                // media_cert is kept as the raw bytes of its string form, taken with the platform
                // charset through getBytes, not decoded.
                ConclaveUser conclaveUser = new ConclaveUser(user.getString("username"),
                        user.getString("uid"), user.optString("firstname"),
                        user.optString("lastname"), true, user.getString("media_cert").getBytes(),
                        user.optString("orgId"), user.optString("orgName"));

                // avatarUrl is set only when it is non-empty; otherwise it is left unset.
                if (!MiscUtils.isEmpty(user.optString("avatarUrl"))) {
                    conclaveUser.setAvatarUrl(user.getString("avatarUrl"));
                }

                users.put(userID, conclaveUser);
            }

            history.setCustomName(responseJSON.optString("name"));

            // A non-empty channelId marks the history as a channel, and then ownerId becomes
            // required.
            if (!MiscUtils.isEmpty(responseJSON.optString("channelId"))) {
                history.setIsChannel(true);
                history.setChannelOwnerID(responseJSON.getString("ownerId"));
            }

            history.setParticipants(users);
            // optLong yields 0 when otherUserReadMsgTime is absent.
            history.setLastSeenTime(responseJSON.optLong("otherUserReadMsgTime"));
            history.setImportant(responseJSON.optBoolean("important", false));
            history.setShowUnsent(responseJSON.optBoolean("showUnsent", false));

            history.setIsSearchable(responseJSON.optBoolean("searchable", false));

            // Read receipts default to on when the key is missing or JSON null, while the flags
            // below default to off. A present value that getBoolean cannot read as a boolean
            // throws and makes the whole history null.
            if (!responseJSON.has("sendReadReceipts") || responseJSON.isNull("sendReadReceipts")) {
                history.setSendReadReceipts((Boolean) true);
            } else {
                history.setSendReadReceipts(responseJSON.getBoolean("sendReadReceipts"));
            }

            if (!responseJSON.has("forceReadReceipts") || responseJSON.isNull("forceReadReceipts")) {
                history.setForceReadReceipts((Boolean) false);
            } else {
                history.setForceReadReceipts(responseJSON.getBoolean("forceReadReceipts"));
            }

            if (!responseJSON.has("secretMode") || responseJSON.isNull("secretMode")) {
                history.setSecretModeEnabled((Boolean) false);
            } else {
                history.setSecretModeEnabled(responseJSON.getBoolean("secretMode"));
            }

            if (!responseJSON.has("topSecretMode") || responseJSON.isNull("topSecretMode")) {
                history.setTopSecretModeEnabled((Boolean) false);
            } else {
                history.setTopSecretModeEnabled(responseJSON.getBoolean("topSecretMode"));
            }

            if (!responseJSON.has("mute") || responseJSON.isNull("mute")) {
                history.setMuted((Boolean) false);
            } else {
                history.setMuted(responseJSON.getBoolean("mute"));
            }

            if (!responseJSON.has("broadcast") || responseJSON.isNull("broadcast")) {
                history.setBroadcast((Boolean) false);
            } else {
                history.setBroadcast(responseJSON.getBoolean("broadcast"));
            }

            // Messages are optional. Each one is parsed in its own try, so a bad message is logged
            // and skipped while the rest are still added.
            JSONArray chats = responseJSON.optJSONArray("body");

            if (chats != null) {
                for (int index1 = 0; index1 < chats.length(); index1++) {
                    try {
                        JSONObject convo = chats.getJSONObject(index1);
                        JSONObject from = convo.getJSONObject("from_user");
                        // The sender is looked up in the participants map by uid. If it is not
                        // there, a fallback user is built from from_user with an empty media cert,
                        // and then firstname and lastname are required.
                        ConclaveUser fromUser = users.get(from.getString("uid"));

                        if (fromUser == null) {
                            fromUser = new ConclaveUser(from.getString("username"), from.getString("uid"),
                                    from.getString("firstname"), from.getString("lastname"),
                                    true, new byte[0], "", "");
                        }

                        byte[] encrypted = new byte[0];
                        String plaintext = "";

                        // An empty message_body skips decryption and leaves plaintext as the empty
                        // string. A body that is not valid Base64 throws and drops just this
                        // message.
                        if (!convo.getString("message_body").isEmpty()) {
                            encrypted = Base64.decode(convo.getString("message_body"), Base64.NO_WRAP);

                            if (conversationKey == null || encrypted == null) {
                                plaintext = "*** Decryption Error ***";
                            } else {
                                plaintext = new String(CCC.ccc_decrypt_message(conversationKey, encrypted));
                            }
                        }

                        // Each attachment list is copied into a HashSet, so repeated IDs collapse
                        // into one and order is not kept.
                        Set<String> attachments = new HashSet<>();
                        JSONArray jAttachments = convo.optJSONArray("attachments");

                        if (jAttachments != null) {
                            for (int index = 0; index < jAttachments.length(); index++) {
                                String attachment = jAttachments.getString(index);
                                attachments.add(attachment);
                            }
                        }

                        Set<String> folderAttachments = new HashSet<>();
                        JSONArray jFolderAttachments = convo.optJSONArray("folder_attachments");

                        if (jFolderAttachments != null) {
                            for (int index = 0; index < jFolderAttachments.length(); index++) {
                                String folderAttachment = jFolderAttachments.getString(index);
                                folderAttachments.add(folderAttachment);
                            }
                        }

                        Set<String> sentAttachments = new HashSet<>();
                        final JSONArray jSentAttachments = convo.optJSONArray("sent_attachments");

                        if (jSentAttachments != null) {
                            for (int index = 0; index < jSentAttachments.length(); index++) {
                                String fileID = jSentAttachments.getString(index);
                                sentAttachments.add(fileID);
                            }
                        }

                        Set<String> eventAttachments = new HashSet<>();
                        final JSONArray jEventAttachments = convo.optJSONArray("event_attachments");

                        if (jEventAttachments != null) {
                            for (int index = 0; index < jEventAttachments.length(); index++) {
                                String fileID = jEventAttachments.getString(index);
                                eventAttachments.add(fileID);
                            }
                        }

                        // Every message is tagged with the conversation ID the history was built
                        // with.
                        ConclaveChatMessage chat = new ConclaveChatMessage(fromUser, history.getConversationID());
                        chat.setUnshared(convo.optBoolean("unshared"));

                        JSONObject fromObject = convo.optJSONObject("forwardFromUser");

                        // For a forwarded message, the original sender's name is stored as
                        // firstname, a space, then lastname, and both fields are required.
                        if (fromObject != null) {
                            chat.setIsForwarded(true);
                            chat.setForwardUserName(fromObject.getString("firstname") + " " +
                                    fromObject.getString("lastname"));
                            chat.setForwardUserID(fromObject.optString("uid"));
                        }

                        chat.setReadReceiptRequired(convo.optBoolean("forceReadReceipt"));
                        chat.setAttachments(attachments);
                        chat.setFolderAttachments(folderAttachments);

                        chat.setSentAttachments(sentAttachments);
                        chat.setEventAttachments(eventAttachments);

                        chat.setMessageID(convo.getString("message_id"));

                        chat.setDeliveryConfirmationID(convo.optString("delivery_id"));

                        chat.setMessageTimestamp(convo.getLong("time_created"));
                        chat.setDecryptedMessageBody(plaintext);
                        chat.setUnread(convo.getBoolean("unread"));
                        chat.setIsConvoNotification(convo.optBoolean("screenshot"));

                        // A screenshot notice replaces the decrypted body with a generated line
                        // and never asks for a read receipt, even when forceReadReceipt was set.
                        if (chat.isConvoNotification()) {
                            String message = "- " + chat.getFromUser().getFullName() + " took a " +
                                    "screenshot of chat. -";
                            chat.setDecryptedMessageBody(message);
                            chat.setReadReceiptRequired(false);
                        }

                        chat.setIsCaptured(convo.optBoolean("captured", false));
                        chat.setIsSecret(convo.optBoolean("secret", false));
                        chat.setIsTopSecret(convo.optBoolean("topSecret", false));

                        // Check if outgoing.
                        if (fromUser.getUsername().contentEquals(SessionManager.getUsername())) {
                            // A message counts as outgoing only when the sender's username exactly
                            // matches the session's username; otherwise the flag is not set here.
                            chat.setIsOutgoing(true);
                        }

                        // The test reads plaintext, the decrypted text, not the body that a
                        // screenshot notice may have replaced above.
                        if (plaintext.startsWith("<item")) {
                            chat.setIsRssItem(true);
                            chat.parseRss();
                        }

                        history.addChat(chat);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch(JSONException e){
            // Any JSON error outside the per-message try throws away the partly filled history and
            // returns null.
            e.printStackTrace();
            history=null;
        }
        return(history);
    }

    /**
     * The request calls this as its parser. It returns true only when a history was built, and a
     * reply with no JSON object returns false without storing anything on the callback.
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject responseObject) throws JSONException
    {
        JSONObject responseJSON = responseObject.getResponseJSONObject();
        boolean success = false;

        if (responseJSON != null)
        {
            // optBoolean gives false when conversation_initialized is missing, so such a reply is
            // parsed without a key.
            boolean isInitialized = responseJSON.optBoolean("conversation_initialized");

            /** Channels report their ID as "channelId". **/
            String conversationID = responseJSON.optString("conversation_id");
            if(MiscUtils.isEmpty(conversationID))
            {
                // Channels report their ID as channelId, so it is used when conversation_id is
                // empty.
                conversationID = responseJSON.optString("channelId");
            }

            if(storeInCache)
            {
                // The raw reply is cached under the resolved ID before parsing, so a reply that
                // then fails createResponse is still cached.
                Cache.setConvJSON(ConclaveMainActivity.getAppContext(), conversationID, responseJSON.toString());
            }
            // Cleared so that later parses on this instance do not write the cache again.
            storeInCache = false;

            GetHistoryResponse history = new GetHistoryResponse(conversationID, isInitialized);
            history=createResponse(history,responseJSON);
            // The result, which may be null, goes on the callback, where successCallback reads it.
            request.getCallback().setObject(history);

            success = history != null;
        }

        return success;
    }
}
