/*
 * Shows the active organization's members in a list and lets the user open a member's profile,
 * start a conversation with them, or add or remove them as a contact. onCreateView builds the
 * RecyclerView and refresh layout, then fetchMembers asks the server for members. Its callbacks
 * stop the refresh spinner, pass the response or an error flag to ContactAdapter, and set the
 * adapter on the list again so rows are rebound. ContactAdapter shows a single placeholder row
 * while it holds no members. ContactViewHolder binds one member and, after a successful contact
 * change, triggers a fresh member fetch.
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
import com.belvivio.api.organization.GetOrgMembers;
import com.belvivio.api.user.Contact;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.models.ConclaveOrgMember;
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

public class TabOrganization extends Fragment {
	/**
	 * Root of the inflated layout, kept so the setup methods can look up child views in it.
	 */
	private View 							inflatedView;
	private SwipeRefreshLayout              swipeContainer;
	private RecyclerView 					mRecyclerView;
	private ContactAdapter 					contactAdapter;
	private LinearLayoutManager 			mLayoutManager;

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public TabOrganization() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the framework attaches the returned view to the container.
		inflatedView                        = inflater.inflate(R.layout.view_organization_list, container, false);
		// Both setup calls must run before fetchMembers, because its callbacks use swipeContainer,
		// contactAdapter and mRecyclerView.
		setupRecyclerView();
		setupSwipeRefresh();
		fetchMembers();
		return inflatedView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		// The framework can deliver this hint before onCreateView, when contactAdapter is still
		// null. The null check skips that early call, since onCreateView fetches on its own. Each
		// later time the tab becomes visible, the list is reloaded.
		if (visible && contactAdapter != null) {
			fetchMembers();
		}
	}

	private void setupRecyclerView() {
		mRecyclerView                       = (RecyclerView) inflatedView.findViewById(R.id.list);
		mRecyclerView.setNestedScrollingEnabled(true);
		mRecyclerView.setHasFixedSize(false);
		mLayoutManager                      = new LinearLayoutManager(getContext());
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setItemAnimator(new SlideDownAlphaAnimator());
		contactAdapter                      = new ContactAdapter();
		mRecyclerView.setAdapter(contactAdapter);
	}

	private void setupSwipeRefresh() {
		swipeContainer                      = (SwipeRefreshLayout) inflatedView.findViewById(R.id.swipeContainer);
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				fetchMembers();
			}
		});
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light,
		                                       android.R.color.holo_red_light);
		// Pull-to-refresh is switched off right after the listener is attached, so while it stays
		// disabled the gesture never reaches onRefresh.
		swipeContainer.setEnabled(false);
	}

	private void fetchMembers() {
		// The request is built with the session's active organization ID, and its overridden
		// success or error method receives the outcome.
		new GetOrgMembers(SessionManager.getActiveOrganizationID(), true) {
			@Override
			public void success(GetOrgMembersResponse response) {
				swipeContainer.setRefreshing(false);
				// setContacts replaces the list but does not notify observers. The setAdapter call
				// on the next line is what makes the list rebind.
				contactAdapter.setContacts(response);
				mRecyclerView.setAdapter(contactAdapter);
			}
			@Override
			public void error(String s) {
				swipeContainer.setRefreshing(false);
				// Only the flag changes here, so members from an earlier successful load stay on
				// screen. The error placeholder appears only when the list is empty.
				contactAdapter.setHttpError(true);
				mRecyclerView.setAdapter(contactAdapter);
			}
		};
	}

	// Inner class that handles the contact adapter layout.
	private class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * View type for the placeholder row. It differs from the 0 that the base getItemViewType
		 * returns for member rows.
		 */
		private static final int                            EMPTY_VIEW                  = 10;
		/**
		 * The placeholder checks httpError first, then success, and otherwise shows a loading
		 * state.
		 */
		private boolean                                     httpError                   = false;
		private boolean                                     success                     = false;

		/**
		 * Starts empty, so the first layout shows the loading placeholder before any response
		 * arrives.
		 */
		private List<ConclaveOrgMember>                     contacts                    = new ArrayList<>();
		private GetOrgMembers.GetOrgMembersResponse         members;

		public ContactAdapter() { success = false; }

		public void setContacts(GetOrgMembers.GetOrgMembersResponse orgMembers) {
			this.members                    = orgMembers;
			// Copies the values of the response's member map into a list, in the map's iteration
			// order.
			this.contacts                  	= new ArrayList<>(members.getSygnulOrgMembers().values());
			// Marks that a response arrived, so an empty result reads "No org members found"
			// instead of "Loading...".
			this.success                    = true;
		}

		/**
		 * The member object is updated locally, but then the whole list is fetched again. That
		 * response replaces contacts.
		 */
		public void addContact(ConclaveOrgMember newContact) {
			newContact.setIsContact(true);
			fetchMembers();
		}

		public void removeContact(ConclaveOrgMember removedContact) {
			removedContact.setIsContact(false);
			fetchMembers();
		}

		public void setHttpError(boolean errored) { this.httpError = errored; }

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			RecyclerView.ViewHolder holder;
			View layoutView;
			// Here i is the view type returned by getItemViewType, not a position.
			if(i == EMPTY_VIEW) {
				layoutView                  = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_empty, viewGroup, false);
				holder                      = new EmptyViewHolder(layoutView);
			} else {
				layoutView                  = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_contacts, viewGroup, false);
				holder                      = new ContactViewHolder(layoutView);
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
			if(viewHolder instanceof ContactViewHolder) {
				// Contact holders exist only while contacts is non-empty, so this index is within
				// the list.
				ConclaveOrgMember user          = contacts.get(i);
				((ContactViewHolder) viewHolder).setItem(user);
			} else if(viewHolder instanceof EmptyViewHolder) {
				// An error takes priority over a successful but empty result.
				if(httpError) {
					((EmptyViewHolder) viewHolder).emptyList.setText("Error loading contacts");
					((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.VISIBLE);
					((EmptyViewHolder) viewHolder).retryButton.setText("Retry");
					((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
					((EmptyViewHolder) viewHolder).retryButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clearing both flags and notifying redraws the placeholder as
							// "Loading..." while the retry fetch is running.
							httpError                   = false;
							success                     = false;
							notifyDataSetChanged();
							fetchMembers();
						}
					});
				} else if(success) {
					((EmptyViewHolder) viewHolder).emptyList.setText("No org members found");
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
			// When there are no members, the single row reported by getItemCount gets the
			// placeholder type.
			return contacts.isEmpty() ? EMPTY_VIEW : super.getItemViewType(position);
		}

		@Override
		public long getItemId(int position) { return position; }

		@Override
		public int getItemCount() { return contacts.size() > 0 ? contacts.size() : 1; }
	}

	/**
	 * Item holder for contacts. Contains handlers for the Contact button, as well
	 * as the layout for the holder itself.
	 */
	private class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		// Constants.
		private static final int START_CONVO_CLICK                  = 3;
		/**
		 * These IDs are passed to builder.sheet and come back as "which" in the sheet listener,
		 * where handleOptionsSwitch dispatches them.
		 */
		private static final int VIEW_PROFILE_CLICK                 = 4;
		private static final int ADD_CONTACT_CLICK                  = 1;
		private static final int REMOVE_CONTACT_CLICK               = 2;
		/**
		 * Set by setItem on every bind. All actions read it, so a recycled holder acts on
		 * whichever member it was bound to last.
		 */
		private ConclaveOrgMember                                   conclaveOrgMember;
		// UI Elements.
		private TextView                                            fullname;
		private TextView                                            secondaryTitle;
		private ImageView                                           userIcon;
		private TextView                                            contactIndicator;
		private Button                                              contactButton;

		public ContactViewHolder(View itemView) {
			super(itemView);
			fullname                            = (TextView) itemView.findViewById(R.id.full_name);
			secondaryTitle                      = (TextView) itemView.findViewById(R.id.secondary_title);
			userIcon                            = (ImageView) itemView.findViewById(R.id.icon);
			contactIndicator                    = (TextView) itemView.findViewById(R.id.last_seen);
			contactButton                       = (Button) itemView.findViewById(R.id.contact_button);
			// Hidden here; setItem shows it only on the signed-in user's own row.
			contactIndicator.setVisibility(View.GONE);
			// A tap on the row opens the options sheet. The contact button gets its own listener
			// in setItem.
			itemView.setOnClickListener(this);

		}

		@Override
		public void onClick(View v) {
			// Tapping the signed-in user's own row does nothing; the check compares org user IDs.
			if(!conclaveOrgMember.getOrgUserID().equals(SessionManager.getUserIDBasedOnSession())) {
				BottomSheet.Builder     builder         = new BottomSheet.Builder(getActivity());
				builder.title(conclaveOrgMember.getFirstname() + " " + conclaveOrgMember.getLastname());
				// Reuses the drawable that setItem already put into this row's icon.
				builder.icon(userIcon.getDrawable());
				// Profile button.
				builder.sheet(VIEW_PROFILE_CLICK, new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_account_card_details).colorRes(R.color.icon_tint).paddingDp(2), "View Profile");
				// Conversation button.
				builder.sheet(START_CONVO_CLICK, new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_message_text_outline).colorRes(R.color.icon_tint).paddingDp(2), "Start Conversation");
				// Only one of Add or Remove is offered, depending on the member's current
				// isContact flag.
				if(conclaveOrgMember.isContact()) {
					// Contact button.
					builder.sheet(REMOVE_CONTACT_CLICK, new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_account_remove).colorRes(R.color.icon_tint).paddingDp(2), "Remove Contact");
				} else {
					// Contact button.
					builder.sheet(ADD_CONTACT_CLICK, new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_account_plus).colorRes(R.color.icon_tint).paddingDp(2), "Add Contact");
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
		 * Adds a user as contact. Updates UI to indicate action upon success, displays
		 * error on failure.
		 */
		private void addAsContact() {
			// The progress dialog is shown before the request and dismissed in both the success
			// and error callbacks.
			final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(getContext(), "Adding contact...");
			progressDialogHandler.showDialog();
			new Contact() {
				@Override
				public void success() {
					progressDialogHandler.dismissDialog();
					// The adapter refetches the list, while the button is switched to "Remove"
					// right away so the row reflects the change before the new data arrives.
					contactAdapter.addContact(conclaveOrgMember);
					contactButton.setText("Remove");
					contactButton.setBackgroundResource(R.color.conclave_primary);
					// The listener is swapped along with the label, so the next tap on this button
					// removes the contact.
					contactButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							removeAsContact();
						}
					});
				}

				@Override
				public void error(String s) {
					progressDialogHandler.dismissDialog();
					GenericAlertDialogProvider.getAlertBuilder(getContext()).setMessage("Error adding contact").setPositiveButton("OK", null).show();
				}
			}.addByUserID(conclaveOrgMember.getOrgUserID());
		}

		/**
		 * Removes a user as contact. Renders UI action upon success,
		 * displays error on failure.
		 */
		private void removeAsContact() {
			// The removal request is sent only from the positive button. Cancel just closes the
			// dialog.
			new AlertDialog.Builder(getContext(), R.style.AlertDialogCustomDestructive)
					.setMessage("Are you sure you want to remove this contact?")
					.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(getContext(), "Removing contact...");
							progressDialogHandler.showDialog();
							new Contact() {
								@Override
								public void success() {
									progressDialogHandler.dismissDialog();
									// Mirrors addAsContact: the list is refetched and the button
									// flips back to "Add" with a listener that adds again.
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
								public void error(String s) {
									progressDialogHandler.dismissDialog();
									String message = "Error removing contact";
									GenericAlertDialogProvider.getAlertBuilder(getContext()).setMessage(message).setPositiveButton("OK", null).show();
								}
							}.remove(conclaveOrgMember.getOrgUserID());
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.show();
		}

		/**
		 * Handler for adapter list options. Switches the options passed
		 * from the parent onClick listener and executes corresponding actions.
		 * @param pressedItem, the item the user clicked on.
		 */
		private void handleOptionsSwitch(int pressedItem) {
			// An ID that matches no case is ignored.
			switch (pressedItem) {
				case VIEW_PROFILE_CLICK:
					launchProfile();
					break;
				case ADD_CONTACT_CLICK:
					addAsContact();
					break;
				case REMOVE_CONTACT_CLICK:
					removeAsContact();
					break;
				case START_CONVO_CLICK:
					launchConversation();
					break;
			}
		}

		/**
		 * Launches a conversation with the user. Starts a new Conversation activity.
		 */
		private void launchConversation() {
			// Conversation receives a one-element list of user IDs under "user_id_array", plus the
			// member's full name as its title.
			Intent safecrow                     = new Intent(getContext(), Conversation.class);
			ArrayList<String> userID            = new ArrayList<>();
			userID.add(conclaveOrgMember.getOrgUserID());
			safecrow.putExtra("conversationTitle", conclaveOrgMember.getFirstname() + " " + conclaveOrgMember.getLastname());
			safecrow.putExtra("user_id_array", userID);
			startActivity(safecrow);
		}

		/**
		 * Launches UserProfile activity.
		 */
		private void launchProfile() {
			Intent profile                      = new Intent(getContext(), UserProfile.class);
			profile.putExtra("userID", conclaveOrgMember.getOrgUserID());
			startActivity(profile);
		}

		public void setItem(ConclaveOrgMember user) {
			this.conclaveOrgMember                  = user;
			// Each name part is capitalized on its own before the two are joined with a space.
			String name                         = ViewUtilities.capitalizeString(user.getFirstname()) + " " + ViewUtilities.capitalizeString(user.getLastname());
			if(user.isOrgAdmin()) {
				secondaryTitle.setVisibility(View.VISIBLE);
				secondaryTitle.setText("Admin");
			} else {
				secondaryTitle.setVisibility(View.GONE);
			}
			// Reset state left over from a recycled holder.
			contactIndicator.setVisibility(View.GONE);
			contactButton.setVisibility(View.VISIBLE);
			// On the signed-in user's own row, the indicator text appears and the contact button
			// is hidden.
			if(conclaveOrgMember.getOrgUserID().equals(SessionManager.getUserIDBasedOnSession())) {
				contactIndicator.setVisibility(View.VISIBLE);
				contactIndicator.setText("That's you!");
				contactButton.setVisibility(View.GONE);
			} else if(user.isContact()) {
				contactButton.setText("Remove");
				contactButton.setBackgroundResource(R.color.conclave_primary);
				// The listener is replaced on every bind, so a recycled holder never keeps the
				// action from its previous member.
				contactButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeAsContact();
					}
				});
			} else {
				contactButton.setText("Add");
				contactButton.setBackgroundResource(R.color.blue_800);
				contactButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addAsContact();
					}
				});
			}
			fullname.setText(name);
			// The icon comes from the member object itself, and the options sheet later reuses it.
			userIcon.setImageDrawable(user.getUserIconDrawable());
		}
	}
}
