/*
 * Shows the members of one organization in a pull-to-refresh list; the organization's ID and name
 * arrive as intent extras. onCreate reads the extras before it builds the toolbar and before the
 * first fetch, because both use them. Every load goes through fetchOrgMembers, whether it is the
 * first one, a swipe, a retry, or an add or remove of a contact. Its callbacks hand the result to
 * the shared ContactAdapter and attach the adapter again. The adapter shows a single placeholder
 * row for the loading, error and empty states. Each member row opens a bottom sheet of actions and
 * carries an Add or Remove button for anyone other than the signed-in user.
 */
package com.belvivio.ui.primary;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.belvivio.api.organization.GetOrgMembers;
import com.belvivio.api.user.Contact;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.models.ConclaveOrgMember;
import com.belvivio.ui.dialogs.GenericAlertDialogProvider;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.ui.layout_management.EmptyViewHolder;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.utilities.BaseConclaveActivity;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.itemanimators.SlideDownAlphaAnimator;
import com.sygnul.sygnul.R;

import java.util.ArrayList;
import java.util.List;

public class ExtendedOrgPeers extends BaseConclaveActivity {

    private ContactAdapter contactAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout swipeContainer;
    private Toolbar toolbar;

    private String organizationName;
    private String organizationID;

    /**
     * Keys a launching Intent uses for the organization ID and display name. When there are no
     * extras at all, both fields stay null and the fetch runs with a null ID.
     */
    public static final String KEY_ORG_ID = "key_org_id";
    public static final String KEY_ORG_NAME = "key_org_name";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_ext_org_contacts);
        // Must run before setupToolbar and fetchOrgMembers, which read organizationName and
        // organizationID.
        checkIntentExtras();
        setupToolbar();
        setupRecyclerView();
        setupSwipeRefresh();
        fetchOrgMembers();
    }

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    private void checkIntentExtras() {
        // Any exception thrown while reading the extras or setting the title is printed and
        // swallowed. Whatever fields were already set are kept, and the screen still opens.
        try {
            Bundle extras = getIntent().getExtras();
            if(extras!=null) {
                organizationID = extras.getString(KEY_ORG_ID);
                organizationName = extras.getString(KEY_ORG_NAME);

                TextView orgListName = (TextView) findViewById(R.id.extended_org_title);
                // If the name key is missing, getString returns null and the title reads "Members
                // of null".
                orgListName.setText("Members of " + organizationName);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbarColor(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(organizationName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    private void setupRecyclerView()
    {
        mRecyclerView = (RecyclerView) findViewById(R.id.list);

        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Animations
        mRecyclerView.setItemAnimator(new SlideDownAlphaAnimator());

        // Adapter starts empty and shows the loading view until members arrive
        contactAdapter = new ContactAdapter();
        mRecyclerView.setAdapter(contactAdapter);
    }

    private void setupSwipeRefresh() {
        // Setup refresh listener which triggers new data loading
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // A swipe reuses the same fetch. The refresh spinner is stopped only inside the fetch
        // callbacks.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchOrgMembers();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * Each call creates a new request, and its anonymous overrides receive the result. Both paths
     * stop the swipe spinner and set the adapter again, which makes the list rebind every row from
     * the adapter's current state.
     */
    private void fetchOrgMembers() {
        new GetOrgMembers(organizationID) {
            @Override
            public void success(GetOrgMembersResponse response) {
                swipeContainer.setRefreshing(false);
                contactAdapter.setContacts(response);
                mRecyclerView.setAdapter(contactAdapter);
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                swipeContainer.setRefreshing(false);
                // Only the error flag changes here, and previously loaded contacts stay in place.
                // The error text therefore shows only when the list is empty, because the
                // placeholder row is used only then. The flag is cleared only by the retry button,
                // not by a later swipe or a successful load.
                contactAdapter.setHttpError(true);
                mRecyclerView.setAdapter(contactAdapter);
            }
        };
    }

    /**
     * Holds the loaded members plus two flags that choose the placeholder text. httpError wins
     * first, then success; with neither set, the row shows the loading spinner.
     */
    private class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Marks the placeholder row. It only needs to differ from the default type that
         * super.getItemViewType returns, which is 0.
         */
        private static final int EMPTY_VIEW = 10;
        private GetOrgMembers.GetOrgMembersResponse members;
        private boolean httpError = false;
        private boolean success = false;
        private List<ConclaveOrgMember> contacts = new ArrayList<>();

        public ContactAdapter() {
            success = false;
        }
        public void setContacts(GetOrgMembers.GetOrgMembersResponse members) {
            this.members = members;
            // Copies the values of the response's member map into a list, so row order follows
            // that map's iteration order. An empty map brings the placeholder back, which now
            // reads "No org members found" unless httpError is still set.
            contacts = new ArrayList<>(members.getSygnulOrgMembers().values());
            success = true;
        }

        /**
         * Flips the local contact flag, then reloads the whole list from the server instead of
         * updating the row in place.
         */
        public void addContact(ConclaveOrgMember newContact) {
            newContact.setIsContact(true);
            fetchOrgMembers();
        }

        /**
         * Mirrors addContact: clears the flag, then reloads the whole list.
         */
        public void removeContact(ConclaveOrgMember removedContact) {
            removedContact.setIsContact(false);
            fetchOrgMembers();
        }

        public void setHttpError(boolean error) {
            httpError = error;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            RecyclerView.ViewHolder holder;
            View itemLayoutView;
            // The placeholder inflates its own layout into an EmptyViewHolder, whose message,
            // spinner and retry button are set in onBindViewHolder.
            if(viewType == EMPTY_VIEW){
                itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_empty, viewGroup, false);
                holder = new EmptyViewHolder(itemLayoutView);

            }else {
                // create a new view
                itemLayoutView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.adapter_contacts, viewGroup, false);
                holder = new ContactViewHolder(itemLayoutView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            if(viewHolder instanceof ContactViewHolder) {
                // The position indexes contacts directly. This branch is reached only when
                // contacts is non-empty, because getItemViewType returns EMPTY_VIEW otherwise.
                final ConclaveOrgMember user = contacts.get(position);
                ((ContactViewHolder)viewHolder).setItem(user);
            }
            else if(viewHolder instanceof EmptyViewHolder) {
                if(httpError){
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Error loading contacts");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.VISIBLE);
                    ((EmptyViewHolder) viewHolder).retryButton.setText("Retry");
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Resets both flags and rebinds, so the placeholder switches to the
                            // loading spinner before the new request is made.
                            httpError = false;
                            success = false;
                            notifyDataSetChanged();
                            fetchOrgMembers();
                        }
                    });
                }else if(success)  {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("No org members found");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
                }else {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Loading...");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // When there are no contacts, every position gets the placeholder type. Together with
            // getItemCount, that means exactly one placeholder row.
            return contacts.isEmpty() ? EMPTY_VIEW : super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            // With 0 contacts this returns 1, so the placeholder row can appear. With 3 contacts
            // it returns 3 and no placeholder is shown.
            return contacts.size() > 0 ? contacts.size() : 1;
        }

        // inner class to hold a reference to each item of RecyclerView
        private class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            private ConclaveOrgMember conclaveOrgMember;
            private TextView fullname;
            private TextView secondaryTitle;
            private ImageView userIcon;
            private TextView lastSeen;
            private Button contactButton;
            /**
             * Item IDs registered with the bottom sheet. The sheet's listener passes the chosen ID
             * back as which, and handleOptionsSwitch maps it to an action.
             */
            private static final int START_CONVO_CLICK = 3;
            private static final int ADD_CONTACT_CLICK = 1;
            private static final int REMOVE_CONTACT_CLICK = 2;
            private static final int VIEW_PROFILE_CLICK = 4;

            public ContactViewHolder(View itemView) {
                super(itemView);

                fullname = (TextView) itemView.findViewById(R.id.full_name);
                secondaryTitle = (TextView) itemView.findViewById(R.id.secondary_title);
                userIcon = (ImageView) itemView.findViewById(R.id.icon);
                lastSeen = (TextView) itemView.findViewById(R.id.last_seen);
                contactButton = (Button) itemView.findViewById(R.id.contact_button);

                // The last-seen text is hidden on every row of this list.
                lastSeen.setVisibility(View.GONE);

                // Row taps go to onClick below. The contact button gets its own listener in
                // setItem.
                itemView.setOnClickListener(this);
            }

            /**
             * Relies on setItem having already bound conclaveOrgMember. The sheet needs both the
             * org user ID and the username to differ from the session's, so a match on either one
             * means a tap does nothing.
             */
            @Override
            public void onClick(View v) {
                //if the user isn't clicking on themselves, show the options sheet
                if(!conclaveOrgMember.getOrgUserID().equals(SessionManager.getUserIDBasedOnSession())
                        && !conclaveOrgMember.getUsername().equals(SessionManager.getUsername())) {
                    BottomSheet.Builder builder = new BottomSheet.Builder(ExtendedOrgPeers.this);
                    builder.title(conclaveOrgMember.getFirstname() + " " + conclaveOrgMember.getLastname());
                    builder.icon(userIcon.getDrawable());
                    builder.sheet(VIEW_PROFILE_CLICK,
                            new IconicsDrawable(ExtendedOrgPeers.this,
                                    CommunityMaterial.Icon.cmd_account_card_details)
                                    .colorRes(R.color.icon_tint).paddingDp(2), "View Profile");

                    builder.sheet(START_CONVO_CLICK,
                            new IconicsDrawable(ExtendedOrgPeers.this,
                                    CommunityMaterial.Icon.cmd_message_text_outline)
                                    .colorRes(R.color.icon_tint).paddingDp(2), "Start Conversation");

                    // Only one of Add or Remove is offered, chosen from the member's current
                    // contact flag, after View Profile and Start Conversation.
                    if (conclaveOrgMember.isContact()) {
                        builder.sheet(REMOVE_CONTACT_CLICK,
                                new IconicsDrawable(ExtendedOrgPeers.this,
                                        CommunityMaterial.Icon.cmd_account_remove)
                                        .colorRes(R.color.icon_tint).paddingDp(2), "Remove Contact");
                    } else {
                        builder.sheet(ADD_CONTACT_CLICK,
                                new IconicsDrawable(ExtendedOrgPeers.this,
                                        CommunityMaterial.Icon.cmd_account_plus)
                                        .colorRes(R.color.icon_tint).paddingDp(2), "Add Contact");
                    }
                    builder.listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleOptionsSwitch(which);
                        }
                    });
                    builder.show();
                }
            }

            /**
             * Shows a progress dialog, then asks the server to add the member by org user ID. On
             * success, the adapter flips the flag and refetches, and this row's button switches to
             * Remove right away. On failure, a fixed message is shown and the server's message is
             * not used.
             */
            private void addAsContact() {
                final ProgressDialogHandler progressDialogHandler =
                        new ProgressDialogHandler(ExtendedOrgPeers.this, "Adding contact...");
                progressDialogHandler.showDialog();
                new Contact() {
                    @Override
                    public void success() {
                        progressDialogHandler.dismissDialog();
                        contactAdapter.addContact(conclaveOrgMember);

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
                        GenericAlertDialogProvider.getAlertBuilder(ExtendedOrgPeers.this).setMessage("Error adding contact")
                                .setPositiveButton("OK",null).show();
                    }
                }.addByUserID(conclaveOrgMember.getOrgUserID());
            }

            private void removeAsContact(){
                // Asks for confirmation first. The remove request is sent only from the Remove
                // button; Cancel just closes the dialog.
                new AlertDialog.Builder(ExtendedOrgPeers.this, R.style.AlertDialogCustomDestructive).setMessage("Are you sure you want to remove this contact?")
                        .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final ProgressDialogHandler progressDialogHandler =
                                        new ProgressDialogHandler(ExtendedOrgPeers.this, "Removing contact...");
                                progressDialogHandler.showDialog();
                                new Contact() {
                                    @Override
                                    public void success() {
                                        progressDialogHandler.dismissDialog();
                                        // The same two-step update as in addAsContact: a refetch
                                        // through the adapter, plus an immediate switch of the
                                        // button back to Add.
                                        contactAdapter.removeContact(conclaveOrgMember);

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
                                        GenericAlertDialogProvider.getAlertBuilder(ExtendedOrgPeers.this).setMessage("Error removing contact")
                                                .setPositiveButton("OK", null).show();
                                    }
                                }.remove(conclaveOrgMember.getOrgUserID());
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            }

            /**
             * The cases match the IDs registered in onClick. Any other value falls through and
             * does nothing.
             */
            private void handleOptionsSwitch(int option) {
                switch(option) {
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
                }
            }
            private void launchConversation() {
                //launch a conversation with the selected member
                Intent conversationIntent = new Intent(ExtendedOrgPeers.this, Conversation.class);
                // Conversation receives a list of user IDs, here holding only this member's, under
                // "user_id_array", and the member's full name as its title.
                ArrayList<String> userIDs = new ArrayList<>();
                userIDs.add(conclaveOrgMember.getOrgUserID());
                conversationIntent.putExtra("conversationTitle", conclaveOrgMember.getFirstname()
                        +" "+conclaveOrgMember.getLastname());
                conversationIntent.putExtra("user_id_array", userIDs);
                startActivity(conversationIntent);
            }
            private void launchProfile() {
                Intent profileIntent = new Intent(ExtendedOrgPeers.this, UserProfile.class);
                profileIntent.putExtra("userID",
                        conclaveOrgMember.getOrgUserID());
                startActivity(profileIntent);
            }

            /**
             * Called on every bind, so each view and the button listener are reset here. Without
             * that, a recycled holder would keep the previous member's label or button state.
             */
            public void setItem(ConclaveOrgMember conclaveOrgMember) {
                this.conclaveOrgMember = conclaveOrgMember;

                String nameText = ViewUtilities.capitalizeString(conclaveOrgMember.getFirstname())
                        + " " + ViewUtilities.capitalizeString(conclaveOrgMember.getLastname());
                // The Admin label is set to GONE for non-admins, so a recycled row does not keep
                // it.
                if (conclaveOrgMember.isOrgAdmin()) {
                    secondaryTitle.setText("Admin");
                    secondaryTitle.setVisibility(View.VISIBLE);
                } else {
                    secondaryTitle.setVisibility(View.GONE);
                }

                fullname.setText(nameText);
                userIcon.setImageDrawable(conclaveOrgMember.getUserIconDrawable());

                // Uses the same self test as onClick: the button appears only when both the ID and
                // the username differ from the session's. Its text, color and listener then follow
                // the member's contact flag.
                if(!conclaveOrgMember.getOrgUserID().equals(SessionManager.getUserIDBasedOnSession()) && !conclaveOrgMember.getUsername().equals(SessionManager.getUsername())) {
                    contactButton.setVisibility(View.VISIBLE);

                    if(conclaveOrgMember.isContact()) {
                        contactButton.setText("Remove");
                        contactButton.setBackgroundResource(R.color.conclave_primary);
                        contactButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                removeAsContact();
                            }
                        });
                    }else {
                        contactButton.setText("Add");
                        contactButton.setBackgroundResource(R.color.blue_800);
                        contactButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addAsContact();
                            }
                        });
                    }

                }else contactButton.setVisibility(View.GONE);
            }
        }
    }
}
