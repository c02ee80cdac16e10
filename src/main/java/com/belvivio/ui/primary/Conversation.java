/*
 * Chat screen for one conversation or channel. Each onResume rebuilds the layout and requests the
 * history through GetHistory, by conversation ID or, when none is known, by participant IDs.
 * historyFetched either creates and wraps a key for a new conversation and fetches again, or
 * builds the ConclaveConversation, announces it to the server with CurrentConversation, observes
 * incoming messages, enables input and sends what the starter handed over. An outgoing message is
 * shown at once under a delivery confirmation ID, and the server's echo with that ID marks it
 * sent. onPause clears the static public ID and key, tells the server the conversation was left,
 * and saves unsent text.
 */
package com.belvivio.ui.primary;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.belvivio.Cache;
import com.belvivio.api.conv.ComposingStatus;
import com.belvivio.api.conv.ConversationUpdate;
import com.belvivio.api.conv.CurrentConversation;
import com.belvivio.api.message.GetHistory;
import com.belvivio.api.message.MessageUpdate;
import com.belvivio.api.message.UpdateKeys;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.LogManager;
import com.belvivio.messaging.IncomingMessageManager;
import com.belvivio.messaging.IncomingMessageObject;
import com.belvivio.messaging.OutgoingMessageManager;
import com.belvivio.models.ConclaveChatMessage;
import com.belvivio.models.ConclaveConversation;
import com.belvivio.models.ConclaveUser;
import com.belvivio.models.GetHistoryResponse;
import com.belvivio.ui.layout_management.EmptyViewHolder;
import com.belvivio.ui.layout_management.HeaderViewHolder;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.utilities.BaseConclaveActivity;
import com.belvivio.utilities.ConclaveFile;
import com.belvivio.utilities.Constants;
import com.belvivio.utilities.MiscUtils;
import com.belvivio.utilities.TimestampManager;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.sygnul.sygnul.R;
import com.torvanix.library.CCC;
import com.torvanix.library.NativeJingleClient;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class Conversation extends BaseConclaveActivity implements Observer {

	/**
	 * Request code used to start Collections. Its answer is ATTACH_RESULT with a chosen file, or
	 * 111 when it asks for the vault picker.
	 */
	public static final int ATTACH_REQUEST = 100;
	public static final int ATTACH_RESULT = 101;

	//The conversation (or channel) on screen, read by the XMPP client, notifications and file sharing ("" when none)
	private static String publicConversationID = "";
	//The decrypted key of the channel on screen (empty when the open conversation is not a channel)
	private static byte[] publicChannelKey = new byte[0];

	private LinearLayoutManager mLayoutManager;
	private RecyclerView mRecyclerView;
	private ChatAdapter adapter;
	private EditText editTextView;
	private ImageView sendButton;
	private ImageView attachMedia;
	private ImageView powerBar;
	private Toolbar toolbar;
	private ConclaveConversation conclaveConversation;

	/**
	 * Starts from the extras and is replaced by the server's ID after each fetch. Empty means the
	 * history is looked up by userIDs.
	 */
	private String conversationID = "";
	private String conversationTitle = "";
	private ArrayList<String> userIDs;
	/**
	 * When true, Back opens RecentConversations instead of returning to the previous screen.
	 */
	private boolean activityStackCleared = false;
	/**
	 * Comes from the extras and is then ORed with the server's channel flag in historyFetched.
	 */
	private boolean isChannel = false;
	private int channelSize = 0;

	// What the starter asked to send once the conversation is open
	private String sendLink;
	private Uri sendUri;
	private String sendEvent;
	private String forwardAttachmentID;
	private String forwardFolderID;
	private String forwardMessage;
	private String fromUserID;

	private boolean secretMode = false;
	private boolean composing = false;
	/**
	 * Starts true and is set by onResume and onPause. historyFetched stops before touching the
	 * screen when a reply arrives while paused.
	 */
	private boolean paused = true;

	/**
	 * Delivery confirmation IDs of messages sent from this screen whose server echo has not
	 * arrived yet; addIncomingChat removes each ID when its echo comes.
	 */
	private List<String> pendingMessageIDs = new ArrayList<>();

	/**
	 * The text watcher checks this limit and the send button checks it again.
	 */
	public final int maxChatCharacters = 10000;

	public static String getPublicConversationID() {
		return publicConversationID;
	}

	public static byte[] getPublicChannelKey() {
		return publicChannelKey;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		super.onCreate(savedInstanceState);
		NativeJingleClient.handleLogin();
		// onCreate only reads the extras. The layout and the fetch happen in onResume.
		checkIntentExtras();
	}

	@Override
	public void update(Observable observable, final Object data) {
		// Typing notices are ignored. Other messages are posted to the main thread, because
		// Observable calls update on whichever thread notified it.
		if (data instanceof IncomingMessageObject && !((IncomingMessageObject) data).isTyping()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// Skips messages that arrive before the adapter or the conversation exists.
					if (adapter != null && conclaveConversation != null) {
						adapter.addIncomingChat(incomingChatMessage((IncomingMessageObject) data));
					}
				}
			});
		}
	}

	private void checkIntentExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			conversationID = extras.getString("conversation_id", "");
			conversationTitle = extras.getString("conversationTitle", "");
			activityStackCleared = extras.getBoolean("activityStackCleared", false);
			userIDs = extras.getStringArrayList("user_id_array");
			isChannel = extras.getBoolean("isChannel", false);
			channelSize = extras.getInt("channelSize", 0);
			sendLink = extras.getString("sendLink");
			sendUri = extras.getParcelable("sendUri");
			sendEvent = extras.getString("sendEvent");
			forwardAttachmentID = extras.getString("forwardAttachmentID");
			forwardFolderID = extras.getString("forwardFolderID");
			forwardMessage = extras.getString("forwardMessage");
			fromUserID = extras.getString("fromUserID");
		} else {
			finish();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	public void onBackPressed() {
		// The observers are dropped before leaving, so this screen stops receiving messages.
		IncomingMessageManager.getObservableIncomingMessage().deleteObservers();
		if (activityStackCleared) {
			startActivity(new Intent(this, RecentConversations.class));
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.conversation_menu, menu);
		// Each menu title is wrapped in a white foreground span.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			SpannableString spanString = new SpannableString(item.getTitle().toString());
			spanString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanString.length(), 0);
			item.setTitle(spanString);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.conversation_details && conclaveConversation != null) {
			Intent detailsIntent = new Intent(this, ConversationInfo.class);
			detailsIntent.putExtra("sygnul_conversation", conclaveConversation);
			detailsIntent.putExtra("conversationTitle", conversationTitle);
			// Tells ConversationInfo whether the session user owns the channel.
			detailsIntent.putExtra("convChannelOwner", conclaveConversation.getChannelOwnerID().equals(SessionManager.getUserIDBasedOnSession()));
			startActivity(detailsIntent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before resumeSetup starts the fetch, so the reply is not treated as one that arrived
		// while paused.
		paused = false;
		resumeSetup();
		if (!MiscUtils.isEmpty(conversationID)) {
			// The draft saved by onPause goes into the new EditText that resumeSetup just built.
			// Setting it fires the text watcher, which can report composing.
			String unsentMessage = Cache.getMessageInProgress(this, conversationID);
			if (unsentMessage != null) {
				editTextView.setText(unsentMessage);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		// Cleared first, so that other code no longer treats this conversation as the one on
		// screen.
		publicConversationID = "";
		publicChannelKey = new byte[0];
		if (!MiscUtils.isEmpty(conversationID)) {
			// The DELETE pairs with the POST sent in historyFetched.
			new CurrentConversation("DELETE", conversationID, isChannel) {
				@Override
				public void success() {
				}

				@Override
				public void error(String error) {
					LogManager.printError("Conversation", "Unable to leave the conversation: " + error);
				}
			};
			// Text that is empty is not saved; any stored draft is removed instead.
			if (!MiscUtils.isEmpty(editTextView.getText().toString())) {
				Cache.setMessageInProgress(this, conversationID, editTextView.getText().toString());
			} else {
				Cache.removeMessageInProgress(this, conversationID);
			}
			setComposing(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data carries contentID, a Base64 blobKey and fileName, and the file is shared with the
		// conversation's participants.
		if (requestCode == ATTACH_REQUEST && resultCode == ATTACH_RESULT && data != null && conclaveConversation != null) {
			ConclaveFile.shareFile(data.getStringExtra("contentID"), Base64.decode(data.getStringExtra("blobKey"), Base64.NO_WRAP),
					conversationID, conclaveConversation.getParticipants());
			MiscUtils.genericShortToast("Sending " + data.getStringExtra("fileName"));
		} else if (requestCode == ATTACH_REQUEST && resultCode == 111) {
			// the conversation's files ask for another file: picked from the vault
			Intent pickIntent = new Intent(this, Collections.class);
			// browsing_flag opens Collections as a picker, and its answer comes back here under
			// the same request code.
			pickIntent.putExtra("browsing_flag", true);
			startActivityForResult(pickIntent, ATTACH_REQUEST);
		}
	}

	private void resumeSetup() {
		// setContentView runs on every resume, so every view and the adapter are new each time,
		// and the history is fetched again.
		setContentView(R.layout.view_conversation);
		setupToolbar();
		setupRecyclerView();
		setupTextBox();
		uploadAttachmentSetup();
		fetchConversation();
	}

	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setToolbarColor(toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(conversationTitle);
		if (isChannel) {
			getSupportActionBar().setSubtitle(channelSize + " subscribers");
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(com.wang.avi.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
	}

	private void setupRecyclerView() {
		mRecyclerView = (RecyclerView) findViewById(R.id.list);
		// Reverse layout with stack from end puts adapter position 0 at the bottom. The newest
		// message sits next to the text box and the header, at the last position, sits at the top.
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mLayoutManager.setReverseLayout(true);
		mLayoutManager.setStackFromEnd(true);
		mRecyclerView.setLayoutManager(mLayoutManager);
		adapter = new ChatAdapter();
		mRecyclerView.setAdapter(adapter);
	}

	/**
	 * Sets up the text box: the send button takes what is typed (nothing when empty), and the server hears when typing starts and stops.
	 */
	private void setupTextBox() {
		sendButton = (ImageView) findViewById(R.id.send_chat);
		// The input stays disabled until historyFetched enables it.
		sendButton.setEnabled(false);
		sendButton.setImageDrawable(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_send).colorRes(R.color.generic_text_system_plain).sizeDp(20));
		editTextView = (EditText) findViewById(R.id.enter_message);
		editTextView.setEnabled(false);
		editTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Above the limit the button is disabled. Otherwise it is enabled only for text
				// that is not all whitespace.
				if (s.length() > maxChatCharacters) {
					sendButton.setEnabled(false);
					MiscUtils.simpleAlertWithTitle(Conversation.this, "Maximum message size", "You have exceeded the maximum message size of " + maxChatCharacters + " characters. You will need to send the rest in another message.");
				} else {
					sendButton.setEnabled(s.toString().trim().length() > 0);
				}
				// The icon is accent-coloured while the button is enabled and plain while it is
				// disabled.
				sendButton.setImageDrawable(new IconicsDrawable(Conversation.this, GoogleMaterial.Icon.gmd_send).colorRes(sendButton.isEnabled() ? getAccentColor() : R.color.generic_text_system_plain).sizeDp(20));
				// Any non-empty text, even whitespace, counts as composing; setComposing contacts
				// the server only when the state changes.
				setComposing(s.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String chatText = editTextView.getText().toString();
				// Checked again because the button's state comes from the last text change.
				if (!MiscUtils.isEmpty(chatText.trim()) && chatText.length() <= maxChatCharacters) {
					sendChat(chatText);
					editTextView.setText("");
				}
			}
		});
		LinearLayout messageBox = (LinearLayout) findViewById(R.id.message_entry);
		if (darkTheme || darkestTheme) {
			messageBox.setBackgroundColor(Color.TRANSPARENT);
			editTextView.setHintTextColor(getResources().getColor(R.color.generic_text_system_plain));
			editTextView.setTextColor(Color.WHITE);
		}
	}

	private void setComposing(boolean isComposing) {
		// Sends only when the state changes, a conversation ID is known and the conversation is
		// not a channel. composing is updated before the request, whatever its outcome.
		if (isComposing != composing && !MiscUtils.isEmpty(conversationID) && !isChannel) {
			composing = isComposing;
			new ComposingStatus(conversationID, isComposing) {
				@Override
				public void success() {
				}

				@Override
				public void error(String error) {
					LogManager.printError("Conversation", "Unable to send the typing status: " + error);
				}
			};
		}
	}

	/**
	 * Sets up the attachment button (files from the vault) and the power bar (secret mode)
	 */
	private void uploadAttachmentSetup() {
		attachMedia = (ImageView) findViewById(R.id.attach_media);
		attachMedia.setEnabled(false);
		attachMedia.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_paperclip).colorRes(getAccentColor()).sizeDp(20));
		attachMedia.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent attachIntent = new Intent(Conversation.this, Collections.class);
				attachIntent.putExtra("conversationContentID", conversationID);
				attachIntent.putExtra("conversationTitle", conversationTitle);
				startActivityForResult(attachIntent, ATTACH_REQUEST);
			}
		});

		powerBar = (ImageView) findViewById(R.id.yolo_powerbar);
		// Disabled until historyFetched, which enables it only for conversations that are not
		// channels.
		powerBar.setEnabled(false);
		showSecretMode();
		powerBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mode changes locally only after the server accepts. The request asks for the
				// opposite of the current state.
				new ConversationUpdate(conversationID) {
					@Override
					public void success() {
						secretMode = !secretMode;
						MiscUtils.genericShortToast(secretMode ? "Secret mode on" : "Secret mode off");
						showSecretMode();
					}

					@Override
					public void error(String errorMessage) {
						MiscUtils.genericLongToast("Unable to change secret mode. " + errorMessage);
					}
				}.setSecretMode(!secretMode);
			}
		});
	}

	/**
	 * The text box's hint and the power bar's colour tell whether secret mode is on
	 */
	private void showSecretMode() {
		editTextView.setHint(secretMode ? "Secret message" : "Encrypted message");
		powerBar.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_incognito).colorRes(secretMode ? R.color.conclave_purple : getAccentColor()).sizeDp(20));
	}

	private void fetchConversation() {
		// Without an ID the history is requested by participant set; a null userIDs is passed as
		// null.
		if (MiscUtils.isEmpty(conversationID)) {
			new GetHistory(userIDs == null ? null : new HashSet<>(userIDs)) {
				@Override
				public void success(GetHistoryResponse response) {
					historyFetched(response);
				}

				@Override
				public void error(CurlHTTPResponseObject response) {
					historyFailed(response.getHttpResponseCode());
				}
			};
		} else {
			new GetHistory(conversationID) {
				@Override
				public void success(GetHistoryResponse response) {
					historyFetched(response);
				}

				@Override
				public void error(CurlHTTPResponseObject response) {
					historyFailed(response.getHttpResponseCode());
				}
			};
		}
	}

	private void historyFailed(int httpError) {
		// A code of 0, meaning no HTTP answer, is shown as 500. That is above 299, so the empty
		// view offers Retry.
		adapter.setHttpError(httpError == 0 ? 500 : httpError);
		adapter.notifyDataSetChanged();
	}

	private void historyFetched(GetHistoryResponse result) {
		if (result == null) {
			historyFailed(500);
			return;
		}
		// The server's ID replaces the local one, so a conversation opened by participants gets
		// its ID here and later requests use it.
		conversationID = result.getConversationID();
		// A conversation that is not initialized has no key yet. initializeConversation creates
		// one and calls fetchConversation again.
		if (!result.isInitialized()) {
			initializeConversation(result);
			return;
		}
		conclaveConversation = new ConclaveConversation(conversationID, result.getDecryptedConversationKey(), result.getParticipants());
		conclaveConversation.setEncryptedConversationKey(result.getEncryptedConversationKey());
		conclaveConversation.setPagingResource(result.getPagingResource());
		conclaveConversation.setLastSeenTime(result.getLastSeenTime());
		conclaveConversation.setSendReadReceipts(result.getSendReadReceipts());
		conclaveConversation.setIsChannel(isChannel || result.getIsChannel());
		conclaveConversation.setChannelOwnerID(result.getChannelOwnerID());
		conclaveConversation.setIsBroadcast(result.isBroadcast());
		conclaveConversation.setSearchable(result.getIsSearchable());
		isChannel = conclaveConversation.getIsChannel();
		// The subscriber count from the extras wins; without it the participant count is used.
		channelSize = getIntent().getIntExtra("channelSize", result.getParticipants().size());
		if (!MiscUtils.isEmpty(result.getCustomName())) {
			conversationTitle = result.getCustomName();
			conclaveConversation.setChannelName(conversationTitle);
		}
		// The top secret viewing state reads the top secret flag, and any other state reads the
		// plain secret flag.
		secretMode = SessionManager.getViewingState().equals(Constants.KEY_TOP_SECRET) ? result.getTopSecretModeEnabled() : result.getSecretModeEnabled();
		// A reply that arrives while paused updates only the model. Nothing is registered or
		// announced, and the next onResume fetches again.
		if (paused) {
			return;
		}
		publicConversationID = conversationID;
		// Only a channel publishes its key; otherwise the key is empty.
		publicChannelKey = isChannel ? result.getDecryptedConversationKey() : new byte[0];
		new CurrentConversation("POST", conversationID, isChannel) {
			@Override
			public void success() {
			}

			@Override
			public void error(String error) {
				LogManager.printError("Conversation", "Unable to open the conversation: " + error);
			}
		};
		// The observer is registered under this conversation's ID.
		IncomingMessageManager.getObservableIncomingMessage().addCustomObserver(conversationID, this);
		setupToolbar();
		showSecretMode();
		editTextView.setEnabled(true);
		attachMedia.setEnabled(true);
		powerBar.setEnabled(!isChannel);
		adapter.addChatMessages(result.getChatMessages().values());
		// Position 0 holds the newest message, at the bottom of the screen.
		mRecyclerView.scrollToPosition(0);
		// Runs after every successful fetch. sendRequestedContent nulls what it has sent, so a
		// later resume does not send it again.
		sendRequestedContent();
	}

	/**
	 * A new conversation: its key is made here and wrapped for each participant, then the history is fetched again.
	 */
	private void initializeConversation(GetHistoryResponse result) {
		Map<String, byte[]> keys = new HashMap<>();
		try {
			byte[] conversationKey = CCC.ccc_generate_blobkey();
			for (ConclaveUser participant : result.getParticipants().values()) {
				// Keyed by user ID. Each participant the server listed gets the key encrypted
				// under their public media certificate.
				keys.put(participant.getUserID(), CCC.ccc_encrypt_blobkey(conversationKey, participant.getPublicMediaCert(), new byte[0]));
			}
		} catch (IOException e) {
			e.printStackTrace();
			historyFailed(500);
			return;
		}
		// Uses the conversationID that historyFetched took from this response.
		new UpdateKeys(conversationID, keys) {
			@Override
			public void success() {
				fetchConversation();
			}

			@Override
			public void error(String errorMessage) {
				MiscUtils.simpleAlertWithTitle(Conversation.this, "Error", "Unable to start the conversation: " + errorMessage);
				historyFailed(500);
			}
		};
	}

	/**
	 * Sends what the starter handed over (a link, an event, a file to upload, or a forwarded message, file or folder), once.
	 */
	private void sendRequestedContent() {
		// Each request is independent, so a start can send a link, an event, an upload and
		// forwarded items together.
		if (!MiscUtils.isEmpty(sendLink)) {
			sendChat(sendLink);
		}
		if (!MiscUtils.isEmpty(sendEvent)) {
			OutgoingMessageManager.handleSendJingleEvent(conversationID, sendEvent, MiscUtils.randomUUIDString());
		}
		if (sendUri != null) {
			Intent uploadIntent = new Intent(this, Collections.class);
			uploadIntent.putExtra("uploadUri", sendUri);
			// The upload itself happens in Collections, and its result comes back through
			// onActivityResult under ATTACH_REQUEST.
			uploadIntent.putExtra("uploadMime", ConclaveFile.getMimeType(this, sendUri));
			uploadIntent.putExtra("uploadName", ConclaveFile.getActualFilename(this, sendUri));
			uploadIntent.putExtra("conversationContentID", conversationID);
			uploadIntent.putExtra("conversationTitle", conversationTitle);
			startActivityForResult(uploadIntent, ATTACH_REQUEST);
		}
		if (!MiscUtils.isEmpty(forwardMessage)) {
			// outgoingChatMessage also records its delivery confirmation ID as pending.
			ConclaveChatMessage forwarded = outgoingChatMessage(forwardMessage);
			forwarded.setIsForwarded(true);
			forwarded.setForwardUserID(fromUserID);
			adapter.addOutgoingChat(forwarded);
			OutgoingMessageManager.handleSendJingleMessage(forwarded, conclaveConversation.getDecryptedConversationKey(), fromUserID);
		}
		if (!MiscUtils.isEmpty(forwardAttachmentID)) {
			OutgoingMessageManager.handleSendJingleFile(conversationID, forwardAttachmentID, MiscUtils.randomUUIDString(), fromUserID);
		}
		if (!MiscUtils.isEmpty(forwardFolderID)) {
			OutgoingMessageManager.handleSendJingleFolder(conversationID, forwardFolderID, MiscUtils.randomUUIDString(), fromUserID);
		}
		// Chained assignment clears all five string requests.
		sendLink = sendEvent = forwardMessage = forwardAttachmentID = forwardFolderID = null;
		sendUri = null;
	}

	private ConclaveChatMessage outgoingChatMessage(String chatText) {
		ConclaveChatMessage newChatMsg = new ConclaveChatMessage(SessionManager.getCurrentUser(), conversationID);
		// A random UUID that the server's echo carries back; addIncomingChat matches on it.
		String deliveryConfirmationID = MiscUtils.randomUUIDString();
		newChatMsg.setDeliveryConfirmationID(deliveryConfirmationID);
		newChatMsg.setDecryptedMessageBody(chatText);
		newChatMsg.setIsOutgoing(true);
		newChatMsg.setIsSending(true);
		// Microseconds: milliseconds times 1000.
		newChatMsg.setMessageTimestamp(System.currentTimeMillis() * 1000);
		pendingMessageIDs.add(deliveryConfirmationID);
		return newChatMsg;
	}

	/**
	 * Sends a chat message: a secret (or, in the top secret viewing state, top secret) one while secret mode is on.
	 */
	private void sendChat(String chatText) {
		ConclaveChatMessage newChatMsg = outgoingChatMessage(chatText);
		adapter.addOutgoingChat(newChatMsg);
		byte[] conversationKey = conclaveConversation.getDecryptedConversationKey();
		// Secret and top secret are exclusive. In the top secret viewing state the message is
		// marked top secret only, and otherwise secret only.
		if (secretMode) {
			boolean topSecret = SessionManager.getViewingState().equals(Constants.KEY_TOP_SECRET);
			newChatMsg.setIsSecret(!topSecret);
			newChatMsg.setIsTopSecret(topSecret);
			OutgoingMessageManager.handleSendSecretMessage(newChatMsg, conversationKey, !topSecret, topSecret);
		} else {
			OutgoingMessageManager.handleSendJingleMessage(newChatMsg, conversationKey);
		}
		setComposing(false);
	}

	/**
	 * What the XMPP client brought, as a chat message of this conversation.
	 */
	private ConclaveChatMessage incomingChatMessage(IncomingMessageObject incoming) {
		// A sender who is not a participant gets a placeholder user built from the nickname.
		ConclaveUser fromUser = conclaveConversation.getParticipants().get(incoming.getFromUserID());
		if (fromUser == null) {
			fromUser = new ConclaveUser(incoming.getNickname(), incoming.getFromUserID(), incoming.getNickname(), "");
		}
		ConclaveChatMessage chat = new ConclaveChatMessage(fromUser, conversationID);
		chat.setMessageID(incoming.getMessageID());
		chat.setDeliveryConfirmationID(incoming.getDeliveryConfirm());
		chat.setMessageTimestamp(incoming.getTimestamp());
		chat.setAttachments(incoming.getAttachments());
		chat.setSentAttachments(incoming.getSentAttachments());
		chat.setEventAttachments(incoming.getEventAttachments());
		chat.setReadReceiptRequired(incoming.getForceReadReceipt());
		chat.setIsSecret(incoming.getIsSecret());
		chat.setIsTopSecret(incoming.getIsTopSecret());
		// A message from the session user, such as the echo of one sent here, is shown as
		// outgoing.
		chat.setIsOutgoing(incoming.getFromUserID().equals(SessionManager.getUserIDBasedOnSession()));
		if (!MiscUtils.isEmpty(incoming.getForwardFromUserID())) {
			// The user ID is the part before '@'. Example: "u1@host" gives "u1".
			String forwardUserID = incoming.getForwardFromUserID().split("@")[0];
			ConclaveUser forwardUser = conclaveConversation.getParticipants().get(forwardUserID);
			chat.setIsForwarded(true);
			chat.setForwardUserID(forwardUserID);
			chat.setForwardUserName(forwardUser != null ? forwardUser.getFullName() : incoming.getForwardFromUserNickname());
		}
		// A message with no encrypted body keeps no decrypted text.
		if (incoming.getEncryptedMessage().length > 0) {
			try {
				chat.setDecryptedMessageBody(new String(CCC.ccc_decrypt_message(conclaveConversation.getDecryptedConversationKey(), incoming.getEncryptedMessage())));
			} catch (IOException e) {
				// A decryption failure shows a placeholder instead of the body.
				chat.setDecryptedMessageBody("*** Decryption Error ***");
			}
		}
		return chat;
	}

	/**
	 * Holds the view for a single chat item.
	 */
	private class MessageViewHolder extends RecyclerView.ViewHolder {

		/**
		 * Item IDs passed to the bottom sheet and matched again in its listener.
		 */
		private final int MENU_COPY = 1;
		private final int MENU_COPY_LINK = 2;
		private final int MENU_FORWARD = 3;
		private final int MENU_UNSEND = 4;
		private TextView message;
		private TextView senderName;
		private TextView messageTime;
		private ImageView attachmentPreview;
		private ProgressBar progressBar;
		private ImageView messageIcon;
		private AVLoadingIndicatorView sendingIndicator;
		private ConclaveChatMessage conclaveChatMessage;

		public MessageViewHolder(View itemView) {
			super(itemView);
			message = (TextView) itemView.findViewById(R.id.message);
			messageTime = (TextView) itemView.findViewById(R.id.message_time);
			sendingIndicator = (AVLoadingIndicatorView) itemView.findViewById(R.id.sending_indicator);
			senderName = (TextView) itemView.findViewById(R.id.sender_firstname);
			attachmentPreview = (ImageView) itemView.findViewById(R.id.attachment_preview);
			progressBar = (ProgressBar) itemView.findViewById(R.id.attachment_progress);
			messageIcon = (ImageView) itemView.findViewById(R.id.read_receipt);
			progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(getAccentColor()), PorterDuff.Mode.MULTIPLY);
			progressBar.setVisibility(View.GONE);
			attachmentPreview.setVisibility(View.GONE);
			OnLongClickListener longClick = new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					detailsMenu();
					return true;
				}
			};
			itemView.setOnLongClickListener(longClick);
			message.setOnLongClickListener(longClick);
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap marks an incoming message read only when it asks for a read receipt.
					if (conclaveChatMessage.requiresReadReceipt() && !conclaveChatMessage.isOutgoing()) {
						markAsRead(conclaveChatMessage);
					}
				}
			});
		}

		private void detailsMenu() {
			BottomSheet.Builder builder = new BottomSheet.Builder(Conversation.this);
			builder.title("Message Options");
			// An unsent message gets a sheet with only its title and no options.
			if (!conclaveChatMessage.isUnshared()) {
				builder.sheet(MENU_COPY, new IconicsDrawable(Conversation.this, GoogleMaterial.Icon.gmd_content_copy).colorRes(R.color.icon_tint).paddingDp(2), "Copy");
				// Copy Link is offered only when the text holds exactly one link.
				if (message.getUrls().length == 1) {
					builder.sheet(MENU_COPY_LINK, new IconicsDrawable(Conversation.this, GoogleMaterial.Icon.gmd_link).colorRes(R.color.icon_tint).paddingDp(2), "Copy Link");
				}
				builder.sheet(MENU_FORWARD, new IconicsDrawable(Conversation.this, GoogleMaterial.Icon.gmd_forward).colorRes(R.color.icon_tint).paddingDp(2), "Forward");
				// Unsend needs a server message ID. A pending message gets one only when its echo
				// arrives.
				if (conclaveChatMessage.isOutgoing() && !MiscUtils.isEmpty(conclaveChatMessage.getMessageID())) {
					builder.sheet(MENU_UNSEND, new IconicsDrawable(Conversation.this, CommunityMaterial.Icon.cmd_undo).colorRes(R.color.icon_tint).paddingDp(2), "Unsend");
				}
			}
			builder.listener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case MENU_COPY:
							copy(conclaveChatMessage.getDecryptedMessageBody(), "Copied");
							break;
						case MENU_COPY_LINK:
							copy(message.getUrls()[0].getURL(), "Copied Link");
							break;
						case MENU_FORWARD:
							forward(conclaveChatMessage);
							break;
						case MENU_UNSEND:
							unsend(conclaveChatMessage);
							break;
					}
				}
			});
			builder.show();
		}

		public void setItem(ConclaveChatMessage conclaveChatMessage) {
			this.conclaveChatMessage = conclaveChatMessage;
			this.messageTime.setTypeface(Typeface.DEFAULT);
			this.messageTime.setText(TimestampManager.getRelativeTimeString(Conversation.this, conclaveChatMessage.getMessageTimestamp()));
			// Not every bubble layout has these views, so each one is null-checked.
			if (sendingIndicator != null) {
				sendingIndicator.setVisibility(conclaveChatMessage.isSending() ? View.VISIBLE : View.GONE);
			}
			if (messageIcon != null) {
				// Order of precedence: failed, then sending, then delivered.
				if (conclaveChatMessage.isFailed()) {
					messageIcon.setImageDrawable(new IconicsDrawable(Conversation.this, GoogleMaterial.Icon.gmd_warning).color(readReceiptColor(false)));
					this.messageTime.setTypeface(Typeface.DEFAULT_BOLD);
					this.messageTime.setText("Message failed to send");
				} else if (conclaveChatMessage.isSending()) {
					messageIcon.setImageDrawable(new IconicsDrawable(Conversation.this, CommunityMaterial.Icon.cmd_check).color(readReceiptColor(false)));
				} else {
					// A message counts as read when its timestamp is at or before the
					// conversation's last seen time. Example: with last seen 5000, a message at
					// 4000 gets the read colour.
					boolean read = conclaveChatMessage.getMessageTimestamp() <= conclaveConversation.getLastSeenTime();
					messageIcon.setImageDrawable(new IconicsDrawable(Conversation.this, CommunityMaterial.Icon.cmd_check_all).color(readReceiptColor(read)));
				}
			}
			if (senderName != null) {
				if (conclaveChatMessage.isForwarded()) {
					senderName.setVisibility(View.VISIBLE);
					senderName.setText("Forwarded from " + (MiscUtils.isEmpty(conclaveChatMessage.getForwardUserNickname()) ? "a member" : conclaveChatMessage.getForwardUserNickname()));
				} else if (!conclaveChatMessage.isOutgoing() && conclaveConversation.getParticipants().size() > 2) {
					senderName.setVisibility(View.VISIBLE);
					senderName.setText(ViewUtilities.capitalizeString(conclaveChatMessage.getFromUser().getFirstName()) + " " + ViewUtilities.capitalizeString(conclaveChatMessage.getFromUser().getLastName()));
				} else {
					senderName.setVisibility(View.GONE);
				}
			}
			// Order of precedence: unsent, then event, then attachment, then text.
			if (conclaveChatMessage.isUnshared()) {
				message.setText(Html.fromHtml("<i>Message unsent</i>"));
			} else if (conclaveChatMessage.hasEvent()) {
				message.setText(Html.fromHtml("<i>Event Invitation</i>"));
			} else if (conclaveChatMessage.hasAttachments()) {
				message.setText(Html.fromHtml("<i>Attachment</i>"));
			} else {
				message.setText(conclaveChatMessage.getDecryptedMessageBody());
			}
		}
	}

	private void copy(String text, String done) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("sygnulClipboard", text));
		MiscUtils.genericShortToast(done);
	}

	/**
	 * Forwards the message (its text, file or folder) to the recipients picked in GroupChatList, naming its original sender.
	 */
	private void forward(ConclaveChatMessage chat) {
		Intent forwardIntent = new Intent(this, GroupChatList.class);
		// Only the first attachment, or failing that the first folder, is forwarded; the text is
		// always included.
		if (!chat.getAttachments().isEmpty()) {
			forwardIntent.putExtra("forwardAttachment", chat.getAttachments().iterator().next());
		} else if (!chat.getFolderAttachments().isEmpty()) {
			forwardIntent.putExtra("forwardFolder", chat.getFolderAttachments().iterator().next());
		}
		forwardIntent.putExtra("forwardMessage", chat.getDecryptedMessageBody());
		// The original sender is kept when a message that was already forwarded is forwarded
		// again.
		forwardIntent.putExtra("fromUserID", chat.isForwarded() ? chat.getForwardUserID() : chat.getFromUser().getUserID());
		startActivity(forwardIntent);
	}

	private void unsend(final ConclaveChatMessage chat) {
		new MessageUpdate(conversationID, chat.getMessageID(), isChannel) {
			@Override
			public void success() {
				// Set only after the server accepts; the redraw then shows the message as unsent.
				chat.setUnshared(true);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void error(String errorMessage) {
				MiscUtils.genericLongToast("Unable to unsend the message. " + errorMessage);
			}
		}.unshareMessage();
	}

	private void markAsRead(final ConclaveChatMessage chat) {
		new MessageUpdate(conversationID, chat.getMessageID(), isChannel) {
			@Override
			public void success() {
				chat.setUnread(false);
			}

			@Override
			public void error(String errorMessage) {
				LogManager.printError("Conversation", "Unable to mark the message read: " + errorMessage);
			}
		}.markAsRead();
	}

	/**
	 * Displays inbound and outbound chat items, newest first (the list is laid out from the bottom), with older pages
	 * loaded as the header at the top comes into view.
	 */
	private class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * 0 means no error; any code above 299 makes the empty view show an error.
		 */
		private int httpError = 0;
		/**
		 * Set once a fetch has filled the list, so that an empty list then reads as an empty
		 * history instead of Loading.
		 */
		private boolean success = false;
		/**
		 * Stops a second page request from starting while one is running.
		 */
		private boolean isLoading = false;

		private final int EMPTY_VIEW = 10;
		private final int HEADER = 9;
		private final int OUTGOING_CHAT = 12;
		private final int INCOMING_CHAT = 13;

		private List<ConclaveChatMessage> chatMessages = new ArrayList<>();

		/**
		 * Replaces the chat with the fetched messages, newest first
		 */
		public void addChatMessages(Collection<ConclaveChatMessage> newMessages) {
			// Replaces the list with a copy of the fetched values.
			chatMessages = new ArrayList<>(newMessages);
			sortMessages();
			success = true;
			notifyDataSetChanged();
		}

		private void sortMessages() {
			java.util.Collections.sort(chatMessages, new Comparator<ConclaveChatMessage>() {
				@Override
				public int compare(ConclaveChatMessage lhs, ConclaveChatMessage rhs) {
					// rhs is compared before lhs, giving newest first. Example: timestamps 3, 1, 2
					// sort to 3, 2, 1.
					return Long.compare(rhs.getMessageTimestamp(), lhs.getMessageTimestamp());
				}
			});
		}

		public void addOutgoingChat(ConclaveChatMessage newChatMsg) {
			// Inserted at the front without re-sorting, because it is the newest message.
			chatMessages.add(0, newChatMsg);
			notifyDataSetChanged();
			mRecyclerView.smoothScrollToPosition(0);
		}

		/**
		 * Adds an incoming chat to the bottom of the chat; the server's copy of one sent from here confirms its delivery
		 */
		public void addIncomingChat(ConclaveChatMessage conclaveChatMessage) {
			// remove returns true only for an ID sent from here that is still pending. The echo
			// then updates the shown message with the server's ID and timestamp instead of adding
			// a copy.
			if (pendingMessageIDs.remove(conclaveChatMessage.getDeliveryConfirmationID())) {
				for (int i = 0; i < chatMessages.size(); i++) {
					ConclaveChatMessage pending = chatMessages.get(i);
					if (pending.getDeliveryConfirmationID().equals(conclaveChatMessage.getDeliveryConfirmationID())) {
						pending.setIsSending(false);
						pending.setMessageID(conclaveChatMessage.getMessageID());
						pending.setMessageTimestamp(conclaveChatMessage.getMessageTimestamp());
					}
				}
			} else {
				chatMessages.add(0, conclaveChatMessage);
				// Messages from others are marked read as soon as they arrive, except in channels.
				if (!conclaveChatMessage.isOutgoing() && !isChannel) {
					markAsRead(conclaveChatMessage);
				}
				// Scrolls only when the newest message was already in view, so a user reading
				// older messages stays where they are.
				if (mLayoutManager.findFirstVisibleItemPosition() == 0) {
					mRecyclerView.smoothScrollToPosition(0);
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * The next older page of the history, when there is one
		 */
		private void loadOlderMessages() {
			// An empty paging resource means there is no older page. The error path empties it, so
			// the header stops asking.
			if (isLoading || MiscUtils.isEmpty(conclaveConversation.getPagingResource())) {
				return;
			}
			isLoading = true;
			new GetHistory(conclaveConversation) {
				@Override
				public void success(GetHistoryResponse response) {
					isLoading = false;
					conclaveConversation.setPagingResource(response.getPagingResource());
					// The new page is appended and then re-sorted into the list.
					chatMessages.addAll(response.getChatMessages().values());
					sortMessages();
					notifyDataSetChanged();
				}

				@Override
				public void error(CurlHTTPResponseObject response) {
					isLoading = false;
					conclaveConversation.setPagingResource("");
					notifyDataSetChanged();
				}
			};
		}

		public void setHttpError(int error) {
			httpError = error;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
			if (i == EMPTY_VIEW) {
				return new EmptyViewHolder(inflater.inflate(R.layout.listview_empty, viewGroup, false));
			} else if (i == HEADER) {
				return new HeaderViewHolder(inflater.inflate(R.layout.listview_header, viewGroup, false));
			}
			int layout;
			if (i == OUTGOING_CHAT) {
				if (darkestTheme || darkTheme) {
					layout = R.layout.element_chatbubble_outgoing_dark;
				} else if (neutralTheme) {
					layout = R.layout.element_chattext_outgoing_old;
				} else if (originalTheme) {
					layout = R.layout.element_chatbubble_outgoing_old;
				} else if (invertedTheme) {
					layout = R.layout.element_chatbubble_outgoing_white;
				} else {
					layout = R.layout.element_chatbubble_outgoing;
				}
			} else {
				if (darkestTheme) {
					layout = R.layout.element_chatbubble_incoming_dark;
				} else if (darkTheme) {
					layout = R.layout.element_bluetext_incoming_dark;
				} else if (neutralTheme) {
					layout = R.layout.element_chattext_incoming_old;
				} else if (originalTheme) {
					layout = R.layout.element_chatbubble_incoming_old;
				} else if (invertedTheme) {
					layout = R.layout.element_chatbubble_incoming_accent;
				} else {
					layout = R.layout.element_chatbubble_incoming;
				}
			}
			return new MessageViewHolder(inflater.inflate(layout, viewGroup, false));
		}

		@Override
		public int getItemViewType(int position) {
			// With no messages the single item is the empty view. Otherwise the last position, at
			// the top of the screen, is the header and the rest are messages. Example: 3 messages
			// give 4 items, with positions 0 to 2 as messages and 3 as the header.
			return (chatMessages.size() == 0) ? EMPTY_VIEW : (position == getItemCount() - 1) ? HEADER : (chatMessages.get(position).isOutgoing()) ? OUTGOING_CHAT : INCOMING_CHAT;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
			if (holder instanceof MessageViewHolder) {
				((MessageViewHolder) holder).setItem(chatMessages.get(i));
			} else if (holder instanceof EmptyViewHolder) {
				// Any status above 299 counts as an error; 401 sends the user to Login instead of
				// retrying.
				if (httpError > 299) {
					String title = "Unable to load chat";
					String button = "Retry";
					if (httpError == 401) {
						title = title + ", not logged in";
						button = "Go to Login";
					}
					((EmptyViewHolder) holder).emptyList.setText(title);
					((EmptyViewHolder) holder).retryButton.setVisibility(View.VISIBLE);
					((EmptyViewHolder) holder).retryButton.setText(button);
					((EmptyViewHolder) holder).spinner.setVisibility(View.GONE);
					((EmptyViewHolder) holder).retryButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (httpError == 401) {
								startActivity(new Intent(Conversation.this, Login.class));
							} else {
								// Resetting to 0 brings back the Loading state before the history
								// is fetched again.
								httpError = 0;
								notifyDataSetChanged();
								fetchConversation();
							}
						}
					});
				} else if (success) {
					((EmptyViewHolder) holder).setEmptyIcon(new IconicsDrawable(Conversation.this, CommunityMaterial.Icon.cmd_message_text).colorRes(R.color.icon_tint).sizeDp(75));
					((EmptyViewHolder) holder).emptyList.setText("Your chat history will appear here");
					((EmptyViewHolder) holder).retryButton.setVisibility(View.GONE);
					((EmptyViewHolder) holder).spinner.setVisibility(View.GONE);
				} else {
					((EmptyViewHolder) holder).emptyList.setText("Loading...");
					((EmptyViewHolder) holder).retryButton.setVisibility(View.GONE);
					((EmptyViewHolder) holder).spinner.setVisibility(View.VISIBLE);
				}
			} else if (holder instanceof HeaderViewHolder) {
				// Binding the header starts the request for the next older page, and its spinner
				// shows while that page is loading.
				loadOlderMessages();
				((HeaderViewHolder) holder).spinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
			}
		}

		@Override
		public int getItemCount() {
			// One extra item for the header when there are messages, or a single item for the
			// empty view.
			return chatMessages.size() > 0 ? chatMessages.size() + 1 : 1;
		}
	}
}
