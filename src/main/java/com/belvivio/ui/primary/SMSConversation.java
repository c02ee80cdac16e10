/*
 * Shows one phone SMS/MMS thread, read from the device's SMS and MMS content providers, in a
 * reversed RecyclerView, and sends new texts through SmsManager. onCreate reads the intent extras
 * into the static address and conversationID, registers for notification updates and may offer to
 * add the number as a Conclave contact. onResume then rebuilds the layout and reloads the whole
 * thread into ChatAdapter through fetchSMS and fetchMMS. ChatAdapter keeps messages in a
 * LinkedListMultimap whose iteration order is the display order, newest at index 0, and each
 * outgoing chat stays in pendingMessageIDs until its SMS_SENT broadcast reports success. onPause
 * saves the draft and marks this address's inbox rows read, and getPublicAddress reports the
 * address only while the screen is not paused.
 */
package com.belvivio.ui.primary;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.cocosw.bottomsheet.BottomSheet;
import com.belvivio.Cache;
import com.belvivio.api.user.AddressBook;
import com.belvivio.api.user.Contact;
import com.belvivio.callbacks.GenericCallback;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.UserManager;
import com.belvivio.messaging.IncomingMessageManager;
import com.belvivio.models.ConclaveChatMessage;
import com.belvivio.models.ConclaveConversation;
import com.belvivio.models.ConclaveUser;
import com.belvivio.models.DeviceContact;
import com.belvivio.models.GetHistoryResponse;
import com.belvivio.notifications.NotificationGenerator;
import com.belvivio.ui.dialogs.GenericAlertDialogProvider;
import com.belvivio.ui.layout_management.EmptyViewHolder;
import com.belvivio.ui.layout_management.HeaderViewHolder;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.utilities.BaseConclaveActivity;
import com.belvivio.utilities.BitmapUtils;
import com.belvivio.utilities.ConclaveFile;
import com.belvivio.utilities.MiscUtils;
import com.belvivio.utilities.TimestampManager;
import com.torvanix.library.NativeLibraryManager;
import com.google.common.collect.LinkedListMultimap;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.sygnul.sygnul.R;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observes NotificationGenerator.observableNotificationStatus; update() receives incoming chats
 * and read-receipt JSON from it.
 */
public class SMSConversation extends BaseConclaveActivity implements Observer {

	private LinearLayoutManager mLayoutManager;
	private RecyclerView mRecyclerView;
	private ChatAdapter adapter;
	private EditText editTextView;
	private ImageView sendButton;
	private ImageView attachMedia;
	private ImageView powerBar;
	/**
	 * Built from the loaded history in successfulHistoryFetch; MessageViewHolder.setItem reads its
	 * participant count, so it must exist before any message row binds.
	 */
	private ConclaveConversation conclaveConversation;
	private Toolbar toolbar;
	public static final String KEY_TITLE = "title";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_CONVERSATION_ID = "sms_conversation_id";
	public static final String KEY_ACTIVITY_CLEARED = "activity_cleared";
	/**
	 * Static, so it is shared by every instance; onPause sets it and onResume clears it, and
	 * getPublicAddress returns an empty string while it is set.
	 */
	private static boolean paused = false;

	private String conversationTitle = "";
	/**
	 * Static phone address of the open thread, read by getPublicAddress and used as the send
	 * destination, the dial number and the source of the notification id.
	 */
	private static String address;
	/**
	 * Static thread_id used to query the SMS and MMS providers and as the draft cache key; the
	 * send button is only enabled while it is non-empty.
	 */
	private static String conversationID = "";

	/**
	 * Delivery confirmation IDs of outgoing chats whose SMS_SENT broadcast has not yet reported
	 * success; setItem draws a single check for these.
	 */
	private List<String> pendingMessageIDs = new ArrayList<>();
	/**
	 * Fallback map from a read-receipt message ID to the key under which the adapter stores that
	 * chat.
	 */
	private HashMap<String, String> messageIDConversion = new HashMap<>();

	SharedPreferences sharedPreferences;

	/**
	 * Set from KEY_ACTIVITY_CLEARED; when true, back navigation starts RecentConversations instead
	 * of only finishing.
	 */
	private boolean activityStackCleared = false;

	/**
	 * Checked on every text change; above it the send button is disabled and an alert is shown.
	 */
	public final int maxChatCharacters = 10000;

	/**
	 * While true, onResume skips rebuilding the screen once and then resets the flag.
	 */
	private boolean openAttachment = false;

	/**
	 * Holds the receiver of the latest send; each addOutgoingChat call replaces it, and it is
	 * unregistered by itself after one broadcast or by onBackPressed.
	 */
	BroadcastReceiver sentReceiver;

