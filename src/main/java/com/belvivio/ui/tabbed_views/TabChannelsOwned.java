/*
 * Shows the signed-in user's channel list in a fragment, lets the user search it, and runs each
 * channel's enter, join and delete actions from that list. fetchChannels loads the list into
 * ContactAdapter, and each search response replaces the adapter's rows until the query is cleared.
 * Row taps go to ContactViewHolder. It either opens a bottom sheet with Enter and Delete, or asks
 * to join: it fetches the channel key, re-encrypts it with the user's media cert and registers the
 * user as a subscriber. The views must be built by setupRecyclerView and setupSwipeRefresh before
 * any fetch callback can run.
 */
package com.belvivio.ui.tabbed_views;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.belvivio.api.channel.ChannelKey;
import com.belvivio.api.channel.ChannelUpdate;
import com.belvivio.api.channel.DeleteChannel;
import com.belvivio.api.channel.GetChannels;
import com.belvivio.api.search.Search;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.models.ConclaveConversation;
import com.belvivio.ui.dialogs.GenericAlertDialogProvider;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.ui.layout_management.EmptyViewHolder;
import com.belvivio.ui.layout_management.FooterViewHolder;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.ui.primary.ChannelCreation;
import com.belvivio.ui.primary.Conversation;
import com.belvivio.utilities.MiscUtils;
import com.torvanix.library.CCC;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.itemanimators.SlideDownAlphaAnimator;
import com.sygnul.sygnul.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TabChannelsOwned extends Fragment {

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ContactAdapter contactAdapter;
    private SearchResultsAdapter searchAdapter;
    private RecyclerView mRecyclerViewSearch;
    private TextView searchTitle;

    private SwipeRefreshLayout swipeContainer;
    /**
     * Latest query text from the search view. Responses are accepted only when their query string
     * still equals this value.
     */
    private String searchTerm = "";
    /**
     * When true, accepted search responses are also pushed into searchAdapter. It is set once the
     * search list exists.
     */
    private boolean showResults = false;
    private View inflatedView;
    /**
     * Last search response that was accepted, or null when the query is empty. It lives on the
     * fragment rather than the view, so setupRecyclerView can hand it to a newly built search
     * adapter.
     */
    private Search.SearchResponse actionSearchResults = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        inflatedView = inflater.inflate(R.layout.view_contacts_tab, container, false);
        // The order matters: fetchChannels' callbacks touch contactAdapter, mRecyclerView and
        // swipeContainer, so all three must exist before the fetch starts.
        setupRecyclerView();
        setupSwipeRefresh();
        fetchChannels();
        return inflatedView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and neither the search view nor the
        // add-channel item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility hints can arrive before onCreateView has built the adapter. The null check
        // skips refetching until the views exist.
        if (isVisibleToUser &&
                contactAdapter != null) {
            fetchChannels();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.channels_tab_menu, menu);
        SearchView searchView = (SearchView)
                menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView handle submit its default way. All searching
                // is driven by onQueryTextChange instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchTerm = newText;
                // Every non-empty keystroke starts a new Search. The trailing flags are passed
                // through unchanged, and constructing the anonymous subclass is the only step
                // taken to start it.
                if (newText.length() > 0) {
                    new Search(searchTerm,
                            false,
                            false,
                            true) {
                        @Override
                        public void success(Search.SearchResponse searchResponse) {
                            // Handle results only if they match the search term at the time
                            // the request returns.
                            if (searchTerm.contentEquals(searchResponse.getQueryString())) {
                                actionSearchResults = searchResponse;
                                contactAdapter.setSearchResults(searchResponse);
                                contactAdapter.notifyDataSetChanged();
                                if (showResults) {
                                    searchAdapter.setSearchResults(searchResponse);
                                    searchAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                        // Failed searches leave the current rows as they are.
                        @Override
                        public void error(String userDisplayableErrorMsg) {
                            // Do nothing for now
                        }
                    };
                } else {
                    // An empty query clears the search state. ContactAdapter then rebuilds its
                    // rows from the last full channel response, and searchAdapter drops to zero
                    // rows.
                    actionSearchResults = null;
                    contactAdapter.setSearchResults(null);
                    searchAdapter.setSearchResults(null);
                    contactAdapter.notifyDataSetChanged();
                    searchAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // While search is expanded the main list is hidden and the search title shown.
                // Collapsing reverses this. Returning true from both lets the action view actually
                // expand and collapse.
                mRecyclerView.setVisibility(View.GONE);
                searchTitle.setVisibility(View.VISIBLE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mRecyclerView.setVisibility(View.VISIBLE);
                searchTitle.setVisibility(View.GONE);
                return true;
            }
        });

        searchView.setQueryHint("Search");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The add item opens the channel creation screen. The list is refreshed later through
            // the visibility hint or swipe path, not here.
            case R.id.channel_add:
                Intent channelIntent = new Intent(getContext(), ChannelCreation.class);
                startActivity(channelIntent);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void setupRecyclerView() {
        mRecyclerView = (RecyclerView) inflatedView.findViewById(R.id.list);
        // Two lists share this layout: the main channel list and a separate search-results list,
        // each with its own layout manager and animator.
        mRecyclerView.setNestedScrollingEnabled(true);

        mRecyclerViewSearch = (RecyclerView) inflatedView.findViewById(R.id.searchResults);
        mRecyclerViewSearch.setNestedScrollingEnabled(true);
        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(getContext());
        LinearLayoutManager mLayoutManagerSearch = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new SlideDownAlphaAnimator());

        mRecyclerViewSearch.setLayoutManager(mLayoutManagerSearch);
        mRecyclerViewSearch.setItemAnimator(new SlideDownAlphaAnimator());

        contactAdapter = new ContactAdapter();
        searchAdapter = new SearchResultsAdapter();
        mRecyclerView.setAdapter(contactAdapter);
        mRecyclerViewSearch.setAdapter(searchAdapter);
        // From here on, search replies also update searchAdapter.
        showResults = true;
        // A search response kept from an earlier view is applied straight away. Otherwise the
        // search list starts with no rows.
        searchAdapter.setSearchResults(actionSearchResults);

        if (actionSearchResults != null) {
            searchAdapter.notifyItemRangeInserted(0, actionSearchResults.getConclaveUsers().size());
        } else {
            searchAdapter.notifyDataSetChanged();
        }

        searchTitle = (TextView) inflatedView.findViewById(R.id.searchTitle);
        // The search title starts hidden and is shown only while the search action is expanded.
        searchTitle.setVisibility(View.GONE);
    }

    private void setupSwipeRefresh() {
        swipeContainer = (SwipeRefreshLayout) inflatedView.findViewById(R.id.swipeContainer);
        // The listener is wired, but the gesture is disabled below. In practice fetches come from
        // view creation, the visibility hint and the Retry button.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchChannels();
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        swipeContainer.setEnabled(false);
    }

    private void fetchChannels() {

        // The request starts on construction. Both callbacks stop any refresh spinner and set the
        // adapter again, which makes the list rebind from scratch.
        new GetChannels(true) {
            @Override
            public void success(GetChannels.GetChannelsResponse response) {
                swipeContainer.setRefreshing(false);
                // setChannels also marks the load as successful. An empty result then shows "No
                // Channels" instead of "Loading...".
                contactAdapter.setChannels(response);
                mRecyclerView.setAdapter(contactAdapter);
            }

            @Override
            public void error(String error) {
                swipeContainer.setRefreshing(false);
                // The flag makes the placeholder row show the error text and a Retry button, but
                // only while the channel list is empty.
                contactAdapter.setHttpError(true);
                mRecyclerView.setAdapter(contactAdapter);
            }
        };
    }

    /**
     * Row for one channel, reused by both adapters. Clicks depend on the channel stored by
     * setItem, so setItem must run before the row can be tapped.
     */
    private class ContactViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        /**
         * The row uses the contacts layout, so fields such as lastSeen and the button are hidden
         * in the constructor.
         */
        private TextView fullname, secondaryTitle, lastSeen;
        private ImageView userIcon;
        private Button contactButton;

        // BottomSheet switches
        private final static int ENTER_CHANNEL_CLICK = 1;
        /**
         * These constants are the bottom sheet item ids. The sheet passes them back as "which",
         * and handleOptionsSwitch dispatches on them.
         */
        private final static int DELETE_CHANNEL_CLICK = 2;
        private ConclaveConversation channel;

        public ContactViewHolder(View itemView) {
            super(itemView);
            fullname = (TextView) itemView.findViewById(R.id.full_name);
            secondaryTitle = (TextView) itemView.findViewById(R.id.secondary_title);
            userIcon = (ImageView) itemView.findViewById(com.wang.avi.R.id.icon);
            lastSeen = (TextView) itemView.findViewById(R.id.last_seen);
            contactButton = (Button) itemView.findViewById(R.id.contact_button);
            contactButton.setVisibility(View.GONE);
            lastSeen.setVisibility(View.GONE);
            secondaryTitle.setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            BottomSheet.Builder builder = new BottomSheet.Builder(getActivity());
            builder.title(channel.getChannelName());
            builder.icon(userIcon.getDrawable());
            // Subscribers get a sheet with Enter, plus Delete only when the channel owner id
            // equals the session user id. Non-subscribers get a yes/no prompt to join.
            if (channel.getIsSubscriber()) {
                builder.sheet(
                        ENTER_CHANNEL_CLICK,
                        new IconicsDrawable(
                                getContext(), CommunityMaterial.Icon.cmd_arrow_right_bold)
                                .colorRes(R.color.icon_tint).paddingDp(2), "Enter Channel");
                // Ownership is checked here, so non-owners are never offered Delete.
                if (channel.getChannelOwnerID().equals(SessionManager.getUserIDBasedOnSession())) {
                    builder.sheet(
                            DELETE_CHANNEL_CLICK,
                            new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_delete_forever)
                                    .colorRes(R.color.icon_tint).paddingDp(2), "Delete Channel");
                }
                builder.listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        handleOptionsSwitch(which);
                    }
                });
                builder.show();
            } else {
                // Broadcast channels are phrased as subscribing, for example "Subscribe to News?".
                // Other channels read "Join News?".
                String joinPrefix = channel.isBroadcast()
                    ? "Subscribe to "
                    : "Join ";
                MiscUtils.onClickMessageNoTitle(
                    getContext(),
                    joinPrefix +
                    channel.getChannelName() +
                    "?",
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialogInterface, int i) {
                        addSelfToChannel();
                      }
                    });
            }
        }

        /**
         * Runs two requests in sequence: fetch the channel key, then add the user as a subscriber
         * with that key re-encrypted for them. Each of the five exit paths (null key, key error,
         * encryption exception, update success, update error) dismisses the progress dialog
         * through the static call.
         */
        private void addSelfToChannel() {
            final ProgressDialogHandler progress =
                    new ProgressDialogHandler(getContext(), "Joining channel...");
            progress.showDialog();
            new ChannelKey(channel.getConversationID()) {
                @Override
                public void success(byte[] decryptedKey) {
                    // A null key still arrives through success, so it is handled here as "key
                    // unavailable" rather than through error.
                    if (decryptedKey == null) {
                        ProgressDialogHandler.dismissDialog();
                        MiscUtils.simpleAlert(getContext(),
                                "Unable to retrieve channel key. This channel may be out of date " +
                                        "and has not been updated by the channel owner. Please try " +
                                        "again at a later date.");
                    } else {
                        byte[] encryptedUserChannelKey;
                        try {
                            // The decrypted channel key is re-encrypted with the current user's
                            // media cert bytes and an empty third argument. The result is what
                            // gets stored for this subscriber.
                            encryptedUserChannelKey = CCC.ccc_encrypt_blobkey(
                                    decryptedKey,
                                    KeyManager.getKeys().getMediaCert().getBytes(),
                                    new byte[0]);
                            new ChannelUpdate(channel.getConversationID()) {
                                @Override
                                public void success() {
                                    ProgressDialogHandler.dismissDialog();
                                    MiscUtils.genericLongToast("Now subscribed to " +
                                            channel.getChannelName());
                                    // Enter the channel after subscription
                                    Intent launchIntent = new Intent(getContext(), Conversation.class);

                                    // These extras open the conversation by id with the channel
                                    // name as its title. activityStackCleared is set only on this
                                    // join path.
                                    launchIntent.putExtra("conversation_id", channel.getConversationID());
                                    launchIntent.putExtra("conversationTitle", channel.getChannelName());
                                    launchIntent.putExtra("activityStackCleared", true);
                                    startActivity(launchIntent);
                                }

                                @Override
                                public void error(String userDisplayableErrorMsg) {
                                    ProgressDialogHandler.dismissDialog();
                                    MiscUtils.genericLongToast(
                                            "Error adding user to channel " +
                                                    userDisplayableErrorMsg);
                                }

                            }.addSubscriber(SessionManager.getUserIDBasedOnSession(),
                                            encryptedUserChannelKey);
                        } catch (IOException e) {
                            // An IOException anywhere in the try block, including while starting
                            // the update, ends here with a toast.
                            e.printStackTrace();
                            ProgressDialogHandler.dismissDialog();
                            MiscUtils.genericLongToast("Error encrypting media cert");
                        }
                    }
                }

                @Override
                public void error(String error) {
                    ProgressDialogHandler.dismissDialog();
                    MiscUtils.simpleAlert(getContext(),
                            "Unable to retrieve channel key." + error);
                }

            };
        }

        /**
         * Receives the sheet item id. Enter opens the conversation without activityStackCleared,
         * Delete goes to confirmation, and any other id does nothing.
         */
        private void handleOptionsSwitch(int switchCase) {
            switch (switchCase) {
                case ENTER_CHANNEL_CLICK:
                    Intent convIntent = new Intent(getContext(), Conversation.class);
                    convIntent.putExtra("conversation_id", channel.getConversationID());
                    convIntent.putExtra("conversationTitle", channel.getChannelName());
                    startActivity(convIntent);
                    break;
                case DELETE_CHANNEL_CLICK:
                    leaveChannel();
                    break;
                } // switch
            }

        /**
         * Asks for a destructive confirmation before deleting. Cancel has a null listener, so it
         * only closes the dialog.
         */
        private void leaveChannel() {
            new AlertDialog.Builder(getContext(),
                    R.style.AlertDialogCustomDestructive)
                    .setMessage("Are you sure you want to delete this channel?" +
                            " All subscribers, including yourself, will lose access to all channel" +
                            " content permanently.")
                    .setPositiveButton("Delete Channel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final ProgressDialogHandler progressDialogHandler =
                                    new ProgressDialogHandler(getContext(), "Deleting channel...");
                            progressDialogHandler.showDialog();

                            // On success only the main list is updated, by removing this channel's
                            // row. On failure the server's message appears under a fixed heading.
                            new DeleteChannel(channel.getConversationID()) {
                                @Override
                                public void success() {
                                    ProgressDialogHandler.dismissDialog();
                                    // Remove the channel from the list view
                                    contactAdapter.removeChannel(channel);
                                }

                                @Override
                                public void error(String userDisplayableErrorMsg) {
                                    ProgressDialogHandler.dismissDialog();
                                    String errorMessage = "Error deleting channel\n\n" +
                                            userDisplayableErrorMsg;
                                    GenericAlertDialogProvider
                                        .getAlertBuilder(getContext())
                                        .setMessage(errorMessage)
                                        .setPositiveButton("OK", null)
                                        .show();
                                }
                            };
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }

        /**
         * Bolds every case-insensitive match of the search term. Pattern.quote treats the term
         * literally, and quoteReplacement stops "$" or "\" in it from being read as group
         * references. The bold text uses the term as typed, so "Chess Club" searched with "chess"
         * becomes "<b>chess</b> Club". An empty term yields only empty bold tags, which render as
         * nothing.
         */
        private Spanned highlightSearchTerm(String textField, String searchTerm) {
            String newText = textField.replaceAll(
                    "(?i)" + Pattern.quote(searchTerm), "<b>" + Matcher.quoteReplacement(searchTerm) + "</b>");
            return Html.fromHtml(newText);
        }

        /**
         * Rows are recycled, so the secondary title is reset to hidden first and then shown again
         * only where a case applies.
         */
        public void setItem(ConclaveConversation channel, String searchTerm) {
            this.channel = channel;
            String nameText = ViewUtilities.capitalizeString(channel.getChannelName());
            secondaryTitle.setVisibility(View.GONE);
            // "Owned" is shown for the user's own channels. During a search, "Broadcast Channel"
            // overrides it for broadcast channels.
            if (channel.getChannelOwnerID().equals(SessionManager.getUserIDBasedOnSession())) {
                secondaryTitle.setVisibility(View.VISIBLE);
                secondaryTitle.setText("Owned");
            }
            fullname.setText(highlightSearchTerm(nameText, searchTerm));
            // With a search term, the icon shows subscription state: a check for subscribed, a
            // plus for joinable. Without one, it shows the channel kind: broadcast or group.
            if (!MiscUtils.isEmpty(searchTerm)) {
                if (channel.isBroadcast()) {
                    secondaryTitle.setVisibility(View.VISIBLE);
                    secondaryTitle.setText("Broadcast Channel");
                }
                if (channel.getIsSubscriber()) {
                    userIcon.setImageDrawable(new IconicsDrawable(
                            getContext(), CommunityMaterial.Icon.cmd_checkbox_marked_circle_outline).colorRes(R.color.conclave_purple));
                } else {
                    userIcon.setImageDrawable(new IconicsDrawable(
                            getContext(), CommunityMaterial.Icon.cmd_plus_circle_outline).colorRes(R.color.conclave_purple));
                }
            } else {
                if (channel.isBroadcast()) {
                    userIcon.setImageDrawable(new IconicsDrawable(
                            getContext(), CommunityMaterial.Icon.cmd_rss).colorRes(R.color.conclave_purple));
                } else {
                    userIcon.setImageDrawable(new IconicsDrawable(
                            getContext(), CommunityMaterial.Icon.cmd_hexagon_multiple).colorRes(R.color.conclave_purple));
                }
            }
        }
    }

    /**
     * Backs the main list. It holds either the full channel list or the channels from the current
     * search, and shows one placeholder row when that list is empty.
     */
    private class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * These view types are kept apart from the default type 0 that super.getItemViewType
         * returns for channel rows.
         */
        private static final int EMPTY_VIEW = 10;
        private static final int NO_MATCHING_CONTACTS = 11;
        /**
         * Together these flags pick the placeholder text. httpError wins over success, and with
         * neither set the row shows "Loading...".
         */
        private boolean httpError = false;
        private boolean success = false;
        private List<ConclaveConversation> channels = new ArrayList<>();
        private String searchTerm = "";
        /**
         * Kept so that clearing a search can restore the full list without another fetch.
         */
        private GetChannels.GetChannelsResponse channelsResponse;

        public ContactAdapter() {
            this.success = false;
        }

        public void setChannels(GetChannels.GetChannelsResponse channelsResponse) {
            this.channelsResponse = channelsResponse;
            this.channels = channelsResponse.getChannels();
            this.success = true;
        }

        public void setSearchResults(Search.SearchResponse searchResults) {
            if (searchResults == null) {
                if (this.channelsResponse != null) {
                    // A copy is made, so later removals change the copy and not the response's
                    // list. Before any successful fetch, the current rows are left as they are.
                    this.channels = new ArrayList<>(channelsResponse.getChannels());
                }
                this.searchTerm = "";
            } else {
                // Search results replace the rows. Their query string becomes the term that rows
                // highlight and that selects the no-match placeholder.
                this.channels = new ArrayList<>(searchResults.getConclaveChannels().values());
                this.searchTerm = searchResults.getQueryString();
            }
        }

        public void removeChannel(ConclaveConversation removedChannel) {
            // The index is read before removal because the remove notification needs the row's old
            // position.
            int position = channels.indexOf(removedChannel);
            channels.remove(removedChannel);

            notifyItemRemoved(position);
        }

        public void setHttpError(boolean error) {
            this.httpError = error;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            View itemLayoutView;
            // Each branch hides the search title.
            if (viewType == EMPTY_VIEW) {
                searchTitle.setVisibility(View.GONE);
                itemLayoutView = LayoutInflater.from(
                        viewGroup.getContext()).
                        inflate(R.layout.listview_empty, viewGroup, false);
                holder = new EmptyViewHolder(itemLayoutView);
            } else if (viewType == NO_MATCHING_CONTACTS) {
                searchTitle.setVisibility(View.GONE);
                itemLayoutView = LayoutInflater.from(
                        viewGroup.getContext()).
                        inflate(R.layout.adapter_no_matching_contacts, viewGroup, false);
                holder = new NoResultsViewHolder(itemLayoutView);
            } else {
                searchTitle.setVisibility(View.GONE);
                itemLayoutView = LayoutInflater
                        .from(viewGroup.getContext())
                        .inflate(R.layout.adapter_contacts, viewGroup, false);
                holder = new ContactViewHolder(itemLayoutView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof ContactViewHolder) {
                ConclaveConversation channel = channels.get(position);
                ((ContactViewHolder) viewHolder).setItem(channel, searchTerm);
            } else if (viewHolder instanceof EmptyViewHolder) {
                if (httpError) {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Error fetching channels");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.VISIBLE);
                    ((EmptyViewHolder) viewHolder).retryButton.setText("Retry");
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing both flags and notifying first rebinds the placeholder as
                            // "Loading..." while the new fetch runs.
                            httpError = false;
                            success = false;
                            notifyDataSetChanged();
                            fetchChannels();
                        }
                    });
                } else if (success) {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("No Channels");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
                } else {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Loading...");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // An empty list with no search term means loading, error or no channels. An empty list
            // with a term means nothing matched.
            if (channels.isEmpty() && searchTerm.isEmpty()) {
                return EMPTY_VIEW;
            } else if (channels.isEmpty() && !searchTerm.isEmpty()) {
                return NO_MATCHING_CONTACTS;
            }

            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            // With no channels a single row is still reported, so the placeholder chosen by
            // getItemViewType can be shown.
            if (channels.size() > 0) {
                return channels.size();
            } else {
                return 1;
            }
        }

        private class NoResultsViewHolder extends RecyclerView.ViewHolder {
            private TextView message;

            public NoResultsViewHolder(View itemView) {
                super(itemView);
                // The message is fixed when the holder is built, and onBindViewHolder does not
                // bind this holder.
                message = (TextView) itemView.findViewById(R.id.no_results);
                message.setText("No results found from Contacts");
            }
        }
    }

    /**
     * Backs the separate search list. It holds only the channels from the last accepted search
     * response and stays empty while there is no search term.
     */
    private class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int NO_RESULTS = 10;
        private boolean httpError = false;
        private boolean successButEmpty = false;
        private List<ConclaveConversation> searchResults = new ArrayList<>();
        private String searchTerm = "";

        /**
         * Passing null clears both the results and the term, which drops the item count to zero.
         */
        public void setSearchResults(Search.SearchResponse searchResults) {
            if (searchResults == null) {
                this.searchResults = new ArrayList<>();
                this.searchTerm = "";
            } else {
                this.searchResults = new ArrayList<>(searchResults.getConclaveChannels().values());
                this.searchTerm = searchResults.getQueryString();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            View itemLayoutView;
            if (viewType == NO_RESULTS) {
                itemLayoutView = LayoutInflater.from(
                        viewGroup.getContext()).
                        inflate(R.layout.adapter_no_matching_contacts, viewGroup, false);
                holder = new NoResultsViewHolder(itemLayoutView);
            } else {
                itemLayoutView = LayoutInflater
                        .from(viewGroup.getContext())
                        .inflate(R.layout.adapter_contacts, viewGroup, false);
                holder = new ContactViewHolder(itemLayoutView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Channel rows are bound with the response's query string, so the matches appear in
            // bold.
            if (viewHolder instanceof ContactViewHolder) {
                ConclaveConversation conversation = searchResults.get(position);
                ((ContactViewHolder) viewHolder).setItem(conversation, searchTerm);
            } else if (viewHolder instanceof EmptyViewHolder) {
                if (httpError) {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Error loading channels");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.VISIBLE);
                    ((EmptyViewHolder) viewHolder).retryButton.setText("Retry");
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fetchChannels();
                        }
                    });
                } else if (successButEmpty) {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("No Channels");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
                } else {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Loading...");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.VISIBLE);
                }
            } else if (viewHolder instanceof FooterViewHolder) {
            }
        }


        @Override
        public int getItemViewType(int position) {
            // The no-results type is used only when a term exists but matched nothing. In that
            // case getItemCount reports one row.
            if (searchTerm.isEmpty() || !searchResults.isEmpty()) {
                return super.getItemViewType(position);
            } else {
                return NO_RESULTS;
            }
        }

        @Override
        public int getItemCount() {
            // No term gives no rows, results give one row each, and a term with no matches gives
            // the single "No channels found" row.
            if (searchTerm.isEmpty()) {
                return 0;
            } else if (searchResults.size() > 0) {
                return searchResults.size();
            } else {
                return 1;
            }
        }

        private class NoResultsViewHolder extends RecyclerView.ViewHolder {
            private TextView message;

            public NoResultsViewHolder(View itemView) {
                super(itemView);
                message = (TextView) itemView.findViewById(R.id.no_results);
                // The text is set once when the holder is built. No binding happens later.
                message.setText("No channels found");
            }
        }
    }
}
