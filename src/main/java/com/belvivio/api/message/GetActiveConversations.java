/*
 * Fetches a conversation list over GET and turns the JSON reply into an ActiveConversations model.
 * The list is either the default list, a broadcast channel list, or whatever a caller-supplied
 * path returns. Each constructor builds the request, attaches the callback and starts it at once,
 * so creating a subclass instance is what sends the call. parseJSON stores the parsed result on
 * the request's callback, and successCallback reads it back and passes it to the subclass's
 * success; failures go to error. createResponse is static so other replies can be parsed with the
 * same rules, and it decrypts each conversation's key and latest message.
 */
package com.belvivio.api.message;

import android.content.Context;
import android.util.Base64;

import com.belvivio.Cache;
import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.management.ConclaveSmsManager;
import com.belvivio.models.ActiveConversation;
import com.belvivio.models.ActiveConversations;
import com.belvivio.models.ConclaveUser;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.belvivio.utilities.MiscUtils;
import com.torvanix.library.CCC;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetActiveConversations implements BaseJSONParser {
	
	private CurlHTTPRequestObject request;
	private static final String requestURL = "/v2/active-conversations/";
	private static final String broadcastURL = "/v2/channels/?limit=19&broadcast=true";
	private static final String method = "GET";
	/**
	 * Static, so it is shared by every instance, and each constructor that takes a Context
	 * overwrites it.
	 */
	private static Context context;
	/**
	 * True only for the default list request, so only that reply is written to the cache.
	 */
	private boolean storeInCache = false;
	
	public GetActiveConversations(Context context, boolean... broadcast) {
		GetActiveConversations.context = context;
		// Only the first vararg counts: with no argument or false, the default list is fetched and
		// cached.
		if (broadcast.length > 0 && broadcast[0]) {
			this.request = new CurlHTTPRequestObject(broadcastURL, method, this);
		} else {
			this.request = new CurlHTTPRequestObject(requestURL, method, this);
			this.storeInCache = true;
		}
		
		setCallback();
		executeRequest();
	}
	
	/**
	 * Fetches the given path without caching, so its reply never replaces the cached list.
	 */
	public GetActiveConversations(String url) {
		this.request = new CurlHTTPRequestObject(url, method, this);
		this.storeInCache = false;
		
		setCallback();
		executeRequest();
	}
	
	public void setCallback() {
		this.request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
            	// The cast relies on parseJSON having stored an ActiveConversations;
            	// createResponse can return null, in which case success receives null.
            	success((com.belvivio.models.ActiveConversations) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                error(response);
            }
        });
	}
		
	public void executeRequest() {
		ConclaveHTTPClient.getInstance().executeHTTPTask(this.request);
	}
	
	public abstract void success(ActiveConversations conversations);
	
	public abstract void error(CurlHTTPResponseObject response);
	
	
	@Override
	public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
		final JSONObject jsonResponse = response.getResponseJSONObject();
		
		if (jsonResponse == null) 
			return false;
		
		// The raw reply is cached before parsing, so it is stored even if createResponse later
		// fails on it.
		if (storeInCache)
			Cache.setRecentConvJSON(ConclaveMainActivity.getAppContext(), response.getResponseJSONObject().toString());

		// Cleared after the first reply, so any later parse through this instance does not
		// overwrite the cache.
		storeInCache = false;
		ActiveConversations activeConversations = createResponse(new ActiveConversations(), jsonResponse);
		
		this.request.getCallback().setObject(activeConversations);
		
		return true;
	}
	
	// use to parse both default convos call and paging call 
	public static ActiveConversations createResponse(ActiveConversations response, JSONObject jsonResponse) {
		try {
			// get the paging link
			JSONObject pagingLink = jsonResponse.optJSONObject("paging");
			// Paging is optional, but if it is present without "resource", getString throws and
			// the outer catch makes the whole result null.
			if (pagingLink != null)
				response.setPagingLink(pagingLink.getString("resource"));
			
			// "body" is required; if it is missing, the outer catch returns null instead of an
			// empty list.
			JSONArray conversationArray = jsonResponse.getJSONArray("body");
			for (int i = 0; i < conversationArray.length(); i++) {
				// The per-item catch drops only the failing conversation, and the ones already
				// added stay in the response.
				try {
				JSONObject conversation = conversationArray.getJSONObject(i);
				String conversationID = conversation.optString("conversationId");
				// if conversations id is empty  its a channel
				if (MiscUtils.isEmpty(conversationID))
					conversationID = conversation.optString("channelId");
				
				long messageTime = conversation.optLong("timeCreated");
				// Keeps the smallest timeCreated seen, e.g. latestTime 500 and an item at 300
				// leave 300. A missing time reads as 0, which pulls a positive value down to 0.
				if (messageTime < ConclaveSmsManager.latestTime)
					ConclaveSmsManager.latestTime = messageTime;
				boolean unread = conversation.optBoolean("unread");
				int numberUnread = conversation.optInt("unreadCount");
				String messageID = conversation.optString("messageId");
				String conversationKeyString = conversation.optString("bodyKey");
				byte[] encryptedConvoKey = new byte[0];
				
				// Invalid Base64 is logged and leaves an empty array, so parsing of this entry
				// continues.
				try {
					encryptedConvoKey = Base64.decode(conversationKeyString, Base64.NO_WRAP);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				
				byte[] decryptedConvoKey = new byte[0];
				try {
					decryptedConvoKey = CCC.decryptBlobKey(encryptedConvoKey, new byte [0]);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// find the last message sent in the convo and decrypt it
				String encryptedMessageString = conversation.optString("messageBody");
				byte[] encryptedMessage = new byte[0];
				
				try {
					encryptedMessage = Base64.decode(encryptedMessageString, Base64.NO_WRAP);
				} catch (Exception e) {
					e.printStackTrace();
				}
				String decryptedMessage = "";
				// With no message bytes, decryption is skipped and the preview text stays empty; a
				// decryption failure also leaves it empty.
				if (encryptedMessage.length > 0 && decryptedConvoKey != null) {
					try {
						decryptedMessage = new String(CCC.ccc_decrypt_message(decryptedConvoKey, encryptedMessage));
					} catch (Exception e) {
						e.printStackTrace();
						decryptedMessage = "";
					}
				}
				
				// find the user who sent the last message
				JSONObject fromUser = conversation.optJSONObject("fromUser");
				String fromUserID = "";
				
				if (fromUser != null)
					fromUserID = fromUser.optString("userId");
				
				// get attachments
				Set<String> attachments = new HashSet<String>();
				JSONArray attachmentsArray = conversation.optJSONArray("attachments");
				if (attachmentsArray != null) {
					for (int j = 0; j < attachmentsArray.length(); j++) {
						// The Set drops duplicate attachment ids, and the order of the JSON array
						// is not kept.
						attachments.add(attachmentsArray.optString(j));
					}
				}
				
				// get folder attachments
				Set<String> folderAttachments = new HashSet<String>();
				JSONArray folderAttachmentsArray = conversation.optJSONArray("folderAttachments");
				if (folderAttachmentsArray != null) {
					for (int x = 0; x < folderAttachmentsArray.length(); x++) {
						folderAttachments.add(folderAttachmentsArray.optString(x));
					}
				}
				
				// get sent attachments
				Set<String> sentAttachments = new HashSet<String>();
				JSONArray sentAttachmentsArray = conversation.optJSONArray("sentAttachments");
				if (sentAttachmentsArray != null) {
					for (int x = 0; x < sentAttachmentsArray.length(); x++) {
						sentAttachments.add(sentAttachmentsArray.optString(x));
					}
				}
				
				// get event attachments
				Set<String> eventAttachments = new HashSet<String>();
				JSONArray eventAttachmentsArray = conversation.optJSONArray("eventAttachments");
				if (eventAttachmentsArray != null) {
					for (int x = 0; x < eventAttachmentsArray.length(); x++) {
						eventAttachments.add(eventAttachmentsArray.optString(x));
					}
				}
				
				// get participants
				HashMap<String, ConclaveUser> participants = new HashMap<String, ConclaveUser>();
				JSONArray participantsArray = conversation.optJSONArray("participants");
				if (participantsArray != null) {
					for (int j = 0; j < participantsArray.length(); j++) {
						// A non-object entry gives null here, and the resulting exception skips
						// the whole conversation through the per-item catch.
						JSONObject user = participantsArray.optJSONObject(j);
						String userID = user.optString("userId");
						String username = user.optString("username");
						String firstName = user.optString("firstName");
						String lastName = user.optString("lastName");
						String mediaCert = user.optString("mediaCert");
						ConclaveUser participant = new ConclaveUser(username, userID, firstName, lastName, true, mediaCert.getBytes(), user.optString("orgId"), user.optString("orgName"));
						if (!MiscUtils.isEmpty(user.optString("avatarUrl")))
		            		participant.setAvatarUrl(user.getString("avatarUrl"));
						// Keyed by userId, so a repeated id replaces the earlier participant.
						participants.put(userID, participant);
					}
				}
				
				boolean important = conversation.optBoolean("important", false);
				boolean muted = conversation.optBoolean("mute", false);
				boolean isSecret = conversation.optBoolean("secret", false);
				boolean isTopSecret = conversation.optBoolean("topSecret", false);
				// Derived from channelId alone, e.g. an item with both ids keeps its
				// conversationId but is still flagged as a channel.
				boolean isChannel = !MiscUtils.isEmpty(conversation.optString("channelId"));
				
				ActiveConversation activeConv = new ActiveConversation(conversationID, messageTime, unread, numberUnread,
						messageID, decryptedConvoKey, participants, fromUserID, attachments, folderAttachments, sentAttachments,
						eventAttachments, decryptedMessage, important, muted, isSecret, isTopSecret, isChannel);
				
				// A custom name is set only when "name" is non-empty; otherwise the model keeps
				// its default.
				if (!MiscUtils.isEmpty(conversation.optString("name")))
					activeConv.setCustomName(conversation.optString("name"));
				
				response.addConversation(activeConv);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Null tells the caller that the top-level structure could not be read.
			response = null;
		}
		
		return response;
	}

}
