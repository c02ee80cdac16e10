/*
 * Runs one screen in three modes chosen from the launching intent's extras: creating a channel,
 * adding or removing subscribers of an existing channel, or transferring its ownership. The
 * userMap of user IDs to users is the shared state. When creating it holds the current selection,
 * when adding it holds confirmed subscribers, and when transferring it holds the candidates.
 * Contacts load from GetAllies into ContactAdapter, and typed text fires Search requests whose
 * results replace the list. Row taps go through ContactViewHolder, which either toggles the local
 * selection or confirms and sends a ChannelUpdate. Confirming creation runs GenerateChannelKeys,
 * which encrypts a new channel key for every member off the UI thread and then posts NewChannel.
 */
package com.belvivio.ui.primary;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivio.api.channel.ChannelUpdate;
import com.belvivio.api.channel.NewChannel;
import com.belvivio.api.search.Search;
import com.belvivio.api.user.GetAllies;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.models.ConclaveUser;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.ui.layout_management.EmptyViewHolder;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.utilities.BaseConclaveActivity;
import com.belvivio.utilities.CustomAlertBuilder;
import com.belvivio.utilities.MiscUtils;
import com.torvanix.library.CCC;
import com.mikepenz.itemanimators.SlideDownAlphaAnimator;
import com.sygnul.sygnul.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChannelCreation extends BaseConclaveActivity {

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Created once in setupView and reused; the network callbacks feed it new data rather than
     * replacing it.
     */
    private ContactAdapter contactAdapter;
    /**
     * Latest text typed in the search box. Search callbacks compare it with the query a response
     * answers, so replies for text the user has already changed are dropped.
     */
    private String searchTerm = "";

    private TextView groupSelectorTitle;
    private SwipeRefreshLayout swipeContainer;

    private CheckBox broadcastCheckBox;
    private EditText channelNameField;
    private TextView channelNameValidation;
    /**
     * Mode flags set only by fetchExtras. If neither is set, the screen creates a new channel. At
     * most one is set, because the add branch is checked first.
     */
    private boolean isAdding = false, isTransferring = false;

    /**
     * A LinkedHashMap, so ordering by insertion holds when creating. In the other modes it is
     * replaced by whatever map the caller passed in the extras.
     */
    private HashMap<String, ConclaveUser> userMap = new LinkedHashMap<>();
    /**
     * Plain channel key, present only when adding subscribers. addNewChannelSubscriber encrypts it
     * for each newly added user.
     */
    private byte[] channelKey;
    private String channelName;
    private String channelID;

    private Toolbar toolbar;

    /**
     * Extra names a caller uses to choose the mode and pass the channel's ID, name, key and
     * current subscribers.
     */
    public static final String channelKeyKey = "channelKeyKey";
    public static final String channelIDKey = "channelIDKey";
    public static final String channelNameKey = "channelNameKey";
    public static final String channelAddKey = "channelAddKey";
    public static final String channelSubsKey = "channelSubsKey";
    public static final String channelTransferOwnership = "channelTransferOwnership";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // fetchExtras must run before the view and toolbar are set up, because those steps read
        // isAdding, isTransferring and channelName to choose titles and hide fields.
        super.onCreate(savedInstanceState);
        fetchExtras();
        setContentView(R.layout.view_create_channel);
        setupToolbar();
        setupView();
        setupSwipeRefresh();
        fetchContacts();
    }

    /**
     * Fetch the extras passed from previous activity
     */
    private void fetchExtras() {
        Bundle extras = getIntent().getExtras();

        // Adding mode needs both the add flag and a subscriber map. A bundle with only one of them
        // falls through to the transfer check or to create mode.
        if (extras != null && extras.containsKey(channelAddKey) && extras.containsKey(channelSubsKey)) { // adding new subscribers to a channel
            isAdding = true;
            userMap = (HashMap<String, ConclaveUser>) extras.getSerializable(channelSubsKey);
            channelName = extras.getString(channelNameKey);
            channelKey = extras.getByteArray(channelKeyKey);
            channelID = extras.getString(channelIDKey);
        } else if (extras != null && extras.containsKey(channelTransferOwnership)) { // transferring ownership of a channel
            isTransferring = true;
            // In transfer mode no key is read, so channelKey stays null. Nothing on the transfer
            // path encrypts anything.
            userMap = (HashMap<String, ConclaveUser>) extras.getSerializable(channelSubsKey);
            channelName = extras.getString(channelNameKey);
            channelID = extras.getString(channelIDKey);
        }
    }

    /**
     * Create the menu that lets you search and confirm the creation of a channel
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_channel_menu, menu);

        for (int i = 0; i < menu.size(); i++) {
            // The confirm action only creates a channel. In the other two modes each row tap
            // already does the work, so the button is hidden.
            if ((isAdding || isTransferring) && menu.getItem(i).getItemId() == R.id.confirm_channel) { // don't show confirm
                menu.getItem(i).setVisible(false);
            }
            // Search is hidden when transferring, because the candidates come from userMap and not
            // from a contact or user search.
            if (isTransferring && menu.getItem(i).getItemId() == R.id.action_search) {
                menu.getItem(i).setVisible(false);
            }
        }

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                searchTerm = newText;
                if (newText.length() > 0) {
                    // A request is issued for every keystroke that leaves text in the box. Replies
                    // can arrive out of order, which is why success checks the query string.
                    new Search(searchTerm, false, false) {
                        @Override
                        public void success(Search.SearchResponse searchResponse) {
                            // Example: the user types "bo" and then "bob". A late reply for "bo"
                            // no longer matches searchTerm "bob" and is ignored, so the list never
                            // shows results for older text.
                            if (searchTerm.contentEquals(searchResponse.getQueryString())) {
                                contactAdapter.setSearchResults(searchResponse);
                                contactAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void error(String userDisplayableErrorMsg) {
                        }
                    };
                } else {
                    // Clearing the box passes null, which makes the adapter restore the full
                    // contact list and stop highlighting.
                    contactAdapter.setSearchResults(null);
                    contactAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true from both callbacks lets the search action view expand and
                // collapse normally.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });
        searchView.setQueryHint("Type name or username");

        return true;
    }

    /**
     * Menu item selection, chooses whether or not create a channel with the selected options
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            case R.id.confirm_channel:
                // Allows only ASCII letters and spaces, and an empty name also matches because of
                // the * quantifier. Example: "Team Blue" passes, while "Team-1" shows the
                // validation message and no channel is created.
                String pattern = "^[a-zA-Z ]*$";
                if (!channelNameField.getText().toString().matches(pattern)) {
                    channelNameValidation.setVisibility(View.VISIBLE);
                    channelNameValidation.setText("Channel name can only contain A-Z characters");
                } else {
                    // create channel
                    new GenerateChannelKeys(userMap).execute();
                }
                success = true;
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    /**
     * Update the title at the top of the layout depending on the number of contacts selected
     */
    private void updateSelector() {
        // Chooses the base title by mode, then appends the count. Example: adding mode with three
        // subscribers in userMap gives "Add Channel Members(3)", and create mode with two picks
        // gives "Select Channel Members (2)".
        if (isTransferring) {
            groupSelectorTitle.setText("Transfer Channel Ownership");
        } else if (isAdding) {
            groupSelectorTitle.setText("Add Channel Members");
        } else {
            groupSelectorTitle.setText("Select Channel Members ");
        }
        // No count is shown when transferring, since userMap there is the candidate list and not a
        // selection.
        if (userMap.size() > 0 && !isTransferring) {
            groupSelectorTitle.setText(groupSelectorTitle.getText().toString() + "(" + userMap.size() + ")");
        }
    }

    /**
     * Handle back button when on the selection page
     *
     * @return true always
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Add the selected users to the intent being passed back to the previous activity
     */
    @Override
    public void onBackPressed() {
        // Sends the current userMap contents back to the caller as a list under "channelSubs". In
        // adding mode this lets the previous screen see the subscribers confirmed by the server.
        Intent returnIntent = new Intent(this, ConversationInfo.class);
        returnIntent.putExtra("channelSubs", new ArrayList<>(userMap.values()));
        // The caller must check for this result code, 111, to read the returned list.
        setResult(111, returnIntent);

        finish();
    }

    /**
     * Create the toolbar and set the title. Will be different title depending on action (view, adding, transferring
     * ownership)
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbarColor(toolbar);
        setSupportActionBar(toolbar);

        // With no channel name the screen is in create mode. A name together with the transfer
        // flag gives the ownership title. Any other name means adding mode.
        if (MiscUtils.isEmpty(channelName)) {
            getSupportActionBar().setTitle("Create Channel");
        } else if (isTransferring) {
            getSupportActionBar().setTitle("Transfer Ownership");
        } else {
            getSupportActionBar().setTitle("Manage Subscribers");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    /**
     * Create the recycler view that shows the list of contacts to add to the channel
     */
    private void setupView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.list);

        mRecyclerView.setNestedScrollingEnabled(true);
        // Rows change as search results come and go, so the size is not fixed.
        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new SlideDownAlphaAnimator());
        contactAdapter = new ContactAdapter();
        mRecyclerView.setAdapter(contactAdapter);

        groupSelectorTitle = (TextView) findViewById(R.id.group_selector_title);
        channelNameField = (EditText) findViewById(R.id.channel_name);
        channelNameValidation = (TextView) findViewById(R.id.channel_name_error);
        TextView channelNameLabel = (TextView) findViewById(R.id.channel_name_label);

        channelNameLabel.setVisibility(View.GONE);

        // A name is only entered when creating. The broadcast checkbox is looked up and shown only
        // in create mode, which is the only mode where onPostExecute reads it.
        if (isAdding || isTransferring) {
            channelNameField.setVisibility(View.GONE);
        } else {
            broadcastCheckBox = (CheckBox) findViewById(R.id.broadcast_channel);
            broadcastCheckBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Configure the swipe to refresh on the contact list
     */
    private void setupSwipeRefresh() {
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // In transfer mode the list is built from userMap and not refetched, so a refresh
                // does nothing.
                if (!isTransferring) {
                    fetchContacts();
                }
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // The pull-to-refresh gesture is turned off right after setup, so the listener above only
        // fires if something enables it again.
        swipeContainer.setEnabled(false);
    }

    /**
     * Fetch the list of contacts for this user
     */
    private void fetchContacts() {
        // Nothing is called on the request after construction. Results arrive through success or
        // error on the anonymous subclass.
        new GetAllies(false) {
            @Override
            public void success(GetAllies.GetAlliesResponse allies) {
                swipeContainer.setRefreshing(false);
                contactAdapter.setContacts(allies);
                // Setting the same adapter again makes the RecyclerView discard and rebind every
                // row, which applies the new contacts or the error placeholder.
                mRecyclerView.setAdapter(contactAdapter);
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                swipeContainer.setRefreshing(false);
                contactAdapter.setHttpError(true);
                mRecyclerView.setAdapter(contactAdapter);
            }
        };
    }

    /**
     * Adapter for handling the list of contacts along with the search results
     */
    private class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type codes for the single placeholder row. They differ from the default type 0 that
         * super.getItemViewType returns for contact rows.
         */
        private final static int EMPTY_VIEW = 10;
        private final static int NO_MATCHING_CONTACTS = 11;

        private GetAllies.GetAlliesResponse allies;
        /**
         * httpError selects the error placeholder. success tells "loaded but empty" apart from
         * "still loading" when there are no rows.
         */
        private boolean httpError = false, success = false;
        private List<ConclaveUser> contacts = new ArrayList<>();
        /**
         * Query of the last applied search response, used for highlighting and for choosing the
         * "no matching contacts" placeholder. It is separate from the activity's field of the same
         * name, which tracks live typing.
         */
        private String searchTerm = "";

        /**
         * Constructor
         */
        public ContactAdapter() {
            success = false; // show loading...
        }

        /**
         * Set the contact list
         *
         * @param allies Response from the server for all contacts of this user
         */
        public void setContacts(GetAllies.GetAlliesResponse allies) {
            // When transferring, the current user is removed so ownership cannot be handed to
            // yourself. The rows then come from the passed subscriber map instead of the fetched
            // allies, which are kept only for restoring after a search.
            if (isTransferring) { // remove yourself
                userMap.remove(SessionManager.getUserIDBasedOnSession());
                this.allies = allies;
                contacts = new ArrayList<>(userMap.values());
                success = true;
            } else {
                this.allies = allies;
                contacts = new ArrayList<>(allies.getConclaveUsers().values());
                success = true;
            }
            // Refreshes the title count now that the mode's data is in place.
            updateSelector();
        }

        /**
         * Set the list of search results to show
         *
         * @param searchResults The search results from the querying server
         */
        public void setSearchResults(Search.SearchResponse searchResults) {
            if (searchResults == null) { // search term is null -> they deleted search terms
                // If the contacts have not loaded yet, the current list is left as it is. Only the
                // highlight term is cleared.
                if (allies != null) {
                    contacts = new ArrayList<>(allies.getConclaveUsers().values());
                }
                this.searchTerm = "";
            } else {
                // Search hits that are existing contacts are placed first, followed by other
                // matching users.
                ArrayList<ConclaveUser> searchContacts = new ArrayList<>(searchResults.getConclaveContacts().values());
                searchContacts.addAll((searchResults.getConclaveUsers().values()));
                this.contacts = searchContacts;
                this.searchTerm = searchResults.getQueryString(); // for highlighting
            }
        }

        /**
         * Set that there was an error fetching the contacts
         *
         * @param error boolean if there was an error
         */
        public void setHttpError(boolean error) {
            this.httpError = error;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            // Three layouts: the generic empty/loading/error placeholder, the "no results"
            // message, and a contact row.
            RecyclerView.ViewHolder holder;
            View itemLayoutView;
            if (viewType == EMPTY_VIEW) {
                itemLayoutView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.listview_empty, viewGroup, false);
                holder = new EmptyViewHolder(itemLayoutView);
            } else if (viewType == NO_MATCHING_CONTACTS) {
                itemLayoutView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.adapter_no_matching_contacts, viewGroup, false);
                holder = new NoResultsViewHolder(itemLayoutView);
            } else {
                itemLayoutView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.adapter_contacts, viewGroup, false);
                holder = new ChannelCreation.ContactViewHolder(itemLayoutView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

            // Contact rows are bound from contacts at the same position. Placeholder types appear
            // only when contacts is empty, so index 0 is never read from an empty list.
            if (viewHolder instanceof ChannelCreation.ContactViewHolder) { // show contacts
                final ConclaveUser user = contacts.get(i);
                ChannelCreation.ContactViewHolder holder = (ChannelCreation.ContactViewHolder) viewHolder;
                holder.setItem(user, searchTerm);
            } else if (viewHolder instanceof EmptyViewHolder) { // view to show if no contacts yet
                if (httpError) { // there was an error fetching the contacts
                    (((EmptyViewHolder) viewHolder)).emptyList.setText("Error loading contacts");
                    (((EmptyViewHolder) viewHolder)).retryButton.setVisibility(View.VISIBLE);
                    (((EmptyViewHolder) viewHolder)).retryButton.setText("Retry");
                    (((EmptyViewHolder) viewHolder)).spinner.setVisibility(View.GONE);
                    (((EmptyViewHolder) viewHolder)).retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing both flags makes the rebind show "Loading..." with a
                            // spinner until fetchContacts reports success or error.
                            httpError = false;
                            success = false;
                            notifyDataSetChanged();
                            fetchContacts();
                        }
                    });
                } else { // might have just had no contacts
                    // success is true only after setContacts, so an empty list before that reads
                    // as still loading.
                    if (success) {
                        (((EmptyViewHolder) viewHolder)).emptyList.setText("No Contacts");
                        (((EmptyViewHolder) viewHolder)).retryButton.setVisibility(View.GONE);
                        (((EmptyViewHolder) viewHolder)).spinner.setVisibility(View.GONE);
                    } else {
                        (((EmptyViewHolder) viewHolder)).emptyList.setText("Loading...");
                        (((EmptyViewHolder) viewHolder)).retryButton.setVisibility(View.GONE);
                        (((EmptyViewHolder) viewHolder)).spinner.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Example: no rows and no query gives EMPTY_VIEW. No rows and a query of "bo" gives
            // NO_MATCHING_CONTACTS. Any rows give the default type for contact rows.
            return contacts.isEmpty() && searchTerm.isEmpty() ? EMPTY_VIEW : contacts.isEmpty() && !searchTerm.isEmpty() ?
                    NO_MATCHING_CONTACTS : super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            // When the list is empty, one row is still reported so a single placeholder is drawn.
            return contacts.size() > 0 ? contacts.size() : 1;
        }

        private class NoResultsViewHolder extends RecyclerView.ViewHolder {

            private TextView message;

            public NoResultsViewHolder(View itemView) {
                super(itemView);
                message = (TextView) itemView.findViewById(R.id.no_results);
                message.setText("No results found from Contacts");
            }
        }
    }

    /**
     * Create our view holder that holds our view that we can re-use
     */
    private class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View itemView;
        private Button contactButton;
        private ConclaveUser conclaveUser;
        private TextView fullname, lastSeen, secondaryTitle;
        private ImageView userIcon;

        public ContactViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            fullname = (TextView) itemView.findViewById(R.id.full_name);
            secondaryTitle = (TextView) itemView.findViewById(R.id.secondary_title);
            userIcon = (ImageView) itemView.findViewById(R.id.icon);
            lastSeen = (TextView) itemView.findViewById(R.id.last_seen);
            contactButton = (Button) itemView.findViewById(R.id.contact_button);

            lastSeen.setVisibility(View.GONE);
            contactButton.setVisibility(View.GONE);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Four cases. Transferring asks to confirm a new owner. Adding asks to add or remove
            // depending on current membership. Create mode simply toggles the user in the local
            // selection.
            if (isTransferring) {
                CustomAlertBuilder builder = new CustomAlertBuilder(ChannelCreation.this);
                builder.setTitle("Add Subscriber");
                builder.setMessage(Html.fromHtml("Transfer ownership of the channel to <b>" + conclaveUser.getFullName() + "</b>? You will no longer be the owner of this channel."));
                builder.setCancelable(false);
                builder.setNegativeButton("Cancel", null);
                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        transferOwnershipToUser();
                    }
                });

                builder.create().show();
            } else if (isAdding && !userMap.keySet().contains(conclaveUser.getUserID())) {
                CustomAlertBuilder builder = new CustomAlertBuilder(ChannelCreation.this);
                builder.setTitle("Add Subscriber");
                builder.setMessage(Html.fromHtml("Add <b>" + conclaveUser.getFullName() + "</b> to this channel?"));
                builder.setCancelable(false);
                builder.setNegativeButton("Cancel", null);
                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addNewChannelSubscriber();
                    }
                });

                builder.create().show();
            } else if (isAdding && userMap.keySet().contains(conclaveUser.getUserID())) {
                // prompt the user to remove this subscriber
                CustomAlertBuilder builder = new CustomAlertBuilder(ChannelCreation.this);
                builder.setTitle("Remove Subscriber");
                builder.setMessage(Html.fromHtml("Remove <b>" + conclaveUser.getFullName() + "</b> from this channel?"));
                builder.setCancelable(false);
                builder.setNegativeButton("Cancel", null);
                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeChannelSubscriber();
                    }
                });

                builder.create().show();
            } else {
                // Create mode changes only local state. The row icon and title count are updated
                // at once, and nothing is sent until the confirm action.
                if (userMap.containsKey(conclaveUser.getUserID())) {
                    userMap.remove(conclaveUser.getUserID());
                    userIcon.setImageDrawable(conclaveUser.getUserIconDrawable(getIconColor()));
                } else {
                    userMap.put(conclaveUser.getUserID(), conclaveUser);
                    userIcon.setImageDrawable(conclaveUser.getUserIconChecked());
                }

                updateSelector();
            }
        }

        private void transferOwnershipToUser() {
            // The dialog is shown before the request and closed in both callbacks, so it cannot
            // stay open after a reply.
            final ProgressDialogHandler progress = new ProgressDialogHandler(ChannelCreation.this, "Transferring ownership...");
            progress.showDialog();

            new ChannelUpdate(channelID) {
                @Override
                public void success() {
                    progress.dismissDialog();
                    MiscUtils.genericLongToast("Channel ownership transferred");

                    // After a successful transfer this opens the channel's conversation with the
                    // stack-cleared flag, its ID and its title. This screen is not finished here.
                    Intent resetConvIntent = new Intent(ChannelCreation.this, Conversation.class);
                    resetConvIntent.putExtra("activityStackCleared", true);
                    resetConvIntent.putExtra("conversation_id", channelID);
                    resetConvIntent.putExtra("conversationTitle", channelName);
                    startActivity(resetConvIntent);
                }

                @Override
                public void error(String errorMsg) {
                    progress.dismissDialog();
                    MiscUtils.genericLongToast("Unable to transfer channel ownership: " + errorMsg);
                }
            }.setNewOwner(conclaveUser.getUserID());
        }

        private void addNewChannelSubscriber() {
            // add this subscriber to the channel we're currently in
            byte[] userCert = conclaveUser.getPublicMediaCert();
            try {
                // encrypt the channel key with their public certificate
                byte[] encryptedUserChannelKey = CCC.ccc_encrypt_blobkey(channelKey, userCert, new byte[0]);

                // add this user to the channel subscribers
                new ChannelUpdate(channelID) {
                    @Override
                    public void success() {
                        MiscUtils.genericLongToast("Added " + conclaveUser.getFullName() + " to the channel");

                        // Local membership and the checked icon change only on server success. A
                        // failed add leaves the row unchanged and shows the error text.
                        userMap.put(conclaveUser.getUserID(), conclaveUser);
                        userIcon.setImageDrawable(conclaveUser.getUserIconChecked());
                    }

                    @Override
                    public void error(String userDisplayableErrorMsg) {
                        MiscUtils.genericLongToast("Error adding user to channel " + userDisplayableErrorMsg);
                    }
                }.addSubscriber(conclaveUser.getUserID(), encryptedUserChannelKey);
            } catch (IOException e) {
                // If encryption fails, no request is sent and the only trace is the stack trace.
                // The user sees no message.
                e.printStackTrace();
            }
        }

        private void removeChannelSubscriber() {
            new ChannelUpdate(channelID) {
                @Override
                public void success() {
                    MiscUtils.genericLongToast("Removed " + conclaveUser.getFullName() + " from the channel");

                    // Mirror of the add path: the subscriber leaves userMap and the row reverts to
                    // the normal icon only after the server confirms.
                    userMap.remove(conclaveUser.getUserID());
                    userIcon.setImageDrawable(conclaveUser.getUserIconDrawable(getIconColor()));
                }

                @Override
                public void error(String userDisplayableErrorMsg) {
                    MiscUtils.genericLongToast("Error removing user from channel " + userDisplayableErrorMsg);
                }
            }.removeSubscriber(conclaveUser.getUserID());
        }

        /**
         * Highlight the search term in the search results
         *
         * @param textField  The text field in the ViewHolder
         * @param searchTerm The search term to highlight
         * @return A spannable string
         */
        private Spanned highlightSearchTerm(String textField, String searchTerm) {
            // Matching ignores case, and the term is quoted so regex characters are treated
            // literally. The inserted text is the search term itself, not the matched text.
            // Example: "Anna Bell" with term "an" becomes "<b>an</b>na Bell", so the shown case
            // follows the query.
            textField = textField.replaceAll("(?i)" + Pattern.quote(searchTerm), "<b>" + Matcher.quoteReplacement(searchTerm) + "</b>");
            return Html.fromHtml(textField);
        }

        /**
         * Set the view values for this piece of the adapter
         *
         * @param conclaveUser The user in this adapter
         * @param searchTerm   The string to highlight
         */
        public void setItem(final ConclaveUser conclaveUser, String searchTerm) {
            // Holders are reused, so the user is stored each time a row is bound. onClick and the
            // dialogs act on whoever was bound last.
            this.conclaveUser = conclaveUser;
            String nameText = ViewUtilities.capitalizeString(conclaveUser.getFirstName()) + " " + ViewUtilities.capitalizeString(conclaveUser.getLastName());
            // During a search, both the name and the username are highlighted. Otherwise the
            // second line shows the organisation name, or the username when the organisation name
            // is empty.
            if (!searchTerm.isEmpty()) {
                fullname.setText(highlightSearchTerm(nameText, searchTerm));
                secondaryTitle.setText(highlightSearchTerm(conclaveUser.getUsername(), searchTerm));
            } else {
                fullname.setText(nameText);
                if (conclaveUser.getOrgName().length() > 0) {
                    secondaryTitle.setText(conclaveUser.getOrgName());
                } else {
                    secondaryTitle.setText(conclaveUser.getUsername());
                }
            }

            // In transfer mode every listed user is in userMap, so checking membership alone would
            // mark every row. The mode check keeps the plain icon there.
            if (userMap.containsKey(conclaveUser.getUserID()) && !isTransferring) { // show the check mark if they've selected them
                userIcon.setImageDrawable(conclaveUser.getUserIconChecked());
            } else {
                userIcon.setImageDrawable(conclaveUser.getUserIconDrawable(getIconColor()));
            }

        }
    }

    /**
     * Create the channel in the cloud
     */
    private class GenerateChannelKeys extends AsyncTask<Void, Integer, Boolean> {

        private byte[] unencryptedChannelKey;
        /**
         * Maps each member's user ID to the channel key encrypted with that member's certificate.
         * It is filled in doInBackground and read in onPostExecute.
         */
        private Map<String, byte[]> keys = new HashMap<>(); // holds generated keys for all channel users
        private ProgressDialogHandler progress = new ProgressDialogHandler(ChannelCreation.this, "Creating channel...");
        private HashMap<String, ConclaveUser> channelUsers;

        /**
         * Show the progress dialog and collect the channel users, including the current user
         *
         * @param conversationUsers The users in this channel
         */
        public GenerateChannelKeys(HashMap<String, ConclaveUser> conversationUsers) {
            // The constructor runs on the UI thread when the confirm action is handled, so the
            // progress dialog appears before the background work starts.
            progress.showDialog();
            channelUsers = conversationUsers;
            // The creator is added as a member, so a key is also encrypted for the current user
            // alone with the selected contacts.
            channelUsers.put(SessionManager.getUserIDBasedOnSession(), SessionManager.getCurrentUser());
        }

        /**
         * Generate the channel key and encrypt it for each user
         *
         * @param values not used
         * @return success or failure
         */
        @Override
        protected Boolean doInBackground(Void... values) {

            try {
                // One new key per channel, encrypted separately for every member in the loop
                // below.
                byte[] newChannelKey = CCC.ccc_generate_blobkey();
                unencryptedChannelKey = newChannelKey;

                Iterator<String> itr = channelUsers.keySet().iterator();
                while (itr.hasNext()) { // encrypt the key for all the users
                    String userID = itr.next();
                    byte[] userCert = channelUsers.get(userID).getPublicMediaCert();
                    byte[] encryptedUserConvoKey = CCC.ccc_encrypt_blobkey(newChannelKey, userCert, new byte[0]);
                    keys.put(userID, encryptedUserConvoKey);
                }

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Create the channel with the encrypted keys for each user
         */
        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // The plain key, the per-user encrypted keys and the broadcast flag go to
                // NewChannel. broadcastCheckBox exists here because confirm is only visible in
                // create mode.
                new NewChannel(channelNameField.getText().toString(), unencryptedChannelKey, keys, broadcastCheckBox.isChecked()) {
                    @Override
                    public void success(String channelID) {
                        GenerateChannelKeys.this.progress.dismissDialog();

                        // On success this opens the new conversation with its ID, the typed name
                        // as title and the stack-cleared flag.
                        Intent channelIntent = new Intent(ChannelCreation.this, Conversation.class);
                        channelIntent.putExtra("conversation_id", channelID);
                        channelIntent.putExtra("conversationTitle", channelNameField.getText().toString());
                        channelIntent.putExtra("activityStackCleared", true);
                        startActivity(channelIntent);
                    }

                    @Override
                    public void error(String error) {
                        GenerateChannelKeys.this.progress.dismissDialog();
                        MiscUtils.simpleAlertWithTitle(ChannelCreation.this, "Error", "There was an error creating this channel.\n\n" + error);
                    }
                };
            } else {
                // Key generation failed, so no request was made. The dialog is closed and a short
                // toast is shown.
                GenerateChannelKeys.this.progress.dismissDialog();
                Toast.makeText(ChannelCreation.this, "Unable to create channel", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
