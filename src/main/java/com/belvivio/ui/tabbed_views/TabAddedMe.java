/*
 * Shows the users returned by a GetAllies request in a swipe-refresh list, with one placeholder
 * row for the loading, error and no-results states. Creating the view builds the list and starts a
 * fetch, and each later fetch is started when the tab becomes visible, when Retry is pressed, or
 * after a contact is added or removed. The fetch callbacks hand the result to the shared
 * ContactAdapter and reattach it to the RecyclerView. Each ContactViewHolder binds one user,
 * offers actions through a bottom sheet and an inline button, and calls back into the adapter
 * after a successful add or remove so the list is fetched again.
 */
package com.belvivio.ui.tabbed_views;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.belvivio.api.user.Contact;
import com.belvivio.api.user.GetAllies;
import com.belvivio.models.ConclaveUser;
import com.belvivio.ui.dialogs.GenericAlertDialogProvider;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.ui.layout_management.EmptyViewHolder;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.ui.primary.Conversation;
import com.belvivio.ui.primary.UserProfile;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.itemanimators.SlideDownAlphaAnimator;
import com.sygnul.sygnul.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment listing users who have added the current user
 */
public class TabAddedMe extends Fragment {
    /**
     * Root of the inflated layout; the setup methods look up their views in it, so it must be
     * assigned before either setup method runs.
     */
    private View inflatedView;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Stays null until onCreateView runs, and setUserVisibleHint uses that to tell whether the
     * views exist yet.
     */
    private ContactAdapter contactAdapter;
    private SwipeRefreshLayout swipeContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: the fetch callbacks use swipeContainer, contactAdapter and
        // mRecyclerView, so both setup methods must run before fetchContacts.
        inflatedView = inflater.inflate(R.layout.view_added_me, container, false);
        setupRecyclerView();
        setupSwipeRefresh();
        fetchContacts();
        return inflatedView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before onCreateView, when contactAdapter and the views are still
        // null; fetching then would make the callbacks dereference null fields, so the fetch runs
        // only once the adapter exists.
        if(isVisibleToUser)
        {
            if(contactAdapter!=null){
                fetchContacts();
            }
        }
    }


    private void setupRecyclerView() {
        mRecyclerView = (RecyclerView) inflatedView.findViewById(R.id.added_me_list);
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new SlideDownAlphaAnimator());

        // One adapter instance is kept for the fragment's lifetime, and each fetch updates its
        // state rather than building a new one.
        contactAdapter = new ContactAdapter();
        mRecyclerView.setAdapter(contactAdapter);
    }

    private void setupSwipeRefresh() {
        swipeContainer = (SwipeRefreshLayout) inflatedView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchContacts();
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // With the swipe gesture disabled, the refresh listener is not reached by pulling, and
        // fetches come from visibility changes, Retry and contact changes instead.
        swipeContainer.setEnabled(false);
    }

    /**
     * The GetAllies instance is created and not kept, and only its success or error override
     * reports back. Both paths stop the refresh indicator and then call setAdapter with the same
     * adapter, which makes the RecyclerView drop its current rows and bind every row again instead
     * of relying on a notify call.
     */
    private void fetchContacts(){
        new GetAllies(true){
            @Override
            public void success(GetAllies.GetAlliesResponse allies){
                swipeContainer.setRefreshing(false);
                contactAdapter.setContacts(allies);
                mRecyclerView.setAdapter(contactAdapter);
            }
            @Override
            public void error(String userDisplayableErrorMsg){
                swipeContainer.setRefreshing(false);
                contactAdapter.setHttpError(true);
                mRecyclerView.setAdapter(contactAdapter);
            }
        };
    }

    /**
     * Generic recycler view adapter for contacts list
     */
    private class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * View type for the single placeholder row; any value other than the default type 0 used
         * for contact rows would work here.
         */
        private static final int EMPTY_VIEW = 10;
        private GetAllies.GetAlliesResponse allies;
        /**
         * httpError and success together pick the placeholder text. An error wins over success,
         * and when neither is set the row shows the loading spinner.
         */
        private boolean httpError = false;
        private boolean success = false;
        private List<ConclaveUser> contacts = new ArrayList<>();

        public ContactAdapter()
        {
            success = false;
        }

        /**
         * Builds a fresh list from the values of the response's user collection, so the rows
         * follow that collection's iteration order. Setting success makes an empty result show the
         * "Nobody has added you" text instead of the loading text.
         */
        public void setContacts(GetAllies.GetAlliesResponse allies)
        {
            this.allies = allies;
            contacts =  new ArrayList<>(allies.getConclaveUsers().values());
            success = true;
        }

        /**
         * Flags the bound user object at once so its bottom sheet shows the right option, then
         * fetches the whole list again so the rows reflect the server result.
         */
        public void addContact(ConclaveUser newContact){
            newContact.setIsContact(true);
            fetchContacts();
        }

        /**
         * Does the same as addContact with the flag cleared: the local object changes first and a
         * full fetch follows.
         */
        public void removeContact(ConclaveUser removedContact){
            removedContact.setIsContact(false);
            fetchContacts();
        }

        public void setHttpError(boolean error){
            this.httpError = error;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            // Only the EMPTY_VIEW type from getItemViewType gets the placeholder layout, and every
            // other type gets a contact row.
            if(viewType == EMPTY_VIEW){
                View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_empty, viewGroup, false);
                holder = new EmptyViewHolder(itemLayoutView);
            }
            else {
                View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_contacts, viewGroup, false);
                holder = new ContactViewHolder(itemLayoutView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            // Dispatching on the holder's class rather than on the position means the contacts
            // list is indexed only when it is non-empty.
            if(viewHolder instanceof ContactViewHolder){
                ConclaveUser user = contacts.get(position);
                ((ContactViewHolder) viewHolder).setItem(user);
            }
            else if(viewHolder instanceof EmptyViewHolder){
                // In the error state the retry button is shown and wired up. Its handler clears
                // both flags and notifies first, so the row is bound again in the loading state
                // with the spinner visible before the new fetch is issued.
                if(httpError){
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Error loading contacts");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.VISIBLE);
                    ((EmptyViewHolder) viewHolder).retryButton.setText("Retry");
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            httpError = false;
                            success = false;
                            notifyDataSetChanged();
                            fetchContacts();
                        }
                    });
                }
                else if(success) {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Nobody has added you");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
                }
                else {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Loading...");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            // For example, with no contacts the count is 1 and position 0 reports type 10, so a
            // placeholder holder is created; with three contacts the count is 3 and each position
            // reports the default type 0.
            return contacts.isEmpty() ? EMPTY_VIEW : super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            // Reports one row when the list is empty so that the placeholder is always drawn.
            return (contacts.size() > 0)? contacts.size() : 1;
        }

    }

    private class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * These ids are attached to the bottom sheet entries and come back as the which argument
         * of the sheet's listener, where handleOptionsSwitch matches them.
         */
        private final static int ADD_CONTACT_CLICK = 1;
        private final static int REMOVE_CONTACT_CLICK = 2;
        private final static int START_CONVO_CLICK = 3;
        private final static int VIEW_PROFILE_CLICK = 4;
        /**
         * Assigned in setItem; the click handlers and the contact requests read it, so a holder
         * must be bound before any of its actions run.
         */
        private ConclaveUser conclaveUser;
        private ImageView userIcon;
        private TextView fullname;
        private TextView secondaryTitle;
        private TextView lastSeen;
        private Button contactButton;

        public ContactViewHolder(View itemView) {
            super(itemView);
            this.fullname = (TextView) itemView.findViewById(R.id.full_name);
            this.secondaryTitle = (TextView) itemView.findViewById(R.id.secondary_title);
            this.userIcon = (ImageView) itemView.findViewById(R.id.icon);
            this.lastSeen = (TextView) itemView.findViewById(R.id.last_seen);
            this.contactButton = (Button) itemView.findViewById(R.id.contact_button);
            // The last seen field is hidden for every row in this list.
            lastSeen.setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // Builds the sheet fresh on each tap, titled with the user's name and current icon.
            // The entries are View Profile, Start Conversation, and then Remove Contact or Add
            // Contact depending on the flag on the bound user.
            BottomSheet.Builder bottomSheetBuilder = new BottomSheet.Builder(getActivity());
            bottomSheetBuilder.title(conclaveUser.getFirstName() + " " + conclaveUser.getLastName());
            bottomSheetBuilder.icon(userIcon.getDrawable());
            bottomSheetBuilder.sheet(VIEW_PROFILE_CLICK, new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_account_card_details).colorRes(R.color.icon_tint).paddingDp(2), "View Profile");
            bottomSheetBuilder.sheet(START_CONVO_CLICK, new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_message_text_outline).colorRes(R.color.icon_tint).paddingDp(2), "Start Conversation");
            if (conclaveUser.isContact()) {
                bottomSheetBuilder.sheet(REMOVE_CONTACT_CLICK, new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_account_remove).colorRes(R.color.icon_tint).paddingDp(2), "Remove Contact");
            }
            else {
                bottomSheetBuilder.sheet(ADD_CONTACT_CLICK, new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_account_plus).colorRes(R.color.icon_tint).paddingDp(2), "Add Contact");
            }
            bottomSheetBuilder.listener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleOptionsSwitch(which);
                }
            });
            bottomSheetBuilder.show();
        }

        /**
         * A progress dialog stays up until the request answers. On success the adapter refetches,
         * and this row's button is switched to Remove at once without waiting for the new list; on
         * failure only a generic message is shown, and the button and user flag are left as they
         * were.
         */
        private void addAsContact(){
            final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(getContext(), "Adding contact...");
            progressDialogHandler.showDialog();
            Contact contactRequest = new Contact() {
                @Override
                public void success() {
                    progressDialogHandler.dismissDialog();
                    contactAdapter.addContact(ContactViewHolder.this.conclaveUser);
                    contactButton.setText("Remove");
                    contactButton.setBackgroundResource(R.color.conclave_primary);
                    contactButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeAsContact();
                        }
                    });
                }

                @Override
                public void error(String userDisplayableErrorMsg) {
                    progressDialogHandler.dismissDialog();
                    GenericAlertDialogProvider.getAlertBuilder(getContext())
                            .setMessage("Error adding contact")
                            .setPositiveButton("OK", null)
                            .show();
                }
            };
            // The request goes out after both callbacks are defined, and it is keyed by the bound
            // user's id.
            contactRequest.addByUserID(this.conclaveUser.getUserID());
        }

        /**
         * Unlike adding, removal first asks for confirmation, and the network request starts only
         * when the positive button is pressed. Success mirrors addAsContact: the adapter refetches
         * and the button switches back to Add.
         */
        private void removeAsContact(){
            new AlertDialog.Builder(getContext(), R.style.AlertDialogCustomDestructive)
                    .setMessage("Are you sure you want to remove this contact?")
                    .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(getContext(), "Removing contact...");
                            progressDialogHandler.showDialog();
                            Contact contactRequest = new Contact() {
                                @Override
                                public void success() {
                                    progressDialogHandler.dismissDialog();
                                    contactAdapter.removeContact(ContactViewHolder.this.conclaveUser);
                                    contactButton.setText("Add");
                                    contactButton.setBackgroundResource(R.color.blue_800);
                                    contactButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            addAsContact();
                                        }
                                    });
                                }

                                @Override
                                public void error(String userDisplayableErrorMsg) {
                                    progressDialogHandler.dismissDialog();
                                    GenericAlertDialogProvider.getAlertBuilder(getContext())
                                            .setMessage("Error removing contact")
                                            .setPositiveButton("OK", null)
                                            .show();
                                }
                            };
                            contactRequest.remove(ContactViewHolder.this.conclaveUser.getUserID());
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        }

        /**
         * Any id that matches no constant is ignored.
         */
        private void handleOptionsSwitch (int option) {
            switch (option) {
                case ADD_CONTACT_CLICK:
                    addAsContact();
                    break;
                case REMOVE_CONTACT_CLICK:
                    removeAsContact();
                    break;
                case START_CONVO_CLICK:
                    launchConversation();
                    break;
                case VIEW_PROFILE_CLICK:
                    launchProfile();
                    break;
                default:
                    break;
            }
        }

        /**
         * Passes a list with a single user id together with a title built from first and last
         * name; the Conversation activity must read the same extra keys.
         */
        private void launchConversation(){
            Intent conversationIntent = new Intent(getContext(), Conversation.class);
            ArrayList<String> userIDs = new ArrayList<String>();
            userIDs.add(conclaveUser.getUserID());
            conversationIntent.putExtra("conversationTitle", conclaveUser.getFirstName() + " " + conclaveUser.getLastName() );
            conversationIntent.putExtra("user_id_array", userIDs);
            startActivity(conversationIntent);
        }

        private void launchProfile(){
            Intent profileIntent = new Intent(getContext(), UserProfile.class);
            // UserProfile receives only the user id under the "userID" key.
            profileIntent.putExtra("userID", conclaveUser.getUserID());
            startActivity(profileIntent);
        }

        /**
         * Called from onBindViewHolder each time the holder is reused, so every view and listener
         * set here must be set on both branches to overwrite the previous user's state.
         */
        public void setItem(ConclaveUser user) {
            this.conclaveUser = user;
            String nameText = ViewUtilities.capitalizeString(user.getFirstName()) + " " + ViewUtilities.capitalizeString(user.getLastName());
            this.fullname.setText(nameText);
            // Shows the organisation name when it is non-empty and the username otherwise; for
            // example, an empty org name leads to the username being shown. getOrgName must not
            // return null, since length is called on it.
            if(user.getOrgName().length()>0)
            {
                this.secondaryTitle.setText(user.getOrgName());
            }
            else {
                this.secondaryTitle.setText(user.getUsername());
            }
            this.userIcon.setImageDrawable(user.getUserIconDrawable());
            // The button text, colour and listener follow the isContact flag: contacts get Remove
            // with the primary colour, and others get Add with blue.
            if(user.isContact()){
                contactButton.setText("Remove");
                contactButton.setBackgroundResource(R.color.conclave_primary);
                contactButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeAsContact();
                    }
                });
            }
            else {
                contactButton.setText("Add");
                contactButton.setBackgroundResource(R.color.blue_800);
                contactButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addAsContact();
                    }
                });
            }

        }
    }
}
