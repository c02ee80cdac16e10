/*
 * Shows the organization's peer organizations in a scrolling list and opens a member screen when
 * one is tapped. When the view is created it builds the list and its adapter, wires the swipe
 * container, and starts a fetch. The fetch callbacks hand the response or an error flag to the
 * adapter and reattach it so every row is bound again. The adapter shows one placeholder row while
 * the list is empty, whose text comes from its error and success flags: loading, no peers, or an
 * error with a retry button.
 */
package com.belvivio.ui.tabbed_views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivio.api.user.GetOrganizations;
import com.belvivio.models.ConclaveOrganization;
import com.belvivio.ui.layout_management.EmptyViewHolder;
import com.belvivio.ui.primary.ExtendedOrgPeers;
import com.mikepenz.itemanimators.SlideDownAlphaAnimator;
import com.sygnul.sygnul.R;

import java.util.ArrayList;
import java.util.List;

public class TabExtendedOrgs extends Fragment {

    private LinearLayoutManager mLayoutManager;
    private View inflatedView;
    private RecyclerView mRecyclerView;
    private ContactAdapter contactAdapter;
    private SwipeRefreshLayout swipeContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The adapter, list and swipe container are all found inside this inflated view, so it
        // must exist before the setup methods run.
        inflatedView = inflater.inflate(R.layout.view_organization_list, container, false);

        setupRecyclerView();
        setupSwipeRefresh();
        // The first fetch starts here; later fetches come from the visibility hint, the refresh
        // listener and the retry button.
        fetchPeerOrgs();