	/**
	 * Set by updateConversationReadReceipts and reset to zero on back navigation.
	 */
	public long lastSeenTime  = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        
        // Set before super.onCreate so the window resizes for the keyboard; that resize is what
        // the list's layout-change listener reacts to by scrolling to the newest message.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		super.onCreate(savedInstanceState);
		// Undone in onBackPressed, which deletes this observer again.
		NotificationGenerator.observableNotificationStatus.addObserver(this);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Runs first because checkIfOnConclave builds its lookup and dialog from address and
		// conversationTitle. No views are built here; onResume does that through resumeSetup.
		checkIntentExtras();
		checkIfOnConclave();
	}

	@Override
	public void update(Observable s, final Object data) {
		// Observers can be notified from any thread, so the work is posted to the main looper
		// before the adapter is touched.
		if (data != null) {
			Handler refresh = new Handler(Looper.getMainLooper());
			refresh.post(new Runnable() {
				public void run() {
					if (data != null) {
						try {
							// Incoming chats are matched by comparing their conversation ID with
							// this screen's phone address; chats for other conversations are
							// ignored.
							if (data instanceof ConclaveChatMessage) {
								ConclaveChatMessage newMsg = (ConclaveChatMessage) data;
								if (newMsg.getConversationID().equals(address)) {
									adapter.addIncomingChat(newMsg);
								}
							} else if (((JSONObject)data).optString("type").equals("read-message")) {
								String messageID = ((JSONObject) data).getString("message_id");
								long timestamp = ((JSONObject) data).getLong("timestamp");
								updateConversationReadReceipts(messageID, timestamp);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	/**
	 * Finds the read chat by its ID, then through messageIDConversion, and uses its timestamp as
	 * lastSeenTime; when neither lookup finds it, the receipt's own timestamp is used. Every row
	 * is then rebound.
	 */
	private void updateConversationReadReceipts(String messageID, long timestamp) {
		try {
			List<ConclaveChatMessage> readChat = adapter.chatMessages.get(messageID);
			if (readChat == null || readChat.size() == 0) {
				// A missing mapping passes a null key here; the result is checked again below.
				readChat = adapter.chatMessages.get(messageIDConversion.get(messageID));
			}
			if (readChat != null && readChat.size() > 0) {
				// The first chat stored under that key supplies the timestamp, since a multimap
				// key can hold several chats.
				lastSeenTime = readChat.get(0).getMessageTimestamp();
			} else {
				lastSeenTime = timestamp;
			}
			adapter.notifyDataSetChanged();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			// On an index error lastSeenTime falls back to the current time scaled by 1000, the
			// same microsecond scale setItem uses for messages that have no time.
			lastSeenTime = System.currentTimeMillis() * 1000;
			adapter.notifyDataSetChanged();
		}
	}

    /**
     * Offers to add the number as a Conclave contact. The address+"contact" preference, written
     * when the user ticks do-not-show before pressing either button, suppresses the lookup on
     * later visits.
     */
    private void checkIfOnConclave() {
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	if (!prefs.getBoolean(address+"contact", false)) {

			DeviceContact smsContact = new DeviceContact(conversationTitle);
			// The number is normalized through MiscUtils.getE164Number, the same form later passed
			// to addByPhone.
			smsContact.addPhone(MiscUtils.getE164Number(this, address));
			List<DeviceContact> smsList = new ArrayList<>();
			smsList.add(smsContact);

	    	new AddressBook(smsList){
				@Override
				public void success(Map<String, Boolean> successResponse){
					// A non-empty result map is taken as a match for the single contact sent; an
					// empty map shows nothing.
					if (successResponse.size() != 0) {
						final LayoutInflater inflater = getLayoutInflater();
						AlertDialog.Builder builder = GenericAlertDialogProvider.getAlertBuilder(SMSConversation.this);
						View dialog = inflater.inflate(R.layout.dialog_warning_dnsa, null);
						builder.setView(dialog);
						builder.setIcon(R.drawable.ic_launcher_sygnul);
						builder.setTitle("Conclave User Found");
						builder.setMessage("\n"+conversationTitle+" is a Conclave user!\n\nWould you like to add them as a contact now?");
						// Not cancelable, so the dialog closes only through Yes or No, and both of
						// them honour the checkbox.
						builder.setCancelable(false);

						final CheckBox doNotShow = (CheckBox) dialog.findViewById(R.id.do_not_show);

						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (doNotShow.isChecked()) {
									prefs.edit().putBoolean(address+"contact", true).commit();
								}
							}
						});

						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (doNotShow.isChecked()) {
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SMSConversation.this);
									prefs.edit().putBoolean(address+"contact", true).commit();
								}
								// Adds the contact by the same normalized number and reports the
								// outcome in a toast.
								new Contact(){
									@Override
									public void success() {
										MiscUtils.genericLongToast("Contact added. You should resume this conversation with your new contact's Conclave account to use Conclave specific features.");
									}
									@Override
									public void error(String error){
										MiscUtils.genericShortToast("Unable to add contact: "+error);
									}
								}.addByPhone(MiscUtils.getE164Number(SMSConversation.this, address));
							}
						});

						builder.create().show();
					}
				}
				// Lookup errors are ignored, so the screen behaves as if no match was found.
				@Override
				public void error(CurlHTTPResponseObject error){

				}
			};
    	}
    }

    /**
     * Previews a picked file together with its recipient, then hands it to an ACTION_SEND activity
     * along with this screen's address.
     */
    private void confirmFileToSend(Uri selectedUri) {
        ImageView image = new ImageView(this);
        image.setImageBitmap(ConclaveFile.getThumbnail(this, selectedUri, 512));
        image.setPadding(0, 5, 0, 0);

        String fileName = ConclaveFile.getActualFilename(getApplicationContext(), selectedUri);
        // The file name and the title are both HTML-escaped before Html.fromHtml, so any markup in
        // them shows as plain text.
        Spanned message = Html.fromHtml("<b>File: </b>"+ Html.escapeHtml(fileName)+"<br><b>Recipient: </b>"+ Html.escapeHtml(conversationTitle)+"<br>");

        SpannableString title = new SpannableString("Confirm Attachment");
        title.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), 0);

        final Uri uriReference = selectedUri;

        Builder builder = new Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.putExtra("address", address);
                i.putExtra(android.content.Intent.EXTRA_STREAM, uriReference);
                i.setType("image/png");

                startActivity(i);
            }
        })
        .setNegativeButton(R.string.cancel, null);

        // The thumbnail view is added only when the MIME type contains "image"; other files show
        // just the text.
        if(ConclaveFile.getMimeType(getApplicationContext(), selectedUri).contains("image"))
            builder.setView(image);
        builder.create().show();

        // Clears the intent's data URI, so later calls to getIntent().getData() return null.
        getIntent().setData(null);
        
    }

	/**
	 * Routes the toolbar up arrow through onBackPressed so both paths run the same cleanup.
	 */
	public boolean onSupportNavigateUp() {
		onBackPressed();
	    return true;
	}

	@Override
	public void onBackPressed() {
		// Tears down shared state before leaving: observers on both observables, the icon cache
		// and Glide's memory cache.
		lastSeenTime = 0;
		NotificationGenerator.observableNotificationStatus.deleteObserver(this);
		// deleteObservers removes every observer of the incoming-message observable, not only this
		// screen.
		IncomingMessageManager.getObservableIncomingMessage().deleteObservers();
		Cache.destroyIconCache();
		// When the intent flagged a cleared stack, RecentConversations is started before
		// finishing; otherwise the activity simply finishes.
		if (activityStackCleared) {
			Intent returnIntent = new Intent(this, RecentConversations.class);
	    	startActivity(returnIntent);
	    	finish();
		} else {
			finishActivity(0);
			finish();
			super.onBackPressed();
		}
		Glide.get(this).clearMemory();
		// The sent receiver unregisters itself after its first broadcast, so unregistering it here
		// can throw IllegalArgumentException, which is swallowed.
		try {
			unregisterReceiver(sentReceiver);
		} catch (IllegalArgumentException e) {
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.sms_conversation_menu, menu);

	    // Recolours every menu title white by replacing it with a span over its full length.
	    for (int i = 0; i < menu.size(); i++) {
	    	MenuItem item = menu.getItem(i);
	    	SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
	    	spanString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanString.length(), 0);
	    	item.setTitle(spanString);
	    }
	    return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean response = true;
        switch(item.getItemId()) {
            case R.id.conversation_details:
				MiscUtils.nonConclaveFeatureAlert(this);
                break;
			case R.id.phone_action:
				String uri;
				// Falls back to the title as the number to dial when the address is empty.
				if (MiscUtils.isEmpty(address)) {
					uri = "tel:" + conversationTitle ;
				} else {
					uri = "tel:" + address;
				}
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
				break;
			case R.id.invite_action:
				// Invites the number in the same normalized form used for the contact lookup.
				UserManager.inviteViaPhoneNumber(this, MiscUtils.getE164Number(this, address));
				break;
            default:
                response = super.onOptionsItemSelected(item);
                break;
        }
        return response;
    }

	@Override
	protected void onResume() {
		super.onResume();
		// The layout and history are rebuilt on every resume unless openAttachment is set, in
		// which case the rebuild is skipped once and the flag cleared.
		if (!openAttachment) {
			resumeSetup();
		} else {
			openAttachment = false;
		}
		paused = false;

		// Setting the restored text also fires the TextWatcher, which enables the send button when
		// the draft is non-empty.
		if (!MiscUtils.isEmpty(conversationID)) {
			// Get and display drafted message
			String unsentMessage = Cache.getMessageInProgress(this, conversationID);
			if (unsentMessage != null) {
				editTextView.setText(unsentMessage);
			}
		}
		// Position 0 is the newest message because the layout is reversed.
		mRecyclerView.scrollToPosition(0);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Dismisses the notification whose id is the address's hash code.
		notificationManager.cancel(address.hashCode());
	}

    @Override
    protected void onPause() {
		super.onPause();
		// Makes getPublicAddress return an empty string until the next resume.
		paused = true;
		if (editTextView != null) {
			// A non-empty draft is cached under conversationID; an empty box removes any cached
			// draft instead.
			if (!MiscUtils.isEmpty(conversationID) && !MiscUtils.isEmpty(editTextView.getText().toString())) {
				Cache.setMessageInProgress(this, conversationID, editTextView.getText().toString());
			} else if (MiscUtils.isEmpty(editTextView.getText().toString())) {
				Cache.removeMessageInProgress(this, conversationID);
			}
			// Marks every unread inbox row from this exact address string as read, one update per
			// row by _id; rows whose address is written in another format are not matched.
			Uri uri = Uri.parse("content://sms/inbox");
			Cursor cursor = getContentResolver().query(uri, null, null, null,null);
			while (cursor.moveToNext()) {
				if ((cursor.getString(cursor.getColumnIndex("address")).equals(address)) && (cursor.getInt(cursor.getColumnIndex("read")) == 0)) {
					String SmsMessageId = cursor.getString(cursor.getColumnIndex("_id"));
					ContentValues values = new ContentValues();
					values.put("read", true);
					getContentResolver().update(Uri.parse("content://sms/inbox"), values, "_id=?", new String[]{SmsMessageId});
				}
			}
			cursor.close();

		}
	}

	private void resumeSetup() {
		// Order matters: the layout must be set before the setup methods look up views, and
		// fetchConversation runs last because it fills the adapter and enables the views they
		// create.
		setContentView(R.layout.view_conversation);
		setupToolbar();
		setupRecyclerView();
		setupTextBox();
		uploadAttachmentSetup();
		fetchConversation();
	}

	/**
	 * Static, so other components can ask which address is on screen; an empty string means none
	 * is, because the screen is paused.
	 */
	public static String getPublicAddress() {
		if (paused) {
			return "";
		} else {
			return address;
		}
	}

	private void checkIntentExtras() {
		Intent conversation = getIntent();
		Bundle extras =  conversation.getExtras();
		// Without extras the activity finishes, and the static address and conversationID keep
		// whatever an earlier instance set.
		if(extras!=null){
			conversationID = extras.getString(KEY_CONVERSATION_ID);

			conversationTitle =  extras.getString(KEY_TITLE);
			// An empty title falls back to the address, so the toolbar shows the number.
			if (MiscUtils.isEmpty(conversationTitle)) {
				conversationTitle =  extras.getString(KEY_ADDRESS);
			}
			activityStackCleared = extras.getBoolean(KEY_ACTIVITY_CLEARED, false);
			address = extras.getString(KEY_ADDRESS);
		} else {
			finish();
		}
	}

	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setToolbarColor(toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(conversationTitle);
		// The address is shown as a subtitle only when it differs from the title, ignoring case,
		// so a number is not shown twice.
		if (!address.equalsIgnoreCase(conversationTitle)) {
			getSupportActionBar().setSubtitle(address);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(com.wang.avi.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
	}

	private void setupRecyclerView() {
		mRecyclerView = (RecyclerView) findViewById(R.id.list);

		mRecyclerView.setHasFixedSize(true);

		mLayoutManager = new LinearLayoutManager(this);
		// Reverse layout with stack-from-end puts adapter position 0, the newest message, at the
		// bottom and the header row at the top.
		mLayoutManager.setReverseLayout(true);
		mLayoutManager.setStackFromEnd(true);

		mRecyclerView.setLayoutManager(mLayoutManager);
		adapter = new ChatAdapter();
		mRecyclerView.setAdapter(adapter);
		// Listens for the list being resized; only a shrink of its bottom edge triggers the scroll
		// below.
		mRecyclerView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View v,
								int left, int top, int right, int bottom,
								int oldLeft, int oldTop, int oldRight, int oldBottom) {

							// Scroll down to newest message
							if (bottom < oldBottom) {
								mRecyclerView.smoothScrollToPosition(0);
							}
						}
					});
	}

	/**
	 * Sets up the text box UI and adds the user input handling.
	 */
	private void setupTextBox() {
		sendButton = (ImageView) findViewById(R.id.send_chat);
		sendButton.setImageDrawable(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_textsms).colorRes(R.color.generic_text_system_plain).sizeDp(20));
		editTextView = (EditText) findViewById(R.id.enter_message);
		editTextView.setHint("Unencrypted SMS message");
		editTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Three states: over the limit disables send and shows a non-cancelable alert on
				// each change made while over; non-empty text with a known conversationID enables
				// send in the accent colour; anything else disables it.
				if (s.length() > maxChatCharacters) {
					sendButton.setEnabled(false);
					sendButton.setImageDrawable(new IconicsDrawable(SMSConversation.this, GoogleMaterial.Icon.gmd_textsms).colorRes(R.color.generic_text_system_plain).sizeDp(20));
					Builder alert = new Builder(SMSConversation.this, R.style.AlertDialogCustom);
					alert.setTitle("Maximum message size");
					alert.setMessage("You have exceeded the maximum message size of "+maxChatCharacters+" characters. You will need to send the rest in another message.");
					alert.setPositiveButton("OK", null);
					alert.setCancelable(false);
					alert.create().show();
				} else if (s.length() > 0 && !MiscUtils.isEmpty(conversationID)) {
					sendButton.setEnabled(true);
					sendButton.setImageDrawable(new IconicsDrawable(SMSConversation.this, GoogleMaterial.Icon.gmd_textsms).colorRes(getAccentColor()).sizeDp(20));
				} else {
					sendButton.setEnabled(false);
					sendButton.setImageDrawable(new IconicsDrawable(SMSConversation.this, GoogleMaterial.Icon.gmd_textsms).colorRes(R.color.generic_text_system_plain).sizeDp(20));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		editTextView
				.setOnEditorActionListener(new OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean result = false;
						// Sends on editor action id 11, or on any editor action when the
						// enterToSend preference is on; returning true consumes the action even
						// when the text is empty.
						if ((actionId == 11) || sharedPreferences.getBoolean("enterToSend", false)) {

							String chatText = v.getText().toString();
							if (!MiscUtils.isEmpty(chatText)) {
								adapter.addOutgoingChat(chatText);
								v.setText("");
							}
							result = true;
						}
						return result;
					}
				});

		editTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		// Same send path as the editor action: the text goes to addOutgoingChat and the box is
		// cleared, which disables send again through the TextWatcher.
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String chatText = editTextView.getText().toString();
				if (!MiscUtils.isEmpty(chatText)) {
					adapter.addOutgoingChat(chatText);
					editTextView.setText("");
				}
			}
		});
		LinearLayout messageBox = (LinearLayout) findViewById(R.id.message_entry);
		// Dark themes get a transparent entry bar and light text.
		if (darkTheme || darkestTheme) {
			messageBox.setBackgroundColor(Color.TRANSPARENT);
			editTextView.setHintTextColor(getResources().getColor(R.color.generic_text_system_plain));
			editTextView.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Sets up the attachment and power bar buttons
	 */
	private void uploadAttachmentSetup() {

		attachMedia = (ImageView) findViewById(R.id.attach_media);
		// The attachment and power bar buttons start disabled and are enabled by
		// successfulHistoryFetch; their clicks only show the non-Conclave alert.
		attachMedia.setEnabled(false);
		attachMedia.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_paperclip).colorRes(getAccentColor()).sizeDp(20));
		attachMedia.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MiscUtils.nonConclaveFeatureAlert(SMSConversation.this);
			}
		});

		powerBar = (ImageView) findViewById(R.id.yolo_powerbar);
		powerBar.setEnabled(false);
		powerBar.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_dots_vertical).colorRes(getAccentColor()).sizeDp(20));
	}

	/**
	 * Applies a loaded history: builds conclaveConversation from it, refreshes the toolbar, adopts
	 * the history's conversation ID and enables the input views. Always returns true.
	 */
	private boolean successfulHistoryFetch(GetHistoryResponse result) {
		conclaveConversation = new ConclaveConversation(result.getConversationID(), result.getDecryptedConversationKey(), result.getParticipants());
		setupToolbar();
		conversationID = result.getConversationID();
		editTextView.setEnabled(true);
		attachMedia.setEnabled(true);
		powerBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MiscUtils.nonConclaveFeatureAlert(SMSConversation.this);
			}
		});
		powerBar.setEnabled(true);
		attachMedia.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_paperclip).colorRes(getAccentColor()).sizeDp(20));
		// fetchConversation has already added these same messages in sorted order, and
		// addChatMessages skips any message ID already present, so this call adds nothing and the
		// sorted order is kept.
		adapter.addChatMessages(new ArrayList<>(result.getChatMessages().values()));
		adapter.notifyDataSetChanged();
        mRecyclerView.smoothScrollToPosition(0);
		return true;
	}

	/**
	 * Loads the full thread synchronously from the providers: SMS first, then the MMS inbox and
	 * sent box, all into one history.
	 */
	private void fetchConversation() {
		GetHistoryResponse sms = new GetHistoryResponse(conversationID, true);
		fetchSMS(sms);
		fetchMMS(sms, true);
		List<ConclaveChatMessage> sortedMessages = new ArrayList<>(sms.getChatMessages().values());
		// Sorts by timestamp, newest first, so index 0 matches the bottom row of the reversed
		// list; for example, timestamps 5, 9, 7 become 9, 7, 5.
		Collections.sort(sortedMessages, new Comparator<ConclaveChatMessage>(){
			@Override
			public int compare(ConclaveChatMessage objP1, ConclaveChatMessage objP2) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					return Long.compare(objP2.getMessageTimestamp(), objP1.getMessageTimestamp());
				} else {
					return (int) (objP2.getMessageTimestamp() - objP1.getMessageTimestamp());
				}
			}
		});
		adapter.addChatMessages(sortedMessages);
		// Runs right after addChatMessages, in the same call, so conclaveConversation is set
		// before the rows bind on the next layout pass.
		successfulHistoryFetch(sms);
	}

	/**
	 * Reads every SMS row with this thread_id into history, then sets the participants and an
	 * empty conversation key.
	 */
	private void fetchSMS(GetHistoryResponse history) {
		String body;
		HashMap<String, ConclaveUser> participants = new HashMap<>();
		ContentResolver cr = getContentResolver();
		Cursor smsCur = cr.query(Uri.parse("content://sms/"), null, "thread_id=?", new String[]{conversationID}, null);
		if (smsCur.getCount() > 0) {
			while (smsCur.moveToNext()) {
				body = smsCur.getString(smsCur.getColumnIndex("body"));
				String messageType = smsCur.getString(smsCur.getColumnIndex("type"));
				String date = smsCur.getString(smsCur.getColumnIndex("date"));
				String id = smsCur.getString(smsCur.getColumnIndex("_id"));
				ConclaveChatMessage smsMsg;
				if (messageType.equalsIgnoreCase("2")) { //type  2 = Outgoing SMS
					// Outgoing rows are attributed to the session's current user.
					participants.put(SessionManager.getUserIDBasedOnSession(), SessionManager.getCurrentUser());
					smsMsg = new ConclaveChatMessage(SessionManager.getCurrentUser(), conversationID);
					smsMsg.setIsOutgoing(true);
				}
				else {
					// Each incoming row gets a new placeholder user, and participants is keyed by
					// that user's ID.
					ConclaveUser smsUser = new ConclaveUser("smsuser", "demo", "(Contact Name)", "User", true, new byte[0], "", "");
					participants.put(smsUser.getUserID(), smsUser);
					smsMsg = new ConclaveChatMessage(smsUser, conversationID);
					smsMsg.setIsOutgoing(false);
				}
				smsMsg.setDecryptedMessageBody(body);
				// The provider date is in milliseconds, so multiplying by 1000 gives the
				// microsecond scale used elsewhere; for example, 1500 ms becomes 1500000.
				smsMsg.setMessageTimestamp(Long.valueOf(date)*1000);
				smsMsg.setMessageID(id);
				smsMsg.setDeliveryConfirmationID(id); // the history keeps its messages by this id
				history.addChat(smsMsg);
			}
		}
		smsCur.close();
		history.setDecryptedConversationKey(new byte[0]);
		history.setParticipants(participants);
	}

	/**
	 * Reads this thread's MMS rows from the inbox, then recurses once with inbox false to read the
	 * sent box into the same history; the sent-box call does not recurse.
	 */
	private void fetchMMS(GetHistoryResponse history, boolean inbox) {
		ContentResolver contentResolver = this.getContentResolver();
		final String[] projection = new String[] {"_id", "thread_id", "date", "m_type"};
		Uri uri;
		if (inbox)
			uri = Uri.parse("content://mms/inbox");
		else
			uri = Uri.parse("content://mms/sent");
		Cursor cursor =  contentResolver.query(uri, projection, "thread_id=?", new String[]{conversationID}, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {

				String address = MiscUtils.getSenderNumber(this, cursor.getInt(cursor.getColumnIndex("_id")));
				String name = null;
				// MMS dates are in seconds, so scaling by 1000000 gives the same microsecond scale
				// as SMS; for example, 5 s becomes 5000000.
				long timestamp = cursor.getLong(cursor.getColumnIndex("date"))*1000000;

				// The contact name is looked up only for a non-empty sender number; otherwise it
				// stays null.
				if (address.length() > 0) {
					String[] contactData = MiscUtils.getContactByNumber(this, address);
					if (contactData != null)
						name = contactData[0];
				}
				String mId = cursor.getString(0);
				String selectionPart = "mid = ?";
				String imageId = "";
				String body = null;
				Bitmap attachment = null;
				Cursor curPart = getContentResolver().query(Uri.parse("content://mms/part"), null, selectionPart, new String[]{mId}, null);
				// Scans every part of this MMS by its id: a JPEG part sets the image and a
				// plain-text part sets the body, and a later part of the same type overwrites an
				// earlier one. The part's content type is read from column index 3.
				while (curPart.moveToNext()) {
                    if (curPart.getString(3).equals("image/jpeg")){
                    	imageId = curPart.getString(0);
        				attachment = BitmapUtils.getMmsImage(this, imageId);
                    } else if ("text/plain".equals(curPart.getString(3))) {
                    	String data = curPart.getString(curPart.getColumnIndex("_data"));
                    	// Text stored in a file (non-null _data) is read through getMmsText by
                    	// part id; otherwise it is taken inline from the text column.
                    	if (data != null) {
                    		body = MiscUtils.getMmsText(this, curPart.getString(0));
                    	}
                    	else {
                    		body = curPart.getString(curPart.getColumnIndex("text"));
                    	}
                    }
                }
    			ConclaveUser mmsUser;
    			// Inbox messages get a placeholder sender that carries the looked-up name; sent
    			// ones use the current user.
    			if (inbox)
    				mmsUser = new ConclaveUser("smsuser", "demo", name, "", true, new byte[0], "", "");
    			else
    				mmsUser = SessionManager.getCurrentUser();
				ConclaveChatMessage message = new ConclaveChatMessage(mmsUser, conversationID);
				message.setIsOutgoing(!inbox);
				message.setMessageID(mId);
				message.setDecryptedMessageBody(body);
				message.setMessageTimestamp(timestamp);
				// Called even when there is no image, in which case the id is empty and the bitmap
				// null.
				message.addMmsAttachment(imageId, attachment);
				history.addChat(message);
                curPart.close();
			}
			cursor.close();
		}
		if (inbox)
			fetchMMS(history, false);
	}

	/**
	 * Holds the view for a single chat item.
	 */
	private class MessageViewHolder extends RecyclerView.ViewHolder implements OnClickListener {

		/**
		 * Item ids for the bottom-sheet options; the sheet listener switches on them.
		 */
		private final int MENU_COPY = 1;
		private final int MENU_COPY_LINK = 2;
		private final int MENU_DELETE = 5;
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
			if (sendingIndicator != null) {
				sendingIndicator.setVisibility(View.GONE);
			}
			senderName = (TextView) itemView.findViewById(R.id.sender_firstname);
			attachmentPreview = (ImageView) itemView.findViewById(R.id.attachment_preview);
			progressBar = (ProgressBar) itemView.findViewById(R.id.attachment_progress);
			messageIcon = (ImageView) itemView.findViewById(R.id.read_receipt);
			progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(getAccentColor()), PorterDuff.Mode.MULTIPLY);

			itemView.setOnClickListener(this);
	    	// A long press on the row opens the menu only for messages that do not require a read
	    	// receipt.
	    	itemView.setOnLongClickListener(new OnLongClickListener() {
	    		@Override
	    		public boolean onLongClick(View v) {
					if (!conclaveChatMessage.requiresReadReceipt())
						detailsMenu();
	    			return true;
	    		}
			});
	    	final MessageViewHolder holder = this;
	    	// A long press on the text always opens the menu and sets isLongClick, which the touch
	    	// listener uses to swallow the release that follows.
	    	message.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
	    			holder.isLongClick = true;
	    			detailsMenu();
	    			return true;
				}
			});

			message.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = true;
					// After a long press the release is consumed here, so the TextView never
					// receives it; any other event goes to the view's own handler, and ACTION_DOWN
					// resets the flag first.
					if (event.getAction() == MotionEvent.ACTION_UP && isLongClick) {
						isLongClick = false;
					} else {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							isLongClick = false;
						}
						result = v.onTouchEvent(event);
					}
					return result;
				}
			});
		}
		/**
		 * Declared after the constructor, but as a field initializer it is set before the
		 * constructor body runs.
		 */
		private boolean isLongClick = false;

		@Override
		public void onClick(View v) {
			// Opens FileViewer for the first MMS attachment, passing its key under imageBitmap;
			// rows with only text do nothing.
			if (conclaveChatMessage.getMmsAttachments().size() > 0) {
				Intent fileIntent = new Intent(SMSConversation.this, FileViewer.class);
				fileIntent.putExtra("imageBitmap", conclaveChatMessage.getMmsAttachments().keySet().iterator().next());
				startActivity(fileIntent);
			}
		}

		private void detailsMenu() {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SMSConversation.this);

	    	BottomSheet.Builder builder = new BottomSheet.Builder(SMSConversation.this);
	    	builder.title("Message Options");
			builder.sheet(MENU_COPY, new IconicsDrawable(SMSConversation.this, GoogleMaterial.Icon.gmd_content_copy).colorRes(R.color.icon_tint).paddingDp(2), "Copy");
			// Copy Link is offered only when the text holds exactly one URL span, and that span is
			// the one copied.
			if (message.getUrls().length == 1) {
				builder.sheet(MENU_COPY_LINK, new IconicsDrawable(SMSConversation.this, GoogleMaterial.Icon.gmd_link).colorRes(R.color.icon_tint).paddingDp(2), "Copy Link");
			}
			builder.listener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case MENU_COPY:
						// Copy takes the stored message body, not the text displayed in the
						// TextView.
						String msgString = conclaveChatMessage.getDecryptedMessageBody();
						ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("sygnulClipboard", msgString);
						clipboard.setPrimaryClip(clip);
						Toast.makeText(SMSConversation.this, "Copied", Toast.LENGTH_SHORT).show();
						break;
					case MENU_COPY_LINK:
						String linkString = message.getUrls()[0].getURL();
						ClipboardManager linkClipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData linkClip = ClipData.newPlainText("sygnulClipboard", linkString);
						linkClipboard.setPrimaryClip(linkClip);
						Toast.makeText(SMSConversation.this, "Copied Link", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		});
	        builder.show();
		}

		/**
		 * The preview is cleared first because holders are recycled between messages.
		 */
		public void setItem(ConclaveChatMessage conclaveChatMessage) {
			this.conclaveChatMessage = conclaveChatMessage;
			this.attachmentPreview.setImageDrawable(null);
			// A zero timestamp is replaced by the current time in microseconds and written back to
			// the message, so later binds show the same time.
			if (conclaveChatMessage.getMessageTimestamp() != 0) {
				this.messageTime.setText(TimestampManager.getRelativeTimeString(SMSConversation.this, conclaveChatMessage.getMessageTimestamp()));
			} else {
				conclaveChatMessage.setMessageTimestamp(System.currentTimeMillis() * 1000);
				this.messageTime.setText(TimestampManager.getRelativeTimeString(SMSConversation.this, System.currentTimeMillis() * 1000));
			}

			if (messageIcon != null) {
				// Status icon: a failed message shows a warning and replaces the time text; an
				// outgoing message still in pendingMessageIDs shows one check; otherwise, when the
				// layout has a sending indicator, two checks.
				if (conclaveChatMessage.isFailed()) {
					messageIcon.setImageDrawable(new IconicsDrawable(SMSConversation.this, GoogleMaterial.Icon.gmd_warning).color(readReceiptColor(false)));
					this.messageTime.setTypeface(Typeface.DEFAULT_BOLD);
					this.messageTime.setText("Message failed to send");
				} else if (conclaveChatMessage.isOutgoing() && pendingMessageIDs.contains(conclaveChatMessage.getDeliveryConfirmationID())) {
					messageIcon.setImageDrawable(new IconicsDrawable(SMSConversation.this, CommunityMaterial.Icon.cmd_check).color(readReceiptColor(false)));
				} else if (sendingIndicator != null) {
					messageIcon.setImageDrawable(new IconicsDrawable(SMSConversation.this, CommunityMaterial.Icon.cmd_check_all).color(readReceiptColor(false)));
				}
			}

			// Sender names are shown only for incoming messages in a conversation with more than
			// two participants.
			if (!conclaveChatMessage.isOutgoing()) {
				if (conclaveConversation.getParticipants().size() > 2) {
					senderName.setVisibility(View.VISIBLE);
					senderName.setText(ViewUtilities.capitalizeString(conclaveChatMessage.getFromUser().getFirstName())+" "+ViewUtilities.capitalizeString(conclaveChatMessage.getFromUser().getLastName()));
				} else if (senderName != null) {
					senderName.setVisibility(View.GONE);
				}
			}

			message.setText(conclaveChatMessage.getDecryptedMessageBody());

			Set<String> chatAttachments = new HashSet<>();
			// Received attachments take precedence over sent ones; with neither, the progress bar
			// and preview are hidden.
			if (conclaveChatMessage.getAttachments().size() > 0) {
				chatAttachments = conclaveChatMessage.getAttachments();
			} else if (conclaveChatMessage.getSentAttachments().size() > 0) {
				chatAttachments = conclaveChatMessage.getSentAttachments();
            }
			if (chatAttachments.size() <= 0) {
			    progressBar.setVisibility(View.GONE);
			    attachmentPreview.setVisibility(View.GONE);
				attachmentPreview.setImageDrawable(null);
			}
			// The first MMS attachment's bitmap, when non-null, is shown as the preview.
			if (conclaveChatMessage.getMmsAttachments().size() > 0) {
				String id = conclaveChatMessage.getMmsAttachments().keySet().iterator().next();
				Bitmap bitmap = conclaveChatMessage.getMmsAttachments().get(id);
				if (bitmap != null) {
					attachmentPreview.setVisibility(View.VISIBLE);
					attachmentPreview.setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * Displays inbound and outbound chat items.
	 */
	private class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * HTTP status rendered by the empty view; any value above 299 switches it to an error
		 * message with a button.
		 */
		private int httpError = 0;
		/**
		 * Set once messages have been added; the empty view then shows the no-history text instead
		 * of Loading.
		 */
		private boolean success = false;

		/**
		 * View type constants: EMPTY_VIEW is the single row shown when there are no messages, and
		 * HEADER is the last position.
		 */
		private final int EMPTY_VIEW = 10;

		private boolean isLoading = false;
		private final int HEADER = 9;
		// Outgoing chats awaiting confirmation, keyed by delivery confirmation ID.
		private Map<String, ConclaveChatMessage> outgoingUnconfirmedChats = new HashMap<>();
		/**
		 * Messages are keyed by message ID, or by delivery confirmation ID for chats sent from
		 * this screen; iteration order is display order, newest at index 0.
		 */
		private LinkedListMultimap<String, ConclaveChatMessage> chatMessages = LinkedListMultimap.create();
		private final int OUTGOING_CHAT = 12;
		private final int INCOMING_CHAT = 13;

		/**
		 * Chat items
		 */
		private List<ConclaveChatMessage> cachedMessages = new ArrayList<>();

		/**
		 * Constructor
		 */
		public ChatAdapter() {
			success = false;
		}


		/**
		 * Adds list of messages to the existing chat
		 *
		 * @param newMessages
		 *            Messages to add to the chat
		 */
		public void addChatMessages(List<ConclaveChatMessage> newMessages) {
			// A non-empty cachedMessages resets both collections before anything is added.
			if (cachedMessages.size() > 0) {
				chatMessages = LinkedListMultimap.create();
				cachedMessages = new ArrayList<>();
			}
			for (ConclaveChatMessage message : newMessages) {
				// Duplicates by message ID are skipped, so the first copy added keeps its place.
				if (!chatMessages.containsKey(message.getMessageID())) {
					chatMessages.put(message.getMessageID(), message);
				}
			}
			notifyDataSetChanged();
			success = true;
		}

		/**
		 * Handles a new outgoing chat
		 *
		 * @param chatText
		 *            The content of the chat
		 */
		public void addOutgoingChat(String chatText) {
			// Sends one text: adds it at the top as pending, then hands it to SmsManager, with a
			// receiver listening for the sent result.
			final ConclaveChatMessage newChatMsg = new ConclaveChatMessage(SessionManager.getCurrentUser(), conversationID);
			final String deliveryConfirmationID = MiscUtils.randomUUIDString();
			newChatMsg.setDeliveryConfirmationID(deliveryConfirmationID);
			// The ID stays pending until the sent broadcast reports RESULT_OK, so setItem draws a
			// single check until then.
			pendingMessageIDs.add(deliveryConfirmationID);
			newChatMsg.setDecryptedMessageBody(chatText);
			newChatMsg.setIsOutgoing(true);
			// LinkedListMultimap has no prepend, so the map is copied, cleared, given the new
			// entry and refilled; for example, keys [b, a] become [n, b, a].
			LinkedListMultimap<String, ConclaveChatMessage> copiedMap = LinkedListMultimap.create();
			copiedMap.putAll(chatMessages);
			chatMessages.clear();
			chatMessages.put(deliveryConfirmationID, newChatMsg);
			chatMessages.putAll(copiedMap);
			copiedMap.clear();
			// With one message, the list changes from the empty view to a message plus a header,
			// so a full refresh is used instead of a single insert.
			if (chatMessages.size() == 1) {
				notifyDataSetChanged(); // Header needs to update too
			} else {
				notifyItemInserted(0);
			}
			mRecyclerView.smoothScrollToPosition(0);

			final String SENT = "SMS_SENT";
	        final String DELIVERED = "SMS_DELIVERED";

	        // Both PendingIntents use request code 0, a fixed action and no flags, so every send
	        // reuses the same pair.
	        PendingIntent sentPI = PendingIntent.getBroadcast(SMSConversation.this, 0,new Intent(SENT), 0);
	        PendingIntent deliveredPI = PendingIntent.getBroadcast(SMSConversation.this, 0,new Intent(DELIVERED), 0);

	        //---when the SMS has been sent---
	        sentReceiver = new BroadcastReceiver(){
	            @Override
	            public void onReceive(Context arg0, Intent arg1) {
	                switch (getResultCode())
	                {
	                    case Activity.RESULT_OK:
	                    	// Success removes this message's pending ID and rebinds every row,
	                    	// which switches its icon to two checks.
	                    	pendingMessageIDs.remove(deliveryConfirmationID);
	                    	adapter.notifyDataSetChanged();
	                        break;
	                    // Failures only show a toast; the message stays pending.
	                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
	                        Toast.makeText(getBaseContext(), "Message failed to send", Toast.LENGTH_SHORT).show();
	                        break;
	                    case SmsManager.RESULT_ERROR_RADIO_OFF:
	                        Toast.makeText(getBaseContext(), "Radio off", Toast.LENGTH_SHORT).show();
	                        break;
	                    case SmsManager.RESULT_ERROR_NULL_PDU:
	                        Toast.makeText(getBaseContext(), "Null PDU", Toast.LENGTH_SHORT).show();
	                        break;
	                    case SmsManager.RESULT_ERROR_NO_SERVICE:
	                        Toast.makeText(getBaseContext(), "No service", Toast.LENGTH_SHORT).show();
	                        break;
	                }
	                // Unregisters after handling one broadcast, so each receiver reacts to a
	                // single SMS_SENT.
	                SMSConversation.this.unregisterReceiver(this);
	            }
	        };

	        // Each send registers a fresh receiver in sentReceiver, bound to this message's
	        // confirmation ID.
	        registerReceiver(sentReceiver, new IntentFilter(SENT));

	        SmsManager sms = SmsManager.getDefault();
	        // Sends to the static address; the sent PendingIntent raises the SMS_SENT broadcast
	        // that the receiver above listens for.
	        sms.sendTextMessage(address, null, chatText, sentPI, deliveredPI);
		}

		/**
		 * Adds an incoming chat to the top of the list
		 */
		public void addIncomingChat(ConclaveChatMessage conclaveChatMessage) {
			// A chat whose confirmation ID is in outgoingUnconfirmedChats is removed from that map
			// and not shown; any other chat is prepended the same way as outgoing chats, keyed by
			// its message ID.
			if (outgoingUnconfirmedChats.containsKey(conclaveChatMessage.getDeliveryConfirmationID())) {
				outgoingUnconfirmedChats.remove(conclaveChatMessage.getDeliveryConfirmationID());
			} else {
			    LinkedListMultimap<String, ConclaveChatMessage> copiedMap = LinkedListMultimap.create();
				copiedMap.putAll(chatMessages);
				chatMessages.clear();
				chatMessages.put(conclaveChatMessage.getMessageID(), conclaveChatMessage);
				chatMessages.putAll(copiedMap);
				copiedMap.clear();
				if (chatMessages.size() == 1) {
					notifyDataSetChanged(); // Header needs to update too
				} else {
					notifyItemInserted(0);
				}
				scrollIfAppropriate();
			}
		}

		private void scrollIfAppropriate() {
			boolean shouldScroll = false;
			// Scrolls only when the newest row is already the first visible item, so a user
			// reading older messages is not moved.
			if (mLayoutManager.findFirstVisibleItemPosition() == 0) {shouldScroll = true;}
			if (shouldScroll) {mRecyclerView.smoothScrollToPosition(0);}
		}

		public void setHttpError(int error) {
			httpError = error;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			/*
			 * Chooses a layout based on the type of view requested.
			 */
			RecyclerView.ViewHolder holder = null;
			// The empty and header types get their own layouts; chat types pick a bubble layout by
			// the active theme flag.
			if (i == EMPTY_VIEW) {
				View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_empty, viewGroup, false);
				holder = new EmptyViewHolder(itemLayoutView);
			} else if (i == HEADER) {
				View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_header, viewGroup, false);
				holder = new HeaderViewHolder(itemLayoutView);
			} else {
				View itemLayoutView = null;
				switch (i) {
				case OUTGOING_CHAT:
					if (darkestTheme || darkTheme) {
						itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.element_chatbubble_outgoing_dark, viewGroup, false);
					} else if (neutralTheme) {
						itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.element_chattext_outgoing_old, viewGroup, false);
					} else if (originalTheme) {
						itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.element_chatbubble_outgoing_old, viewGroup, false);
					} else if (invertedTheme) {
						itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.element_chatbubble_outgoing_white, viewGroup, false);
					} else {
						itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.element_chatbubble_outgoing, viewGroup, false);
					}
					break;
				case INCOMING_CHAT:
					// For incoming chats, darkestTheme is checked before darkTheme because each
					// has its own layout, while outgoing chats use one dark layout for both.
					if (darkestTheme) {
						itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.element_chatbubble_incoming_dark, viewGroup, false);
					} else if (darkTheme) {
						itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.element_bluetext_incoming_dark, viewGroup, false);
					}  else if (neutralTheme) {
						itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.element_chattext_incoming_old, viewGroup, false);
					} else if (originalTheme) {
						itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.element_chatbubble_incoming_old, viewGroup, false);
					} else if (invertedTheme) {
						itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.element_chatbubble_incoming_accent, viewGroup, false);
					} else {
						itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.element_chatbubble_incoming, viewGroup, false);
					}
					break;
				}
				holder = new MessageViewHolder(itemLayoutView);
			}
			return holder;
		}

		@Override
		public int getItemViewType(int position) {
			List<ConclaveChatMessage> listOfMessages = new ArrayList<>(chatMessages.values());
			// No messages gives EMPTY_VIEW, the last position gives HEADER, and any other row is
			// typed by direction; for example, with 3 messages positions 0 to 2 are chats and 3 is
			// the header.
			return (chatMessages.size() == 0) ? EMPTY_VIEW : (position == getItemCount()-1) ? HEADER : (listOfMessages.get(position).isOutgoing()) ? OUTGOING_CHAT : INCOMING_CHAT;
		}

		/**
		 * Binds data to the ViewHolders, data comes from chatMessages
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
			/*
			 * Sets the data based on the viewHolder type
			 */
			if (holder instanceof MessageViewHolder) {
				// The multimap values are copied into a list on each bind so they can be indexed
				// by position.
				List<ConclaveChatMessage> listOfMessages = new ArrayList<>(chatMessages.values());
			    ConclaveChatMessage message = listOfMessages.get(i);
				((MessageViewHolder) holder).setItem(message);
			} else if (holder instanceof EmptyViewHolder) {
			    // Error state: a 401 turns the button into a link to the login screen, and any
			    // other error offers a retry.
			    if (httpError>299) {
			    	String title = "Unable to load chat";
					String button = "Retry";
					if (httpError == 401) {
						title = title + ", not logged in";
						button = "Go to Login";
					}
				    ((EmptyViewHolder)holder).emptyList.setText(title);
				    ((EmptyViewHolder)holder).retryButton.setVisibility(View.VISIBLE);
				    ((EmptyViewHolder)holder).retryButton.setText(button);
					((EmptyViewHolder)holder).spinner.setVisibility(View.GONE);
					((EmptyViewHolder)holder).retryButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (httpError != 401) {
								// Only when loadLibraries returns true, retry reloads the native
								// libraries and then, on the UI thread, clears the error, shows
								// Loading and fetches the thread again.
								if(NativeLibraryManager.loadLibraries()) {
									new NativeLibraryManager(getApplicationContext(), new GenericCallback() {
										@Override
										public void triggerCallback() {
											runOnUiThread(new Runnable() {
											    @Override
											    public void run() {
											    	httpError = 0;
											    	success = false;
											    	notifyDataSetChanged();
													fetchConversation();
											    }
											});
										}
										@Override
										public void error(String reason) {
											Log.e("ERROR", reason);
										}
									});
								}
							} else {
								Intent reloginIntent = new Intent(SMSConversation.this, Login.class);
								startActivity(reloginIntent);
							}
						}
					});
				} else if (success) {
					((EmptyViewHolder) holder).setEmptyIcon(new IconicsDrawable(SMSConversation.this, CommunityMaterial.Icon.cmd_message_text).colorRes(R.color.icon_tint).sizeDp(75));
					((EmptyViewHolder)holder).emptyList.setText("Your chat history will appear here");
					((EmptyViewHolder)holder).retryButton.setVisibility(View.GONE);
					((EmptyViewHolder)holder).spinner.setVisibility(View.GONE);
			    } else {
			    	((EmptyViewHolder)holder).emptyList.setText("Loading...");
				    ((EmptyViewHolder)holder).retryButton.setVisibility(View.GONE);
					((EmptyViewHolder)holder).spinner.setVisibility(View.VISIBLE);
			    }
			} else if (holder instanceof HeaderViewHolder) {
				// The header spinner follows isLoading.
				if (isLoading) {
					((HeaderViewHolder)holder).spinner.setVisibility(View.VISIBLE);
				} else {
					((HeaderViewHolder)holder).spinner.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public int getItemCount() {
			// Adds one extra row for the header, and an empty list still has one row, the empty
			// view; for example, 3 messages give 4 rows.
			return chatMessages.size()>0 ? chatMessages.size()+1 : 1;
		}
	}
	
}
