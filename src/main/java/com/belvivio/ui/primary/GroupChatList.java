/*
 * Activity for picking who to open a Conversation with, either by ticking several contacts or by
 * tapping one channel, optionally passing along a shared link, file, event, or a forwarded message
 * or attachment taken from the launching intent. onCreate reads the extras, builds the toolbar,
 * list, bottom button and swipe container, then fetchContacts loads contacts or channels into
 * ContactAdapter. The menu flips viewingChannels, clears the other mode's data and reloads. Typing
 * in the search view swaps the adapter's list for search results. userMap holds the ticked users
 * and feeds both the selector title and the intent extras.
 */
package com.belvivio.ui.primary;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivio.api.channel.GetChannels;
import com.belvivio.api.search.Search;
import com.belvivio.api.user.GetAllies;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.models.ConclaveConversation;
import com.belvivio.models.ConclaveUser;
import com.belvivio.ui.layout_management.EmptyViewHolder;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.utilities.BaseConclaveActivity;
import com.belvivio.utilities.MiscUtils;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.itemanimators.SlideDownAlphaAnimator;
import com.sygnul.sygnul.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupChatList extends BaseConclaveActivity{

    /**
     * Latest text typed in the search view, kept so that search replies for older queries can be
     * dropped; the adapter keeps its own term for the results it is currently showing.
     */
    private String searchTerm = "";
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private ContactAdapter contactAdapter;
    private TextView groupSelectorTitle;
    private TextView startChatButton;
    /**
     * Mode flag that decides which request fetchContacts sends, which menu toggle is shown,
     * whether the start button is visible, and how rows are bound and typed.
     */
    private boolean viewingChannels = false;
    /**
     * The forward fields start as empty strings, but checkExtras overwrites them with null when an
     * extras bundle exists without the key, because Bundle.getString returns null for a missing
     * key.
     */
    private String forwardMessage="";
    private String forwardAttachmentID="";
    private String forwardFolderID="";
    private String fromUserID="";


    /**
     * Share payload from the launching intent; if any of these three is non-null the screen is in
     * share mode, which changes the toolbar title, the confirm text and the extras put on the
     * conversation intent.
     */
    private String sendLink;
    private String sendEvent;
    private Uri sendUri;

    private Toolbar toolbar;

    /**
     * Selected user ID mapped to full name; the linked map keeps tap order, so the selector title
     * and user_id_array list users in the order they were picked, and re-tapping a user removes
     * them.
     */
    private LinkedHashMap<String,String> userMap = new LinkedHashMap<>();

    /**
     * Disabled at the end of setup, so no pull gesture reaches the refresh listener; the fetch
     * callbacks still call setRefreshing(false) on it.
     */
    private SwipeRefreshLayout swipeContainer;

    /**
     * Order matters: checkExtras must run before setupToolbar and setupStartChatButton, which read
     * the share and forward fields, and setupView and setupSwipeRefresh must run before
     * fetchContacts, whose callbacks use the adapter, the list and the swipe container.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_group_chat_list);
        checkExtras();
        setupToolbar();
        setupView();
        setupStartChatButton();
        setupSwipeRefresh();
        fetchContacts();

    }


    /**
     * Switching mode empties the other mode's data and sets success to false, so the list shows
     * the single placeholder row as "Loading..." until the new fetch returns. The button and the
     * menu are then rebuilt for the new mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {

            case R.id.channel_select:
                viewingChannels = true;
                contactAdapter.allies=null;
                contactAdapter.contacts=new ArrayList<>();
                contactAdapter.success=false;
                contactAdapter.notifyDataSetChanged();
                // The selected-users title is hidden for channels because a channel is opened with
                // a single tap rather than collected into userMap.
                groupSelectorTitle.setVisibility(View.GONE);
                setupStartChatButton();
                // Invalidating makes onCreateOptionsMenu run again, so it can hide the item just
                // chosen and show the one leading back.
                supportInvalidateOptionsMenu();
                fetchContacts();
                break;

            case R.id.contact_select:
                viewingChannels = false;
                contactAdapter.channelsResponse=null;
                contactAdapter.channels=new ArrayList<>();
                contactAdapter.success=false;
                contactAdapter.notifyDataSetChanged();
                groupSelectorTitle.setVisibility(View.VISIBLE);
                supportInvalidateOptionsMenu();
                setupStartChatButton();
                fetchContacts();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Only one of the two mode toggles is visible at a time: the one for the mode not currently
     * shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_page_menu, menu);

        for(int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if(item.getItemId()==R.id.channel_select && !viewingChannels)
                item.setVisible(true);
            else if(item.getItemId()==R.id.channel_select && viewingChannels) {
                item.setVisible(false);
            }

            if(item.getItemId()==R.id.contact_select && viewingChannels)
                item.setVisible(true);
            else if(item.getItemId()==R.id.contact_select && !viewingChannels)
                item.setVisible(false);
        }

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String searchString) {
                // Stored before the request goes out, so that the success callback can compare the
                // reply's query against whatever has been typed since.
                searchTerm = searchString;
                if (searchString.length() > 0) {

                    new Search(searchTerm, false, false, viewingChannels){
                        @Override
                        public void success(Search.SearchResponse searchResponse) {
                            // Replies can arrive out of order. For example, if the user types "an"
                            // and then "ann", a late reply for "an" is ignored because searchTerm
                            // is already "ann".
                            if(searchTerm.contentEquals(searchResponse.getQueryString())) {
                                contactAdapter.setSearchResults(searchResponse);
                                contactAdapter.notifyDataSetChanged();
                            }
                        }
                        // Search errors are ignored, so the list keeps whatever it showed before.
                        @Override public void error(String userDisplayableErrorMsg) {}
                    };

                } else {
                    // Clearing the query restores the full list from the cached fetch response
                    // rather than sending a new request.
                    contactAdapter.setSearchResults(null);
                    contactAdapter.notifyDataSetChanged();
                }

                return false;
            }
        });

        // Both callbacks return true, so the search item expands and collapses normally with no
        // extra handling.
        MenuItemCompat.setOnActionExpandListener(
                menu.findItem(R.id.action_search),
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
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
     * Fields are read only when the intent carries an extras bundle; otherwise the share fields
     * stay null and the forward fields keep their empty defaults.
     */
    private void checkExtras() {
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            sendLink = extras.getString("sendLink");
            sendEvent = extras.getString("eventID");
            sendUri = extras.getParcelable("sendUri");
            forwardMessage = extras.getString("forwardMessage");
            forwardAttachmentID=extras.getString("forwardAttachment");
            forwardFolderID=extras.getString("forwardFolder");
            fromUserID=extras.getString("fromUserID");
        }
    }

    /**
     * Rebuilds the text from scratch on every tap. After picking Ann Lee and then Bo Kim it reads
     * "Select users:  Ann Lee, Bo Kim": the first name follows an added space, and later names
     * follow a comma.
     */
    private void updateSelector() {
        groupSelectorTitle.setText("Select users: ");
        ArrayList<String> values = new ArrayList<>(userMap.values());
        for(int i=0; i<values.size(); i++) {
            if(i==0) {
                groupSelectorTitle.setText(groupSelectorTitle.getText().toString() + " " + values.get(i));
            } else {
                groupSelectorTitle.setText(groupSelectorTitle.getText().toString() + ", " + values.get(i));
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }


    /**
     * Title rule: more than one selected user gives "Group Chat", exactly one uses that user's
     * name, and none shows an alert and starts nothing. sendLink is always put on the intent,
     * while activityStackCleared, sendUri and sendEvent are added only in share mode.
     */
    private void launchConversation() {
        Intent conversationIntent = new Intent(GroupChatList.this, Conversation.class);
        if(userMap.size()>1) {
            conversationIntent.putExtra("conversationTitle", "Group Chat");
        }
        else if (userMap.size() == 1) {
            conversationIntent.putExtra("conversationTitle", userMap.values().iterator().next());
        } else {
            MiscUtils.simpleAlert(this, "Please select users for a group chat.");
            return;
        }
        conversationIntent.putExtra("user_id_array", new ArrayList(userMap.keySet()));
        conversationIntent.putExtra("sendLink", sendLink);
        if(sendLink != null || sendUri != null || sendEvent != null) {
            conversationIntent.putExtra("activityStackCleared", true);
            conversationIntent.putExtra("sendUri", sendUri);
            conversationIntent.putExtra("sendEvent", sendEvent);
        }
        startActivity(conversationIntent);
    }

    /**
     * The title depends on the share fields, so this must run after checkExtras: "Start a Chat"
     * when all three are null, otherwise "Choose Recipients".
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbarColor(toolbar);
        setSupportActionBar(toolbar);
        if(sendLink==null && sendUri==null && sendEvent==null)
            getSupportActionBar().setTitle("Start a Chat");
        else {
            getSupportActionBar().setTitle("Choose Recipients");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    /**
     * Called again on every mode switch and from each ContactViewHolder constructor, so it
     * re-finds the view and resets the listener each time. In channel mode the button is hidden,
     * because rows open channels directly.
     */
    private void setupStartChatButton() {
        startChatButton = (TextView) findViewById(R.id.start_group_chat);
        if(viewingChannels) {
            startChatButton.setVisibility(View.GONE);
        } else {
            startChatButton.setVisibility(View.VISIBLE);
            startChatButton.setBackgroundColor(getResources().getColor(getPrimaryColor()));
            startChatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchConversation();
                }
            });
            // Setting a second listener replaces the launchConversation one, so when forward data
            // is present the button only forwards. The forward intent carries none of the share
            // extras.
            if(!MiscUtils.isEmpty(forwardAttachmentID) || !MiscUtils.isEmpty(forwardMessage)) {
                startChatButton.setText("Confirm Recipients");
                startChatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent forwardIntent = new Intent(GroupChatList.this, Conversation.class);
                        forwardIntent.putExtra("forwardAttachmentID", forwardAttachmentID);
                        forwardIntent.putExtra("forwardFolderID",forwardFolderID);
                        forwardIntent.putExtra("forwardMessage", forwardMessage);
                        forwardIntent.putExtra("fromUserID",fromUserID);
                        // Same title and empty-selection rule as launchConversation, applied to
                        // the forward intent.
                        if (userMap.size() > 1) {
                            forwardIntent.putExtra("conversationTitle", "Group Chat");
                        } else if (userMap.size() == 1) {
                            forwardIntent.putExtra("conversationTitle", userMap.values().iterator().next());
                        } else {
                            MiscUtils.simpleAlert(GroupChatList.this, "Please select users for a group chat.");
                            return;
                        }
                        forwardIntent.putExtra("user_id_array", new ArrayList(userMap.keySet()));
                        startActivity(forwardIntent);
                    }
                });
            }
        }
    }

    /**
     * Creates the single ContactAdapter instance that every later fetch and search writes into;
     * the list is never given a different adapter.
     */
    private void setupView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.list);
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new SlideDownAlphaAnimator());
        contactAdapter = new ContactAdapter();
        mRecyclerView.setAdapter(contactAdapter);
        groupSelectorTitle = (TextView)findViewById(R.id.group_selector_title);
    }

    private void setupSwipeRefresh() {
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchContacts();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeContainer.setEnabled(false);
    }

    /**
     * Sends the request that matches the current mode. On success the response goes to the
     * adapter; on error httpError makes the placeholder row show a retry button, which calls this
     * method again.
     */
    private void fetchContacts() {
        if(viewingChannels) {
            new GetChannels(true) {
                @Override
                public void success(final GetChannelsResponse getChannelsResponse) {
                    swipeContainer.setRefreshing(false);
                    contactAdapter.setChannels(getChannelsResponse);
                    // Setting the same adapter again forces the list to discard and rebind every
                    // row, so the new data and view types are drawn.
                    mRecyclerView.setAdapter(contactAdapter);
                }

                @Override
                public void error(String errorMessage) {
                    swipeContainer.setRefreshing(false);
                    contactAdapter.setHttpError(true);
                    mRecyclerView.setAdapter(contactAdapter);
                }
            };
        } else {
            new GetAllies(false) {
                @Override
                public void success(final GetAlliesResponse GetContactsResponse) {
                    swipeContainer.setRefreshing(false);
                    contactAdapter.setContacts(GetContactsResponse);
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
    }

    /**
     * One row layout used for both a user and a channel; viewingChannels at bind time decides
     * which. Only the field for the current mode is filled by setItem, and onClick reads that
     * field.
     */
    private class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView fullname;
        private TextView secondaryTitle;
        private TextView lastSeen;
        private ImageView userIcon;
        private Button contactButton;

        private ConclaveUser conclaveUser;
        private ConclaveConversation channel;

        public ContactViewHolder(View v) {
            super(v);
            fullname = (TextView) v.findViewById(R.id.full_name);
            secondaryTitle = (TextView) v.findViewById(R.id.secondary_title);
            userIcon = (ImageView) v.findViewById(R.id.icon);
            lastSeen = (TextView) v.findViewById(R.id.last_seen);
            contactButton = (Button) v.findViewById(R.id.contact_button);

            // Each holder created re-runs the activity's button setup, which resets the start
            // button's visibility and listener for the current mode.
            setupStartChatButton();

            lastSeen.setVisibility(View.GONE);
            contactButton.setVisibility(View.GONE);

            v.setOnClickListener(this);
        }

        /**
         * Unlike launchConversation, this always marks activityStackCleared and sends only the
         * share extras, keyed by conversation ID rather than user IDs.
         */
        private void launchChannel() {
            Intent conversationIntent = new Intent(GroupChatList.this, Conversation.class);
            conversationIntent.putExtra("conversation_id", channel.getConversationID());
            conversationIntent.putExtra("conversationTitle", channel.getChannelName());
            conversationIntent.putExtra("activityStackCleared", true);
            if(sendLink != null || sendUri != null || sendEvent != null) {
                conversationIntent.putExtra("sendLink", sendLink);
                conversationIntent.putExtra("sendUri", sendUri);
                conversationIntent.putExtra("sendEvent", sendEvent);
            }
            startActivity(conversationIntent);
        }


        /**
         * In channel mode, taps on unsubscribed channels are refused, and others ask for
         * confirmation first. In contact mode a tap toggles the user in userMap, swaps the row
         * icon between checked and plain, and rebuilds the title.
         */
        @Override
        public void onClick(View view) {
            if(viewingChannels) {
                if (!channel.getIsSubscriber()) {
                    MiscUtils.genericLongToast("Unable to enter channels you are not subscribed to.");
                    return;
                }
                String action = "Open ";
                // An event takes precedence over a link or file. With both sendUri and sendEvent
                // set, the prompt reads "Share event with <channel>?".
                if(sendLink!=null || sendUri!=null)
                    action = "Share file with ";
                if(sendEvent!=null)
                    action = "Share event with ";
                MiscUtils.onClickMessageWithTitle(GroupChatList.this, "Confirm Selection", action + channel.getChannelName() + "?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        launchChannel();
                    }
                });
            } else {
                if(userMap.containsKey(conclaveUser.getUserID())) {
                    userMap.remove(conclaveUser.getUserID());
                    userIcon.setImageDrawable(conclaveUser.getUserIconDrawable(getIconColor()));
                }
                else {
                    userMap.put(conclaveUser.getUserID(), conclaveUser.getFullName());
                    userIcon.setImageDrawable(conclaveUser.getUserIconChecked());
                }
                updateSelector();
            }
        }

        /**
         * Matches the search term literally and case-insensitively, using "(?i)" with
         * Pattern.quote, and replaces each match with the typed term wrapped in bold tags.
         * quoteReplacement keeps "$" and "\" from being read as group references. Because the
         * typed casing is inserted, searching "ann" turns "Ann Lee" into bold "ann" followed by "
         * Lee". The result is then parsed as HTML.
         */
        private Spanned highlightSearchTerm(String textField, String searchTerm) {

            String newTextField = textField.replaceAll("(?i)" + Pattern.quote(searchTerm),
                    Matcher.quoteReplacement("<b>" + searchTerm + "</b>"));
            Spanned highlighted = Html.fromHtml(newTextField);

            return highlighted;
        }

        /**
         * searchTerm is the adapter's term, so highlighting and the search-only labels reflect the
         * results currently shown. In channel mode highlighting runs even with an empty term.
         */
        public void setItem(ConclaveUser conclaveUser, ConclaveConversation channel, String searchTerm){
            if(channel !=null)
                System.out.println(channel.getChannelName());
            if(viewingChannels) {
                this.channel = channel;
                String name = ViewUtilities.capitalizeString(channel.getChannelName());
                // "Owned" is shown only when the channel owner ID equals the user ID of the
                // current session; otherwise the secondary line is hidden.
                if(channel.getChannelOwnerID().equals(SessionManager.getUserIDBasedOnSession())) {
                    secondaryTitle.setVisibility(View.VISIBLE);
                    secondaryTitle.setText("Owned");
                } else {
                    secondaryTitle.setVisibility(View.GONE);
                }
                this.fullname.setText(highlightSearchTerm(name, searchTerm));

                // During a search the icon shows subscription state as a checked or blank circle,
                // and broadcast channels get a label; outside a search every channel gets the same
                // feed icon.
                if (!MiscUtils.isEmpty(searchTerm)) {
                    if(channel.isBroadcast()) {
                        secondaryTitle.setVisibility(View.VISIBLE);
                        secondaryTitle.setText("Broadcast Channel");
                    }
                    if (channel.getIsSubscriber()) {
                        userIcon.setImageDrawable(new IconicsDrawable(GroupChatList.this, CommunityMaterial.Icon.cmd_checkbox_marked_circle_outline)
                                .colorRes(R.color.conclave_purple));
                    } else {
                        userIcon.setImageDrawable(new IconicsDrawable(GroupChatList.this, CommunityMaterial.Icon.cmd_checkbox_blank_circle_outline)
                                .colorRes(R.color.conclave_purple));
                    }
                } else {
                    userIcon.setImageDrawable(new IconicsDrawable(GroupChatList.this, CommunityMaterial.Icon.cmd_rss)
                            .colorRes(R.color.conclave_purple));
                }
            } else {
                this.conclaveUser = conclaveUser;
                String name = ViewUtilities.capitalizeString(conclaveUser.getFirstName()) + " " + ViewUtilities.capitalizeString(conclaveUser.getLastName());
                // While searching, the username is shown and highlighted. Otherwise the
                // organisation name is shown when it is non-empty, falling back to the username.
                if (!searchTerm.isEmpty()) {
                    fullname.setText(highlightSearchTerm(name, searchTerm));
                    secondaryTitle.setText(highlightSearchTerm(conclaveUser.getUsername(), searchTerm));
                } else {
                    fullname.setText(name);
                    if (conclaveUser.getOrgName().length() > 0)
                        secondaryTitle.setText(conclaveUser.getOrgName());
                    else
                        secondaryTitle.setText(conclaveUser.getUsername());
                }
                // Rows are recycled, so the checked icon is reapplied from userMap on every bind
                // rather than relying on the icon set by an earlier tap.
                if(userMap.containsKey(conclaveUser.getUserID())) {
                    userIcon.setImageDrawable(conclaveUser.getUserIconChecked());
                } else {
                    userIcon.setImageDrawable(conclaveUser.getUserIconDrawable(getIconColor()));
                }
            }
        }
    }

    /**
     * Holds both the contact list and the channel list, plus the cached fetch responses used to
     * restore them after a search. httpError, success and the current-mode list decide which of
     * three row kinds is shown.
     */
    private class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private GetAllies.GetAlliesResponse allies;
        private GetChannels.GetChannelsResponse channelsResponse;
        private boolean httpError = false;
        private boolean success = false;
        private List<ConclaveUser> contacts = new ArrayList<>();
        private List<ConclaveConversation> channels = new ArrayList<>();
        private String searchTerm = "";

        /**
         * Placeholder row types; real rows use the adapter's default view type, so the three types
         * never collide.
         */
        private static final int EMPTY_VIEW=10;
        private static final int NO_MATCHING_CONTACTS=11;

        public ContactAdapter() {success=false;}

        /**
         * Copies the map's users into a list for position lookup, and marks success so that an
         * empty result shows "No Contacts" instead of "Loading...".
         */
        public void setContacts(GetAllies.GetAlliesResponse response) {
            allies = response;
            contacts = new ArrayList<>(response.getConclaveUsers().values());
            notifyDataSetChanged();
            success=true;
        }

        /**
         * Same as setContacts for channels; the cached response lets a cleared search restore the
         * full channel list.
         */
        public void setChannels(GetChannels.GetChannelsResponse response) {
            channelsResponse = response;
            channels = new ArrayList<>(response.getChannels());
            notifyDataSetChanged();
            success=true;
        }

        /**
         * Does not notify; the search listener calls notifyDataSetChanged afterwards. A null
         * result restores the cached full list, if one was fetched, and clears the term. A user
         * search lists contact matches before other user matches.
         */
        public void setSearchResults(Search.SearchResponse searchResults) {
            if(viewingChannels) {
                if(searchResults==null) {
                    if (channelsResponse != null) {
                        channels = new ArrayList<>(channelsResponse.getChannels());
                    }
                    searchTerm="";
                } else {
                    channels = new ArrayList<>(searchResults.getConclaveChannels().values());
                    searchTerm=searchResults.getQueryString();
                }
            } else {
                if(searchResults==null) {
                    if (allies != null) {
                        contacts = new ArrayList<>(allies.getConclaveUsers().values());
                    }
                    searchTerm="";
                } else {
                    ArrayList<ConclaveUser> searchContacts = new ArrayList<>(searchResults.getConclaveContacts().values());
                    searchContacts.addAll(searchResults.getConclaveUsers().values());
                    contacts=searchContacts;
                    searchTerm=searchResults.getQueryString();
                }
            }

        }

        /**
         * Passing true makes the placeholder row show the error text and the Retry button on its
         * next bind.
         */
        public void setHttpError(boolean success) {
            this.httpError=success;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemLayoutView;
            RecyclerView.ViewHolder viewHolder;

            if(viewType == EMPTY_VIEW){
                itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_empty,viewGroup, false);
                viewHolder = new EmptyViewHolder(itemLayoutView);
            } else if(viewType == NO_MATCHING_CONTACTS) {
                itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_no_matching_contacts,viewGroup, false);
                viewHolder = new NoResultsViewHolder(itemLayoutView);
            } else {
                itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_contacts,viewGroup, false);
                viewHolder = new ContactViewHolder(itemLayoutView);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            if (viewHolder instanceof ContactViewHolder) {
                ConclaveUser conclaveUser = null;
                ConclaveConversation channel = null;
                if(viewingChannels)
                    channel = channels.get(i);
                else
                    conclaveUser = contacts.get(i);
                ((ContactViewHolder) viewHolder).setItem(conclaveUser, channel, searchTerm);
            } else if (viewHolder instanceof  EmptyViewHolder) {
                if(httpError) {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Error loading contacts");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.VISIBLE);
                    ((EmptyViewHolder) viewHolder).retryButton.setText("Retry");
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            httpError=false;
                            success=false;
                            notifyDataSetChanged();
                            fetchContacts();
                        }
                    });
                } else if(success) {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("No Contacts");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
                } else {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Loading...");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * The empty view applies when both lists are empty and no search is active; mode switches
         * clear the other list, so this effectively tests the current one. The no-match view
         * applies when the current mode's list is empty during a search, for example a query for
         * "zz" that returns nothing.
         */
        @Override public int getItemViewType(int position){
            if((contacts.isEmpty() && searchTerm.isEmpty() && channels.isEmpty())){ //Empty view
                return EMPTY_VIEW;
            }
            else if(((contacts.isEmpty() && !viewingChannels) || (channels.isEmpty() && viewingChannels) )&& !searchTerm.isEmpty()){
                return NO_MATCHING_CONTACTS;
            }

            return super.getItemViewType(position);
        }

        /**
         * Never returns zero, so there is always a row in which to show loading, error or
         * no-results text. With 0 contacts the count is 1 (the placeholder); with 5 contacts it is
         * 5.
         */
        @Override
        public int getItemCount() {
            int size=1;
            if(viewingChannels) {
                if (channels.size() > 0)
                    size = channels.size();
            }else {
                if (contacts.size() > 0)
                    size = contacts.size();
            }
            return size;
        }

        /**
         * Fixed "No results found" row used only for a search that returned nothing in the current
         * mode.
         */
        private class NoResultsViewHolder extends RecyclerView.ViewHolder{

            private TextView message;

            public NoResultsViewHolder(View itemView) {
                super(itemView);
                message = (TextView) itemView.findViewById(R.id.no_results);
                message.setText("No results found");
            }
        }
    }
}