        return inflatedView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The visibility hint can arrive before onCreateView, when the adapter, list and swipe
        // container are still null; the adapter check keeps the fetch from touching them until the
        // view is built.
        if (isVisibleToUser && contactAdapter != null) {
            fetchPeerOrgs();
        }
    }

    private void setupRecyclerView() {
        mRecyclerView = (RecyclerView) inflatedView.findViewById(R.id.list);
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new SlideDownAlphaAnimator());
        // The adapter starts with an empty list and both flags false, so the list first shows a
        // single Loading placeholder.
        contactAdapter = new ContactAdapter();
        mRecyclerView.setAdapter(contactAdapter);
    }

    private void setupSwipeRefresh() {
        //Setup swipe refresh container listeners
        swipeContainer = (SwipeRefreshLayout) inflatedView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchPeerOrgs();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // With the container disabled, a pull gesture does not start a refresh, although the
        // listener above is still registered.
        swipeContainer.setEnabled(false);
    }

    private void fetchPeerOrgs() {
        // The request's two callbacks update the shared swipe container, adapter and list fields,
        // so they rely on setupRecyclerView and setupSwipeRefresh having run first.
        new GetOrganizations(true) {

            @Override
            public void success(GetOrganizationsResponse response) {
                swipeContainer.setRefreshing(false);
                // setContacts does not notify the list; calling setAdapter again makes the list
                // drop its rows and bind them all from the new data.
                contactAdapter.setContacts(response);
                mRecyclerView.setAdapter(contactAdapter);
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                swipeContainer.setRefreshing(false);
                // Only the flag changes here, so any organizations from an earlier success stay in
                // the list; the error text appears only when that list is empty.
                contactAdapter.setHttpError(true);
                mRecyclerView.setAdapter(contactAdapter);
            }

        };
    }

    /**
     * Binds one organization row with just the name and icon visible, and opens the member screen
     * for that organization when the row is tapped.
     */
    private class ContactViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        /**
         * Set by setItem; onClick reads it, so a row has to be bound before its tap is handled.
         */
        private ConclaveOrganization sygnulOrgPeer;
        private TextView fullname, secondaryTitle, lastSeen;
        private Button contactButton;
        private ImageView userIcon;

        public ContactViewHolder(View itemView) {
            super(itemView);
            fullname = (TextView) itemView.findViewById(R.id.full_name);
            secondaryTitle = (TextView) itemView.findViewById(R.id.secondary_title);
            userIcon = (ImageView) itemView.findViewById(R.id.icon);
            lastSeen = (TextView) itemView.findViewById(R.id.last_seen);
            contactButton = (Button) itemView.findViewById(R.id.contact_button);

            // These views are in the row layout but are hidden for organization rows.
            lastSeen.setVisibility(View.GONE);
            contactButton.setVisibility(View.GONE);
            secondaryTitle.setVisibility(View.GONE);

            itemView.setOnClickListener(this);
        }

        private static final int ADD_CONTACT_CLICK = 1;
        private static final int REMOVE_CONTACT_CLICK = 2;
        private static final int START_CONVO_CLICK = 3;

        @Override
        public void onClick(View v) {
            // The receiving screen gets both the display name and the ID of the tapped
            // organization as extras.
            Intent showOrgMembers = new Intent(getContext(), ExtendedOrgPeers.class);
            showOrgMembers.putExtra("key_org_name", sygnulOrgPeer.getOrganizationName());
            showOrgMembers.putExtra("key_org_id", sygnulOrgPeer.getOrganizationID());
            startActivity(showOrgMembers);
        }

        public void setItem(ConclaveOrganization sygnulOrgPeer) {
            this.sygnulOrgPeer = sygnulOrgPeer;
            String nameText = sygnulOrgPeer.getOrganizationName();
            fullname.setText(nameText);
            userIcon.setImageDrawable(sygnulOrgPeer.generateOrganizationIcon());
        }

    }

    /**
     * Holds the organizations from the last successful response and chooses between real rows and
     * a single placeholder row.
     */
    private class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Any value other than the default type 0 that super.getItemViewType returns works here,
         * since it only has to tell the placeholder apart from organization rows.
         */
        private static final int EMPTY_VIEW = 10;

        private GetOrganizations.GetOrganizationsResponse peers;
        private List<ConclaveOrganization> orgPeers;
        private boolean httpError = false;
        /**
         * Together with httpError this picks the placeholder text: error first, then an empty
         * success, otherwise loading.
         */
        private boolean success = false;

        public ContactAdapter() {
            orgPeers = new ArrayList<>();
            success = false;
        }

        public void setContacts(GetOrganizations.GetOrganizationsResponse peers) {
            this.peers = peers;
            // Copies the map's values into a new list, so rows follow the map's iteration order.
            this.orgPeers = new ArrayList<>(peers.getSygnulOrganizations().values());
            success = true;
        }

        public void setHttpError(boolean error) {
            httpError = error;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemLayoutView;
            RecyclerView.ViewHolder holder;
            if (viewType == EMPTY_VIEW) {
                itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_empty, viewGroup, false);
                holder = new EmptyViewHolder(itemLayoutView);
            } else {
                itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_contacts, viewGroup, false);
                holder = new ContactViewHolder(itemLayoutView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            if (viewHolder instanceof ContactViewHolder) {
                // Only organization rows reach this branch, and they are created only when
                // orgPeers is not empty, so index i is within the list.
                ConclaveOrganization user = orgPeers.get(i);
                ((ContactViewHolder) viewHolder).setItem(user);
            } else if (viewHolder instanceof EmptyViewHolder) {
                // The error state is checked before success, so it wins when both flags are true.
                if (httpError) {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Error loading contacts");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.VISIBLE);
                    ((EmptyViewHolder) viewHolder).retryButton.setText("Retry");
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing both flags and notifying first makes the placeholder switch
                            // to Loading while the new fetch runs.
                            httpError = false;
                            success = false;
                            ContactAdapter.this.notifyDataSetChanged();
                            fetchPeerOrgs();
                        }
                    });
                } else if (success){
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Your organization currently does not have any peers.");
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
            // For example, with no organizations the single row at position 0 gets EMPTY_VIEW;
            // with three organizations, positions 0 to 2 all get the default type.
            return orgPeers.isEmpty() ? EMPTY_VIEW : super.getItemViewType(position);
        }

        // An empty list still shows one placeholder row
        @Override
        public int getItemCount() {
            // For example, three organizations give a count of 3, and none gives 1, which
            // getItemViewType turns into the placeholder.
            return orgPeers.size() > 0 ? orgPeers.size() : 1;
        }
    }

}
