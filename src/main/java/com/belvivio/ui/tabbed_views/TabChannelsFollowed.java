/*
 * Lists the channels the user follows but does not own, and opens a tapped channel in
 * Conversation. fetchChannels runs GetChannels when the view is created and again whenever the tab
 * becomes visible. Its result goes into ChannelAdapter, which drops channels owned by the session
 * user. The adapter keeps two flags, httpError and success, and while its list is empty it shows
 * one placeholder row reading loading, error with retry, or no channels, depending on those flags.
 * Each response or error sets the adapter on the RecyclerView again so the list is rebound.
 */
package com.belvivio.ui.tabbed_views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivio.api.channel.GetChannels;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.LogManager;
import com.belvivio.models.ConclaveConversation;
import com.belvivio.ui.layout_management.EmptyViewHolder;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.ui.primary.Conversation;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.itemanimators.SlideDownAlphaAnimator;
import com.sygnul.sygnul.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Channels tab 1: the channels the user follows (is subscribed to) but does not own.
 * Tapping one opens it.
 */
public class TabChannelsFollowed extends Fragment {

    private static final String TAG = "TabChannelsFollowed";

    private RecyclerView mRecyclerView;
    private ChannelAdapter channelAdapter;
    private View inflatedView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        inflatedView = inflater.inflate(R.layout.view_channels_followed, container, false);
        // The adapter must exist before fetchChannels runs, since its callbacks write into it.
        setupRecyclerView();
        fetchChannels();
        return inflatedView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The adapter check skips calls made before onCreateView, when no view or adapter exists
        // yet; after that, the list is fetched again each time the tab is shown.
        if (isVisibleToUser &&
                channelAdapter != null) {
            fetchChannels();
        }
    }

    private void setupRecyclerView() {
        mRecyclerView = (RecyclerView) inflatedView.findViewById(R.id.list);
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setItemAnimator(new SlideDownAlphaAnimator());

        channelAdapter = new ChannelAdapter();
        mRecyclerView.setAdapter(channelAdapter);
    }

    private void fetchChannels() {

        // The false argument is passed to GetChannels as is; all filtering down to followed
        // channels happens in setChannels.
        new GetChannels(false) {
            @Override
            public void success(GetChannels.GetChannelsResponse response) {
                channelAdapter.setChannels(response);
                // Setting the same adapter again makes the RecyclerView drop and rebind all rows,
                // showing the new data or state.
                mRecyclerView.setAdapter(channelAdapter);
            }

            @Override
            public void error(String error) {
                LogManager.printError(TAG, "Unable to fetch followed channels: " + error);
                // Only the flag changes, so channels from an earlier successful fetch remain, and
                // the error row appears only when the list is empty.
                channelAdapter.setHttpError(true);
                mRecyclerView.setAdapter(channelAdapter);
            }
        };
    }

    private class ChannelViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        private TextView fullname, secondaryTitle, lastSeen;
        private ImageView userIcon;
        private Button contactButton;
        private ConclaveConversation channel;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            fullname = (TextView) itemView.findViewById(R.id.full_name);
            secondaryTitle = (TextView) itemView.findViewById(R.id.secondary_title);
            userIcon = (ImageView) itemView.findViewById(com.wang.avi.R.id.icon);
            lastSeen = (TextView) itemView.findViewById(R.id.last_seen);
            contactButton = (Button) itemView.findViewById(R.id.contact_button);
            // The contact button, last-seen text and secondary line are hidden by default; setItem
            // shows the secondary line again for broadcast channels.
            contactButton.setVisibility(View.GONE);
            lastSeen.setVisibility(View.GONE);
            secondaryTitle.setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Opens the chat for the channel bound by setItem, passing its ID and name.
            Intent convIntent = new Intent(getContext(), Conversation.class);
            convIntent.putExtra("conversation_id", channel.getConversationID());
            convIntent.putExtra("conversationTitle", channel.getChannelName());
            startActivity(convIntent);
        }

        public void setItem(ConclaveConversation channel) {
            this.channel = channel;
            fullname.setText(ViewUtilities.capitalizeString(channel.getChannelName()));
            if (channel.isBroadcast()) {
                secondaryTitle.setVisibility(View.VISIBLE);
                secondaryTitle.setText("Broadcast Channel");
                userIcon.setImageDrawable(new IconicsDrawable(
                        getContext(), CommunityMaterial.Icon.cmd_rss).colorRes(R.color.conclave_purple));
            } else {
                // Hidden again explicitly because holders are reused: a row that showed a
                // broadcast channel may next show a normal one.
                secondaryTitle.setVisibility(View.GONE);
                userIcon.setImageDrawable(new IconicsDrawable(
                        getContext(), CommunityMaterial.Icon.cmd_hexagon_multiple).colorRes(R.color.conclave_purple));
            }
        }
    }

    private class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View type of the single placeholder row; it differs from the default type 0 that
         * getItemViewType returns for channel rows.
         */
        private static final int EMPTY_VIEW = 10;
        /**
         * With neither flag set, the placeholder reads "Loading..."; when both are set, httpError
         * wins because it is checked first.
         */
        private boolean httpError = false;
        private boolean success = false;
        private List<ConclaveConversation> channels = new ArrayList<>();

        /**
         * Keeps the channels of the response that somebody else owns: the owned ones are on the "Owned" tab.
         */
        public void setChannels(GetChannels.GetChannelsResponse channelsResponse) {
            // Compares each channel's owner ID with the session user's ID; for example, of three
            // channels with one owned by the user, two are kept. It also clears any earlier error
            // and marks the load as done.
            String userID = SessionManager.getUserIDBasedOnSession();
            List<ConclaveConversation> followedChannels = new ArrayList<>();
            for (ConclaveConversation channel : channelsResponse.getChannels()) {
                if (!channel.getChannelOwnerID().equals(userID)) {
                    followedChannels.add(channel);
                }
            }
            this.channels = followedChannels;
            this.httpError = false;
            this.success = true;
        }

        public void setHttpError(boolean error) {
            this.httpError = error;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            View itemLayoutView;
            if (viewType == EMPTY_VIEW) {
                itemLayoutView = LayoutInflater.from(
                        viewGroup.getContext()).
                        inflate(R.layout.listview_empty, viewGroup, false);
                holder = new EmptyViewHolder(itemLayoutView);
            } else {
                itemLayoutView = LayoutInflater
                        .from(viewGroup.getContext())
                        .inflate(R.layout.adapter_contacts, viewGroup, false);
                holder = new ChannelViewHolder(itemLayoutView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof ChannelViewHolder) {
                ((ChannelViewHolder) viewHolder).setItem(channels.get(position));
            } else if (viewHolder instanceof EmptyViewHolder) {
                if (httpError) {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Error fetching channels");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.VISIBLE);
                    ((EmptyViewHolder) viewHolder).retryButton.setText("Retry");
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry clears both flags and refreshes first, so the placeholder
                            // switches to "Loading..." while the new request runs.
                            httpError = false;
                            success = false;
                            notifyDataSetChanged();
                            fetchChannels();
                        }
                    });
                } else if (success) {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Not following any channels");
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
            // An empty list gives its one row the EMPTY_VIEW type, so onCreateViewHolder inflates
            // the empty layout.
            if (channels.isEmpty()) {
                return EMPTY_VIEW;
            }
            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            // Returns 1 for an empty list to make room for the placeholder; for example, 0
            // channels gives a count of 1 with type EMPTY_VIEW, while 3 channels give 3 channel
            // rows.
            if (channels.size() > 0) {
                return channels.size();
            } else {
                return 1;
            }
        }
    }
}
