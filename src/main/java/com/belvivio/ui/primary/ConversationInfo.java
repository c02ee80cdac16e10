/*
 * Shows the details screen for one conversation taken from the launching intent: a
 * collapsing-toolbar title, a set of option rows and a list of participants. Which rows appear
 * depends on three things: whether the conversation has a channel owner ID, whether the session
 * user is that owner, and whether an organization is active. Each action calls ChannelUpdate,
 * DeleteChannel or ConversationUpdate with success and error callbacks that update the views or
 * start another activity. The channel-management screen is started for a result, and the
 * subscriber list it returns replaces the adapter's list. A shared hasChanged flag, set by
 * membership and privacy edits, makes back navigation relaunch Conversation instead of simply
 * closing this screen.
 */
package com.belvivio.ui.primary;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.belvivio.api.channel.ChannelUpdate;
import com.belvivio.api.channel.DeleteChannel;
import com.belvivio.api.conv.ConversationUpdate;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.models.ConclaveConversation;
import com.belvivio.models.ConclaveUser;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.utilities.BaseConclaveActivity;
import com.belvivio.utilities.CustomAlertBuilder;
import com.belvivio.utilities.MiscUtils;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.sygnul.sygnul.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The listeners and the inner list classes below read and change the fields of this activity
 * directly, above all conclaveConversation, isChannelOwner and hasChanged.
 */
public class ConversationInfo extends BaseConclaveActivity {

    /**
     * Request code used by both addSubscriber and beginTransferringOwnership; onActivityResult
     * acts only when it arrives paired with CONCLAVE_CHANNEL_MGMT_RESULT.
     */
    public static final int CONCLAVE_CHANNEL_MGMT_REQUEST = 110;
    /**
     * Result code the channel-management screen must return for its "channelSubs" list to be
     * applied here.
     */
    public static final int CONCLAVE_CHANNEL_MGMT_RESULT = 111;

    private UserListAdapter userListAdapter;
    private RecyclerView userList;

    private Switch privateChannelSwitch;

    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    private TextView usersLabel;
    private TextView mainViewLabel;

    /**
     * Deserialized from the intent in getSygnulCollectionItemFromExtra; every setup method
     * dereferences it, so it must be non-null before they run.
     */
    private ConclaveConversation conclaveConversation;
    /**
     * Only forwarded as an extra to Conversation and Collections; it is not used for this screen's
     * own title.
     */
    private String conversationTitle;

    private LinearLayout destroyConv;
    private ImageView destroyConvIcon;

    private LinearLayout deleteChannel;
    private ImageView deleteChannelIcon;

    private LinearLayout transferOwner;
    private ImageView transferOwnerIcon;

    private LinearLayout addToChannel;
    private ImageView addToChannelIcon;

    private RelativeLayout isPrivateChannel;

    private LinearLayout contentView;
    private ImageView contentViewIcon;

    /**
     * Becomes true only in onCreateOptionsMenu, when the intent's convChannelOwner extra is true;
     * ContactViewHolder.onClick shows the channel bottom sheet only while it is true.
     */
    private boolean isChannelOwner = false;
    /**
     * Set by addSubscriber, removeSubscriber and a successful privacy change; onBackPressed reads
     * it to decide whether to relaunch Conversation.
     */
    private boolean hasChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_conversation_details);

        // Must come first, because setupContentButtons, setupToolbar and setupRecyclerViews all
        // read conclaveConversation.
        getSygnulCollectionItemFromExtra();
        // finish() only schedules the close, so returning here is what keeps the setup calls from
        // running against a null conversation.
        if (conclaveConversation == null) {
            return;
        }
        setupContentButtons();
        setupToolbar();
        setupRecyclerViews();

        final NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.conv_nested_scroll);
        scrollView.scrollTo(0,0);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // After a change, this starts Conversation with the conversation id, the title and an
        // activityStackCleared flag, instead of popping back to the previous screen.
        if(hasChanged) {
            Intent convIntent = new Intent(this, Conversation.class);
            convIntent.putExtra("conversation_id", conclaveConversation.getConversationID());
            convIntent.putExtra("conversationTitle", conversationTitle);
            convIntent.putExtra("activityStackCleared", true);
            startActivity(convIntent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request or result code are ignored.
        if (requestCode == CONCLAVE_CHANNEL_MGMT_REQUEST && resultCode == CONCLAVE_CHANNEL_MGMT_RESULT) {
            @SuppressWarnings("unchecked")
            final List<ConclaveUser> subs = (List<ConclaveUser>) data.getSerializableExtra("channelSubs");
            userListAdapter.addParticipants(subs);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.channel_info_menu, menu);
        // Loops over every item in the inflated channel menu; in the loop, visibility can only be
        // switched on, so an item stays as the menu resource defines it unless the owner extra is
        // true.
        for(int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            // Has a side effect besides visibility: the first item seen with a true owner extra
            // also sets isChannelOwner, which controls row taps in the member list.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("convChannelOwner")) {
                boolean owner = getIntent().getExtras().getBoolean("convChannelOwner");
                if(owner) {
                    isChannelOwner = true;
                    item.setVisible(true);

                }
            }
            // Rebuilds each title as a span covering its whole length, so a title of 12 characters
            // gets a white span from 0 to 12.
            SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
            spanString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanString.length(), 0);
            item.setTitle(spanString);

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // edit_channel opens the rename dialog; any other item, for example the home arrow, is
        // passed to the superclass, and its result is returned.
        switch (item.getItemId()) {
            case R.id.edit_channel:
                editChannelName();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }


    /**
     * Builds a rename dialog prefilled with the current channel name. Confirm checks the length
     * and sends ChannelUpdate.updateName; only the success callback updates the visible title and
     * label.
     */
    private void editChannelName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Edit Channel Name");
        builder.setMessage("Enter a new name for this channel:");

        final View editNameDialog = getLayoutInflater().inflate(R.layout.dialog_single_entry, null);
        final EditText nameInput = (EditText) editNameDialog.findViewById(R.id.single_entry);
        nameInput.setHint("Channel Name (min. length 4)");

        nameInput.setText(conclaveConversation.getChannelName());

        builder.setView(editNameDialog);

        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Enforces a minimum of four characters: "abc" (3) is rejected with a toast and no
                // request, while "abcd" (4) is sent. The dialog still closes, so the user has to
                // reopen it to try again.
                if (nameInput.getText().toString().length() < 4) {
                    Toast.makeText(ConversationInfo.this, "Channel names must be greater than 4 characters in length." , Toast.LENGTH_LONG).show();
                    return;
                }
                new ChannelUpdate(conclaveConversation.getConversationID()) {
                    @Override
                    public void success() {
                        Toast.makeText(ConversationInfo.this, "Channel name updated", Toast.LENGTH_SHORT).show();
                        // Reads the input again when the callback fires, so the displayed title
                        // matches the text that was sent.
                        collapsingToolbar.setTitle(nameInput.getText().toString());
                        usersLabel.setText("Members of " + nameInput.getText().toString());
                    }

                    @Override
                    public void error(String error) {
                        Toast.makeText(ConversationInfo.this, error, Toast.LENGTH_SHORT).show();
                    }
                }.updateName(nameInput.getText().toString());

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
        }


    /**
     * Looks up and wires every option row. For a conversation with an owner ID, the owner gets
     * delete, transfer, add-subscriber and privacy controls, and any other member gets a single
     * Leave Channel row. Rows for a plain conversation depend on the organization state.
     */
    private void setupContentButtons() {
        usersLabel = (TextView) findViewById(R.id.users_label);
        mainViewLabel = (TextView) findViewById(R.id.main_info_label);

        // Labels change only for channels; otherwise they keep the text from the layout.
        if (conclaveConversation.getIsChannel()) {
            usersLabel.setText("Subscribers of "+conclaveConversation.getChannelName());
            mainViewLabel.setText("Channel Options");
        }

        contentView = (LinearLayout) findViewById(R.id.content_view);

        contentViewIcon = (ImageView) findViewById(R.id.content_view_icon);
        contentViewIcon.setImageDrawable(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_attach_file)
                .colorRes(R.color.conclave_primary)
                .sizeDp(30));

        // Opens Collections for this conversation's id and title.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent collectionsIntent = new Intent(ConversationInfo.this, Collections.class);
                collectionsIntent.putExtra("conversationContentID", conclaveConversation.getConversationID());
                collectionsIntent.putExtra("conversationTitle", conversationTitle);
                startActivity(collectionsIntent);
            }
        });

        // A non-empty channel owner ID marks the conversation as a channel, and for those the
        // attachments row is hidden.
        if (!MiscUtils.isEmpty(conclaveConversation.getChannelOwnerID())) {
            contentView.setVisibility(View.GONE);
        }

        destroyConv = (LinearLayout) findViewById(R.id.destroy_conv);
        destroyConvIcon = (ImageView) findViewById(R.id.destroy_conv_icon);

        destroyConvIcon.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_bomb)
                .colorRes(R.color.conclave_primary)
                .sizeDp(30));

        destroyConv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unsending is allowed only when no organization is active; otherwise the tap
                // shows an explanatory alert instead.
                if (MiscUtils.isEmpty(SessionManager.getActiveOrganizationID()))
                    unshareEverythingWarning();
                else {
                    MiscUtils.simpleAlertWithTitle(ConversationInfo.this, "Uh oh!","This feature is only available for use outside of an organization.");
                }
            }
        });

        // Hides the row while an organization is active or for any conversation with a channel
        // owner, so the click branch above is reached only when both are absent.
        if (!MiscUtils.isEmpty(SessionManager.getActiveOrganizationID()) || !MiscUtils.isEmpty(conclaveConversation.getChannelOwnerID()))
            destroyConv.setVisibility(View.GONE);

        deleteChannel = (LinearLayout) findViewById(R.id.delete_channel);
        deleteChannelIcon = (ImageView) findViewById(R.id.delete_channel_icon);
        // The owner branch; the owner ID is compared with the session user ID ignoring case.
        if (!MiscUtils.isEmpty(conclaveConversation.getChannelOwnerID()) && conclaveConversation.getChannelOwnerID().equalsIgnoreCase(SessionManager.getUserIDBasedOnSession())) {
            deleteChannel.setVisibility(View.VISIBLE);
            deleteChannelIcon.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_delete)
                    .colorRes(R.color.conclave_primary)
                    .sizeDp(30));
            deleteChannel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteChannelWarning();
                }
            });
        } else if (!MiscUtils.isEmpty(conclaveConversation.getChannelOwnerID())){
            TextView tv = (TextView) findViewById(R.id.delete_channel_label);
            tv.setText("Leave Channel");
            deleteChannel.setVisibility(View.VISIBLE);

            deleteChannelIcon.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_logout_variant)
                    .colorRes(R.color.conclave_primary)
                    .sizeDp(30));

            deleteChannel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    leaveChannelWarning();
                }
            });
        }

        transferOwner = (LinearLayout) findViewById(R.id.transfer_owner);
        transferOwnerIcon = (ImageView) findViewById(R.id.transfer_owner_icon);
        // The transfer row is made visible only when the session user ID equals the owner ID
        // exactly.
        if (!MiscUtils.isEmpty(conclaveConversation.getChannelOwnerID()) && conclaveConversation.getChannelOwnerID().equals(SessionManager.getUserIDBasedOnSession())) {
            transferOwner.setVisibility(View.VISIBLE);
            transferOwnerIcon.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_transfer)
                    .colorRes(R.color.conclave_primary)
                    .sizeDp(30));

            transferOwner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    beginTransferringOwnership();
                }
            });
        }

        addToChannel = (LinearLayout) findViewById(R.id.add_to_channel);
        addToChannelIcon = (ImageView) findViewById(R.id.add_to_channel_icon);
        isPrivateChannel = (RelativeLayout) findViewById(R.id.private_channel);
        privateChannelSwitch = (Switch) findViewById(R.id.private_channel_toggle);
        // The owner gets both the add-subscriber row and the privacy toggle; for anyone else both
        // keep the visibility set in the layout.
        if (!MiscUtils.isEmpty(conclaveConversation.getChannelOwnerID()) && conclaveConversation.getChannelOwnerID().equalsIgnoreCase(SessionManager.getUserIDBasedOnSession())) {
            addToChannel.setVisibility(View.VISIBLE);
            addToChannelIcon.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_settings)
                    .colorRes(R.color.conclave_primary)
                    .sizeDp(30));

            addToChannel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addSubscriber();
                }
            });

            isPrivateChannel.setVisibility(View.VISIBLE);
            // Checked means searchable, which the toast below reports as public.
            privateChannelSwitch.setChecked(conclaveConversation.getSearchable());

            // One listener serves both the row and the switch, so a tap on either sends the same
            // request.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Requests the opposite of the stored flag, and only on success updates the
                    // switch first and the flag second. For example, with searchable true it sends
                    // setPublic(false); success unchecks the switch, toasts "private", then stores
                    // false. Swapping the last two steps would invert both the switch and the
                    // toast.
                    new ChannelUpdate(conclaveConversation.getConversationID()) {
                        @Override
                        public void success() {
                            privateChannelSwitch.setChecked(!conclaveConversation.getSearchable());
                            MiscUtils.genericLongToast("Channel is now "+(privateChannelSwitch.isChecked() ? "public" : "private"));
                            conclaveConversation.setSearchable(!conclaveConversation.getSearchable());
                            hasChanged = true;
                        }

                        @Override
                        public void error(String error) {
                            MiscUtils.genericLongToast("Unable to modify channel: "+error);
                        }
                    }.setPublic(!conclaveConversation.getSearchable());
                }
            };

            isPrivateChannel.setOnClickListener(onClickListener);
            privateChannelSwitch.setOnClickListener(onClickListener);
        }
    }


    /**
     * Sets hasChanged before the management screen even returns. It passes the current users keyed
     * by user ID in insertion order, so two entries with the same ID collapse into the later one.
     * The decrypted conversation key, the channel name and the id go along with them.
     */
    private void addSubscriber() {
        hasChanged = true;
        Intent addSubIntent = new Intent(this, ChannelCreation.class);
        addSubIntent.putExtra("channelAddKey", true);
        LinkedHashMap<String, ConclaveUser> userLHM = new LinkedHashMap<>();
        for (ConclaveUser user : userListAdapter.users) {
            userLHM.put(user.getUserID(), user);
        }
        addSubIntent.putExtra("channelSubsKey", userLHM);
        addSubIntent.putExtra("channelKeyKey", conclaveConversation.getDecryptedConversationKey());
        addSubIntent.putExtra("channelNameKey", conclaveConversation.getChannelName());
        addSubIntent.putExtra("channelIDKey", conclaveConversation.getConversationID());
        startActivityForResult(addSubIntent, CONCLAVE_CHANNEL_MGMT_REQUEST);
    }

    /**
     * A confirmation that cannot be dismissed by tapping outside. Yes shows a progress dialog and
     * builds a DeleteChannel request whose success callback toasts and opens RecentConversations.
     */
    private void deleteChannelWarning() {
        CustomAlertBuilder builder = new CustomAlertBuilder(this);
        builder.setTitle("Wait!");
        builder.setMessage("If you proceed, all messages and files that originated in this channel will be permanently deleted, and users will no longer be able to access this channel.\n\nAre you sure you want to do this?");
        builder.setCancelable(false);
        builder.setNegativeButton("Never mind", null);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProgressDialogHandler progress = new ProgressDialogHandler(ConversationInfo.this, "Deleting channel...");
                progress.showDialog();
                new DeleteChannel(conclaveConversation.getConversationID()) {
                    @Override
                    public void success() {
                        MiscUtils.genericLongToast("Channel deleted");
                        Intent returnIntent = new Intent(ConversationInfo.this, RecentConversations.class);
                        startActivity(returnIntent);
                    }

                    @Override
                    public void error(String error) {
                        MiscUtils.genericLongToast("Error deleting channel: "+error);
                    }
                };
            }
        });
        // create() is used here instead of builder.show(), so the dialog object is kept before it
        // is shown.
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends the same extras as addSubscriber but flags ownership transfer; the result comes back
     * through the same request code. Unlike addSubscriber, it does not set hasChanged.
     */
    private void beginTransferringOwnership() {
        Intent addSubIntent = new Intent(this, ChannelCreation.class);
        addSubIntent.putExtra("channelTransferOwnership", true);
        LinkedHashMap<String, ConclaveUser> userLHM = new LinkedHashMap<>();
        for (ConclaveUser user : userListAdapter.users) {
            userLHM.put(user.getUserID(), user);
        }
        addSubIntent.putExtra("channelSubsKey", userLHM);
        addSubIntent.putExtra("channelKeyKey", conclaveConversation.getDecryptedConversationKey());
        addSubIntent.putExtra("channelNameKey", conclaveConversation.getChannelName());
        addSubIntent.putExtra("channelIDKey", conclaveConversation.getConversationID());
        startActivityForResult(addSubIntent, CONCLAVE_CHANNEL_MGMT_REQUEST);
    }

    /**
     * Confirms, then removes the session user from the channel's subscribers. The progress dialog
     * is dismissed on both the success and the error path, and success leaves for
     * RecentConversations.
     */
    private void leaveChannelWarning() {
        CustomAlertBuilder builder = new CustomAlertBuilder(this);
        builder.setTitle("Wait!");
        builder.setMessage("If you proceed, you won't be able to revisit this channel until the owner of the channel re-adds you as a member.\n\nAre you sure you want to do this?");
        builder.setCancelable(false);
        builder.setNegativeButton("Never mind", null);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final ProgressDialogHandler progress = new ProgressDialogHandler(ConversationInfo.this, "Leaving channel...");
                progress.showDialog();
                new ChannelUpdate(conclaveConversation.getConversationID()) {
                    @Override
                    public void success() {
                        progress.dismissDialog();
                        MiscUtils.genericLongToast("You have left the channel");
                        Intent returnIntent = new Intent(ConversationInfo.this, RecentConversations.class);
                        startActivity(returnIntent);
                    }

                    @Override
                    public void error(String error) {
                        progress.dismissDialog();
                        MiscUtils.genericLongToast("Unable to leave channel: "+error);
                    }
                }.removeSubscriber(SessionManager.getUserIDBasedOnSession());
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Confirms, then asks the server to unsend everything the user sent here. Success reports with
     * a toast, and failure with a titled alert that carries the error message.
     */
    private void unshareEverythingWarning() {
        CustomAlertBuilder builder = new CustomAlertBuilder(this);
        builder.setTitle("Woah there!");
        builder.setMessage("If you proceed, all messages and files you have previously sent will no longer be available to anyone in this conversation.\n\nAre you sure you want to do this?");
        builder.setCancelable(false);
        builder.setNegativeButton("Never mind", null);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final ProgressDialogHandler progress = new ProgressDialogHandler(ConversationInfo.this, "Unsending all messages...");
                progress.showDialog();
                new ConversationUpdate(conclaveConversation.getConversationID()) {
                    @Override
                    public void success() {
                        progress.dismissDialog();
                        Toast.makeText(ConversationInfo.this, "All sent messages have been redacted.", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void error(String errorMsg) {
                        progress.dismissDialog();
                        MiscUtils.simpleAlertWithTitle(ConversationInfo.this, "Error", "Unable to redact messages. Error: "+errorMsg);
                    }
                }.unsendAllMessages();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads the conversation and title extras; a missing conversation closes the activity, and
     * onCreate then returns early.
     */
    private void getSygnulCollectionItemFromExtra() {
        final Intent intent = getIntent();
        conclaveConversation = (ConclaveConversation) intent.getSerializableExtra("sygnul_conversation");
        conversationTitle = intent.getStringExtra("conversationTitle");
        if (conclaveConversation == null) {
            finish();
        }
    }

    /**
     * Sets the toolbar as the action bar with an up arrow; up is routed through
     * onSupportNavigateUp to onBackPressed, so the hasChanged check applies there too.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbarColor(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        setCollapsingToolbarColor(collapsingToolbar);
        // Channels show their name in the collapsing title; any other conversation shows a fixed
        // heading.
        if (conclaveConversation.getIsChannel()) {
            collapsingToolbar.setTitle(conclaveConversation.getChannelName());
        } else {
            collapsingToolbar.setTitle("Conversation Details");
        }
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.shadoweffect);
    }

    private void setupRecyclerViews() {
        userList = (RecyclerView) findViewById(R.id.access_list);
        // Nested scrolling is off so the list scrolls with the enclosing NestedScrollView, and the
        // size is not fixed because membership changes add and remove items.
        userList.setNestedScrollingEnabled(false);
        userList.setHasFixedSize(false);
        userList.setLayoutManager(new LinearLayoutManager(this));
        userListAdapter = new UserListAdapter();
        userList.setAdapter(userListAdapter);

        // Copies the participant map's values into a new ArrayList, so removals made by the
        // adapter do not touch the conversation's own map.
        userListAdapter.addParticipants(new ArrayList<>(conclaveConversation.getParticipants().values()));
    }



    /**
     * One row of the member list. A tap opens a profile for plain conversations, and the owner
     * actions for channels, but never reacts on the session user's own row.
     */
    private class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Item ids handed to BottomSheet.sheet; the listener receives them back as which.
         */
        private final int MENU_REMOVE = 1;
        private final int MENU_TRANSFER = 2;

        private TextView fullname;
        private TextView secondaryTitle;
        private TextView contactSubtitle;
        private ImageView userIcon;

        /**
         * Set in setItem; onClick depends on it, so a row must be bound before its first tap.
         */
        private ConclaveUser conclaveUser;

        public ContactViewHolder(View itemView) {
            super(itemView);
            fullname = (TextView) itemView.findViewById(R.id.full_name);
            secondaryTitle = (TextView) itemView.findViewById(R.id.secondary_title);
            userIcon = (ImageView) itemView.findViewById(R.id.icon);
            contactSubtitle = (TextView) itemView.findViewById(R.id.permissions_level);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(!conclaveUser.getUserID().equals(SessionManager.getUserIDBasedOnSession())) {

                // In a channel, only the owner gets the options sheet; for a non-owner the tap
                // does nothing.
                if(conclaveConversation.getIsChannel()) {
                    if(isChannelOwner) {
                        BottomSheet.Builder builder =
                                new BottomSheet.Builder(ConversationInfo.this).title("Sharing Options (" + conclaveUser.getFirstName() + " " + conclaveUser.getLastName() + ")");
                        builder.sheet(MENU_TRANSFER,
                                new IconicsDrawable(ConversationInfo.this, CommunityMaterial.Icon.cmd_transfer).colorRes(R.color.icon_tint)
                                        .paddingDp(2), "Transfer Ownership");
                        builder.sheet(MENU_REMOVE,
                                new IconicsDrawable(ConversationInfo.this, GoogleMaterial.Icon.gmd_remove_circle).colorRes(R.color.icon_tint)
                                        .paddingDp(2), "Remove Subscriber");
                        builder.listener(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case MENU_REMOVE:
                                        // Goes through the adapter, which sends the server request
                                        // and removes the row only on success.
                                        userListAdapter.removeSubscriber(conclaveUser);
                                        break;
                                    case MENU_TRANSFER:
                                        transferOwnershipToUser();
                                        break;
                                }
                            }
                        });
                        builder.show();
                    }
                } else {
                    Intent profileIntent = new Intent(ConversationInfo.this, UserProfile.class);
                    profileIntent.putExtra("userID", conclaveUser.getUserID());
                    startActivity(profileIntent);
                }
            }
        }

        /**
         * Sends setNewOwner for this row's user. On success it relaunches Conversation with the
         * cleared-stack flag, using the channel name as title; on failure it only toasts.
         */
        private void transferOwnershipToUser() {
            final ProgressDialogHandler progress = new ProgressDialogHandler(ConversationInfo.this, "Transferring ownership...");
            progress.showDialog();
            new ChannelUpdate(conclaveConversation.getConversationID()) {
                @Override
                public void success() {
                    progress.dismissDialog();
                    MiscUtils.genericLongToast("Channel ownership transferred");
                    Intent resetConvIntent = new Intent(ConversationInfo.this, Conversation.class);
                    resetConvIntent.putExtra("activityStackCleared", true);
                    resetConvIntent.putExtra("conversation_id", conclaveConversation.getConversationID());
                    resetConvIntent.putExtra("conversationTitle", conclaveConversation.getChannelName());
                    startActivity(resetConvIntent);

                }

                @Override
                public void error(String errorMsg) {
                    progress.dismissDialog();
                    MiscUtils.genericLongToast("Unable to transfer channel ownership: "+errorMsg);
                }
            }.setNewOwner(conclaveUser.getUserID());
        }

        /**
         * The name is built from the capitalized first and last names. The secondary line is
         * chosen in this order: owner, then organization name, then hidden. A user whose ID equals
         * the owner ID shows "Channel Owner" even when an organization name is set.
         */
        public void setItem(ConclaveUser conclaveUser) {
            this.conclaveUser = conclaveUser;
            String nameText = ViewUtilities.capitalizeString(conclaveUser.getFirstName()) + " " + ViewUtilities.capitalizeString(conclaveUser.getLastName());
            if (conclaveUser.getUserID().equals(SessionManager.getUserIDBasedOnSession())) {
                contactSubtitle.setText("That's you!");
            } else {
                // Hides the subtitle for everyone but the session user; nothing here makes it
                // visible again.
                contactSubtitle.setVisibility(View.GONE);
            }

            fullname.setText(nameText);

            if (conclaveUser.getUserID().equals(conclaveConversation.getChannelOwnerID())) {
                secondaryTitle.setText("Channel Owner");
            } else if (conclaveUser.getOrgName().length() > 0)
                secondaryTitle.setText(conclaveUser.getOrgName());
            else {
                secondaryTitle.setVisibility(View.GONE);
            }

            userIcon.setImageDrawable(conclaveUser.getUserIconDrawable(getIconColor()));
        }
    }

    /**
     * Backs the member list; users is the only data, and it is replaced wholesale by
     * addParticipants.
     */
    class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<ConclaveUser> users;

        public UserListAdapter() {
            this.users = new ArrayList<>();
        }

        public void addParticipants(List<ConclaveUser> users) {
            // Keeps the given list reference rather than copying it, then refreshes every row.
            this.users = users;
            notifyDataSetChanged();
        }

        /**
         * Marks the screen changed before the server answers. On success it takes the index before
         * removing, so notifyItemRemoved gets the old position: with [A, B, C], removing B reports
         * position 1.
         */
        public void removeSubscriber(final ConclaveUser user) {
            hasChanged = true;
            new ChannelUpdate(conclaveConversation.getConversationID()) {
                @Override
                public void success() {
                    int position = users.indexOf(user);
                    users.remove(user);
                    notifyItemRemoved(position);
                }

                @Override
                public void error(String error) {
                    Toast.makeText(ConversationInfo.this, "Unable to remove user: "+error, Toast.LENGTH_LONG).show();
                }
            }.removeSubscriber(user.getUserID());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.adapter_contacts_content_detail, viewGroup, false);
            return new ContactViewHolder(itemLayoutView);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // onCreateViewHolder creates only ContactViewHolder, so this check always passes here.
            if (viewHolder instanceof ContactViewHolder) {
                ConclaveUser user = users.get(position);
                ((ContactViewHolder) viewHolder).setItem(user);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Falls through to the default, so every row has the same view type.
            return super.getItemViewType(position);
        }


        @Override
        public int getItemCount() {
            // Reads the current list, so it reflects the most recent addParticipants or removal.
            return users.size();
        }
    }
}
