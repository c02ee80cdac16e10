/*
 * Shows the signed-in user's contacts in one list and, while a query is typed, narrows that list
 * and fills a second list with results from a wider user search. onCreate reads intent flags,
 * builds the toolbar and both lists with their adapters, then requests the contacts through
 * GetAllies; each change to the SearchView text starts a Search whose response is fed to both
 * adapters. The activity's searchTerm is compared with each response's query so that only the
 * response for the current text is shown. Tapping a row, in either list, opens a conversation,
 * asks to send an organization invite, or shows a bottom sheet to start a conversation or add or
 * remove the contact, depending on the intent flags. ContactAdapter keeps the GetAllies response
 * so it can restore the full list when the query is cleared.
 */
package com.belvivio.ui.primary;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.belvivio.api.search.Search;
import com.belvivio.api.user.Contact;
import com.belvivio.api.user.GetAllies;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.UserManager;
import com.belvivio.models.ConclaveUser;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.ui.layout_management.EmptyViewHolder;
import com.belvivio.ui.layout_management.FooterViewHolder;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.utilities.BaseConclaveActivity;
import com.belvivio.utilities.CustomAlertBuilder;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.itemanimators.SlideDownAlphaAnimator;
import com.sygnul.sygnul.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Contacts extends BaseConclaveActivity {
	/**
	 * Boolean extra: when true, tapping any row opens a conversation with that user and closes
	 * this screen.
	 */
	public static final String KEY_IMMEDIATE_CONVO = "key_immediate_convo";
	public static final String KEY_GROUP_CONVO = "key_group_convo";
	/**
	 * Boolean extra: when true, the title reads as an invite prompt, tapping a row asks to invite
	 * that user to the active organization, and the flag is passed on to every Search.
	 */
	public static final String KEY_ORG_INVITE = "key_org_invite";

	private Toolbar toolbar;
	private RecyclerView mRecyclerView;
	private RecyclerView mRecyclerViewSearch;
	private LinearLayoutManager mLayoutManager;
	private SwipeRefreshLayout swipeContainer;
	private ContactAdapter contactAdapter;
	private SearchResultsAdapter searchAdapter;
	/**
	 * Latest SearchView text; responses whose query string differs from it are dropped.
	 */
	private String searchTerm = "";
	/**
	 * Set to true in setupRecyclerView and never cleared in this class, so from then on accepted
	 * responses also reach searchAdapter.
	 */
	private boolean showResults = false;
	private LinearLayout toggleSygnulResults;
	/**
	 * Last accepted search response, or null while the query is empty.
	 */
	private Search.SearchResponse searchResults = null;
	private ImageView resultsToggleIndicator;

	private boolean immediateStartConversation = false;
	private boolean groupConvo = false;
	private boolean sendOrgInvite = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_contacts);

		// Must run before setupToolbar, because the title depends on sendOrgInvite.
		checkIntentExtras();
		setupToolbar();
		setupRecyclerView();
		setupSwipeRefresh();

		// Until the response arrives, ContactAdapter shows its single placeholder row with
		// "Loading...".
		fetchContacts();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contact_page_menu, menu);

		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Stored before the request starts, so the callback of an earlier request compares
				// against the newest text.
				searchTerm = newText;
				if (newText.length() > 0) {
					// Every change starts a new request and none is cancelled. Typing "ab" sends
					// "a" and then "ab"; if "a" answers last, searchTerm is already "ab" and the
					// check below discards it.
					new Search(searchTerm, false, sendOrgInvite) {
						@Override
						public void success(Search.SearchResponse response) {
							if (searchTerm.contentEquals(response.getQueryString())) {
								searchResults = response;
								contactAdapter.setSearchResults(response);
								contactAdapter.notifyDataSetChanged();
								if (showResults) {
									searchAdapter.setSearchResults(response);
									searchAdapter.notifyDataSetChanged();
								}
							}
						}

						// A failed search changes nothing, so both lists keep their previous
						// contents.
						@Override
						public void error(String errMsg) {

						}
					};
				} else {
					// With an empty query, ContactAdapter rebuilds the full list from its stored
					// allies and SearchResultsAdapter reports zero rows.
					searchResults = null;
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
				return true; // Return true to expand action view
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing the search field leaves the screen as a back press would.
				onBackPressed();
				return true;
			}
		});

		searchView.setQueryHint("Type name or username");

		return true;
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	private void checkIntentExtras() {
		try {
			// Any exception here is only printed, and both flags stay false.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// getBoolean gives false when the key is absent.
				immediateStartConversation = extras.getBoolean(KEY_IMMEDIATE_CONVO);
				sendOrgInvite = extras.getBoolean(KEY_ORG_INVITE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setToolbarColor(toolbar);
		setSupportActionBar(toolbar);
		if (sendOrgInvite) {
			getSupportActionBar().setTitle("Send invite to...");
		} else {
			getSupportActionBar().setTitle("Contacts");
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(com.wang.avi.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
	}

	private void setupRecyclerView() {
		mRecyclerView = (RecyclerView) findViewById(R.id.list);
		mRecyclerView.setNestedScrollingEnabled(true);
		mRecyclerViewSearch = (RecyclerView) findViewById(R.id.searchResults);
		mRecyclerViewSearch.setNestedScrollingEnabled(true);
		mRecyclerView.setHasFixedSize(false);
		mLayoutManager = new LinearLayoutManager(this);
		LinearLayoutManager mLayoutManager1 = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setItemAnimator(new SlideDownAlphaAnimator());
		mRecyclerViewSearch.setLayoutManager(mLayoutManager1);
		mRecyclerViewSearch.setItemAnimator(new SlideDownAlphaAnimator());
		contactAdapter = new ContactAdapter();
		searchAdapter = new SearchResultsAdapter();

		mRecyclerView.setAdapter(contactAdapter);
		mRecyclerViewSearch.setAdapter(searchAdapter);
		// In onCreate searchResults is still null at this point, so the adapter is emptied and the
		// else branch below runs.
		showResults = true;
		searchAdapter.setSearchResults(searchResults);
		if (searchResults != null) {
			searchAdapter.notifyItemRangeInserted(0, searchResults.getConclaveUsers().size());
		} else {
			searchAdapter.notifyDataSetChanged();
		}
	}

	private void setupSwipeRefresh() {
		swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				fetchContacts();
			}
		});
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		// The swipe gesture is disabled, so the refresh listener and colors set above take effect
		// only while it is enabled.
		swipeContainer.setEnabled(false);
	}

	private void fetchContacts() {
		// Only the constructor is invoked; the outcome arrives in success or error below.
		new GetAllies(false) {

			@Override
			public void success(GetAllies.GetAlliesResponse getAlliesResponse) {
				swipeContainer.setRefreshing(false);
				// The whole list is replaced by the response and success is set; setting the
				// adapter again makes the list rebind every row.
				contactAdapter.setContacts(getAlliesResponse);
				mRecyclerView.setAdapter(contactAdapter);
			}

			@Override
			public void error(String errMsg) {
				swipeContainer.setRefreshing(false);
				// The error shows only through the placeholder row, which appears only while the
				// contact list is empty.
				contactAdapter.setHttpError(true);
				mRecyclerView.setAdapter(contactAdapter);
			}
		};
	}

	/**
	 * Row holder used by both adapters; setItem stores the user that every click action below
	 * refers to.
	 */
	private class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		/**
		 * Ids given to the bottom-sheet items and handed back as "which" in the listener.
		 */
		private final static int ADD_CONTACT_CLICK = 1;
		private final static int REMOVE_CONTACT_CLICK = 2;
		private final static int START_CONVO_CLICK = 3;
		private TextView fullname;
		private TextView secondaryTitle;
		private ImageView userIcon;
		private Button contactButton;
		private TextView lastSeen;
		private ConclaveUser conclaveUser;

		public ContactViewHolder(View itemView) {
			super(itemView);
			fullname = (TextView) itemView.findViewById(R.id.full_name);
			secondaryTitle = (TextView) itemView.findViewById(R.id.secondary_title);
			userIcon = (ImageView) itemView.findViewById(com.wang.avi.R.id.icon);
			lastSeen = (TextView) itemView.findViewById(R.id.last_seen);
			contactButton = (Button) itemView.findViewById(R.id.contact_button);
			// The row itself is the only click target; last-seen text and the button are hidden.
			lastSeen.setVisibility(View.GONE);
			contactButton.setVisibility(View.GONE);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// If both extras are set, starting the conversation takes precedence over the invite.
			if (immediateStartConversation) {
				launchConversation();
			} else if (sendOrgInvite) {
				new CustomAlertBuilder(Contacts.this)
						.setMessage("Invite " + conclaveUser.getFullName() + " to join \"" + SessionManager.getActiveOrganizationName() + "\"?")
						.setPositiveButton("Send Invite", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								UserManager.inviteOrgUser(Contacts.this, null, conclaveUser.getUserID());
							}
						}).setNegativeButton(R.string.cancel, null).show();
			} else {
				BottomSheet.Builder builder = new BottomSheet.Builder(Contacts.this);
				builder.title(conclaveUser.getFirstName() + " " + conclaveUser.getLastName());
				builder.icon(userIcon.getDrawable());
				builder.sheet(
						START_CONVO_CLICK,
						new IconicsDrawable(Contacts.this, CommunityMaterial.Icon.cmd_message_text_outline).colorRes(R.color.icon_tint).paddingDp(2),
						"Start Conversation");
				// The sheet offers Remove or Add depending on the user's current isContact flag.
				if (conclaveUser.isContact()) {
					builder.sheet(
							REMOVE_CONTACT_CLICK,
							new IconicsDrawable(Contacts.this, CommunityMaterial.Icon.cmd_account_remove).colorRes(R.color.icon_tint).paddingDp(2),
							"Remove Contact");
				} else {
					builder.sheet(
							ADD_CONTACT_CLICK,
							new IconicsDrawable(Contacts.this, CommunityMaterial.Icon.cmd_account_plus).colorRes(R.color.icon_tint).paddingDp(2),
							"Add Contact");
				}
				builder.listener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case ADD_CONTACT_CLICK: {
								final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(Contacts.this, "Adding contact...");
								progressDialogHandler.showDialog();
								new Contact() {
									@Override
									public void success() {
										progressDialogHandler.dismissDialog();
										// addContact also sets isContact, so the next sheet for
										// this user offers Remove.
										contactAdapter.addContact(conclaveUser);
									}

									@Override
									public void error(String errMsg) {
										progressDialogHandler.dismissDialog();
										new CustomAlertBuilder(Contacts.this).setMessage("Error adding contact")
												.setPositiveButton("OK", null)
												.show();
									}
								}.addByUserID(conclaveUser.getUserID());
								break;
							}
							case REMOVE_CONTACT_CLICK: {
								// Removal needs a second confirmation, shown in a destructive
								// style, before the request is sent.
								new AlertDialog.Builder(Contacts.this, R.style.AlertDialogCustomDestructive)
										.setMessage("Are you sure you want to remove this contact?")
										.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(Contacts.this, "Removing contact...");
												progressDialogHandler.showDialog();
												new Contact() {
													@Override
													public void success() {
														progressDialogHandler.dismissDialog();
														contactAdapter.removeContact(conclaveUser);
													}

													@Override
													public void error(String errMsg) {
														progressDialogHandler.dismissDialog();
														// The name is taken from the shown text, so bold
														// marks from highlighting are not part of it.
														Spanned message = Html.fromHtml("Error removing contact <i><b>" + fullname.getText().toString() + "</i></b>");
														new CustomAlertBuilder(Contacts.this).setMessage(message)
																.setPositiveButton("OK", null)
																.show();
													}
												}.remove(conclaveUser.getUserID());
											}
										}).setNegativeButton(R.string.cancel, null).show();
								break;
							}
							case START_CONVO_CLICK: {
								launchConversation();
								break;
							}
						}
					}
				});
				builder.show();
			}
		}

		/**
		 * Opens a conversation with this one user, passing the title and a one-element id list;
		 * finish() takes this screen off the back stack.
		 */
		private void launchConversation() {
			Intent conversationIntent = new Intent(Contacts.this, Conversation.class);
			ArrayList<String> userIDs = new ArrayList<>();
			userIDs.add(conclaveUser.getUserID());
			conversationIntent.putExtra("conversationTitle", conclaveUser.getFirstName() + " " + conclaveUser.getLastName());
			conversationIntent.putExtra("user_id_array", userIDs);
			startActivity(conversationIntent);
			finish();
		}

		/**
		 * Wraps every case-insensitive occurrence of the term in bold, using the term as typed.
		 * With "Anna Smith" and "an", "An" matches and becomes "<b>an</b>", giving "<b>an</b>na
		 * Smith", shown in lowercase.
		 */
		private Spanned hightlightSearchTerm(String textField, String searchTerm) {
			// The search term is matched literally, case-insensitively
			String newText = textField.replaceAll("(?i)" + Pattern.quote(searchTerm), Matcher.quoteReplacement("<b>" + searchTerm + "</b>"));
			return Html.fromHtml(newText);
		}

		/**
		 * With a search term, the second line is the highlighted username; without one it is the
		 * organization name if not empty, otherwise the username. getOrgName() must not return
		 * null.
		 */
		public void setItem(ConclaveUser conclaveUser, String searchTerm) {
			this.conclaveUser = conclaveUser;
			String nameText = ViewUtilities.capitalizeString(conclaveUser.getFirstName()) + " " + ViewUtilities.capitalizeString(conclaveUser.getLastName());
			if (!searchTerm.isEmpty()) {
				fullname.setText(hightlightSearchTerm(nameText, searchTerm));
				secondaryTitle.setText(hightlightSearchTerm(conclaveUser.getUsername(), searchTerm));
			} else {
				fullname.setText(nameText);
				if (conclaveUser.getOrgName().length() > 0) {
					secondaryTitle.setText(conclaveUser.getOrgName());
				} else {
					secondaryTitle.setText(conclaveUser.getUsername());
				}
			}

			userIcon.setImageDrawable(conclaveUser.getUserIconDrawable(getIconColor()));
		}
	}

	/**
	 * Lists the contacts, or a search's matching contacts, and shows one placeholder row when that
	 * list is empty.
	 */
	private class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * Distinct from the default type 0 returned for normal rows.
		 */
		private final static int EMPTY_VIEW = 10;
		private final static int NO_MATCHING_CONTACTS = 11;
		/**
		 * Kept so the full list can be restored after a search and so adds and removes reach the
		 * stored response.
		 */
		private GetAllies.GetAlliesResponse allies;
		private boolean httpError = false;
		/**
		 * Tells "loaded but empty" apart from "still loading" for the placeholder row.
		 */
		private boolean success = false;
		private List<ConclaveUser> contacts = new ArrayList<>();
		private String searchTerm = "";

		public ContactAdapter() {
			success = false;
		}

		public void setContacts(GetAllies.GetAlliesResponse allies) {
			this.allies = allies;
			// Row order follows the values order of the response's user map.
			this.contacts = new ArrayList<>(allies.getConclaveUsers().values());
			this.success = true;
		}

		public void addContact(ConclaveUser newContact) {
			newContact.setIsContact(true);
			contacts.add(0, newContact);
			if (allies != null) {
				allies.addUser(newContact);
			}
			// A size of 1 means the list was empty and showing the placeholder, so a full refresh
			// replaces that row instead of inserting next to it.
			if (contacts.size() == 1) {
				notifyDataSetChanged();
			} else {
				notifyItemInserted(0);
			}
		}

		public void removeContact(ConclaveUser removedContact) {
			removedContact.setIsContact(false);
			// The position is read before removal, as notifyItemRemoved needs it; once the list is
			// empty the placeholder must appear, so a full refresh is done instead.
			int postition = contacts.indexOf(removedContact);
			contacts.remove(removedContact);
			if (allies != null) {
				// The stored response's user map is keyed by user id.
				allies.getConclaveUsers().remove(removedContact.getUserID());
			}
			if (contacts.isEmpty()) {
				notifyDataSetChanged();
			} else {
				notifyItemRemoved(postition);
			}
		}

		/**
		 * Null restores the full list from allies, or keeps the current list if contacts have not
		 * loaded yet; otherwise the response's contact matches and its query are used.
		 */
		public void setSearchResults(Search.SearchResponse searchResults) {
			if (searchResults == null) {
				if (allies != null) {
					this.contacts = new ArrayList<>(allies.getConclaveUsers().values());
				}
				this.searchTerm = "";
			} else {
				this.contacts = new ArrayList<>(searchResults.getConclaveContacts().values());
				this.searchTerm = searchResults.getQueryString();
			}
		}

		public void setHttpError(boolean error) {
			this.httpError = error;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			RecyclerView.ViewHolder holder;
			// Placeholder types come from getItemViewType; anything else gets a contact row.
			if (viewType == EMPTY_VIEW) {
				View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_empty, viewGroup, false);
				holder = new EmptyViewHolder(itemLayoutView);
			} else if (viewType == NO_MATCHING_CONTACTS) {
				View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_no_matching_contacts, viewGroup, false);
				holder = new NoResultsViewHolder(itemLayoutView);
			} else {
				View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_contacts, viewGroup, false);
				holder = new ContactViewHolder(itemLayoutView);
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
			// NoResultsViewHolder sets its text in its constructor, so it needs no binding here.
			if (viewHolder instanceof ContactViewHolder) {
				ConclaveUser user = contacts.get(i);
				((ContactViewHolder) viewHolder).setItem(user, searchTerm);
			} else if (viewHolder instanceof EmptyViewHolder) {
				// Error takes precedence over "No Contacts", which takes precedence over
				// "Loading...".
				if (httpError) {
					((EmptyViewHolder) viewHolder).emptyList.setText("Error loading contacts");
					((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.VISIBLE);
					((EmptyViewHolder) viewHolder).retryButton.setText("Retry");
					((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
					((EmptyViewHolder) viewHolder).retryButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Clearing both flags makes the placeholder show "Loading..." again
							// while the new request runs.
							httpError = false;
							success = false;
							ContactAdapter.this.notifyDataSetChanged();
							fetchContacts();
						}
					});
				} else if (success) {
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

		@Override
		public int getItemViewType(int position) {
			// With contacts empty and searchTerm "", the type is EMPTY_VIEW; with searchTerm "bo",
			// it is NO_MATCHING_CONTACTS.
			if (contacts.isEmpty() && searchTerm.isEmpty()) {
				return EMPTY_VIEW;
			} else if (contacts.isEmpty() && !searchTerm.isEmpty()) {
				return NO_MATCHING_CONTACTS;
			} else {
				return super.getItemViewType(position);
			}
		}

		@Override
		public int getItemCount() {
			// Never below 1, so the placeholder row always has a position.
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
	 * Lists the users in the latest search response; it shows nothing while the query is empty and
	 * one "No results" row when a query finds nobody.
	 */
	private class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final static int NO_RESULTS = 10;
		private boolean httpError = false;
		private boolean successButEmpty = false;
		private List<ConclaveUser> searchResults = new ArrayList<>();
		private String searchTerm = "";

		public void setSearchResults(Search.SearchResponse searchResults) {
			if (searchResults == null) {
				this.searchResults = new ArrayList<>();
				this.searchTerm = "";
			} else {
				// The term comes from the response, so highlighting matches the text that produced
				// these results.
				this.searchResults = new ArrayList<>(searchResults.getConclaveUsers().values());
				this.searchTerm = searchResults.getQueryString();
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			RecyclerView.ViewHolder holder;
			if (viewType == NO_RESULTS) {
				View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_no_matching_contacts, viewGroup, false);
				holder = new NoResultsViewHolder(itemLayoutView);
			} else {
				View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_contacts, viewGroup, false);
				holder = new ContactViewHolder(itemLayoutView);
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
			if (viewHolder instanceof ContactViewHolder) {
				// Positions here are indexes into the current result list, whose order follows the
				// response map's values.
				ConclaveUser user = searchResults.get(i);
				((ContactViewHolder) viewHolder).setItem(user, searchTerm);
			} else if (viewHolder instanceof EmptyViewHolder) {
				if (httpError) {
					((EmptyViewHolder) viewHolder).emptyList.setText("Error loading contacts");
					((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.VISIBLE);
					((EmptyViewHolder) viewHolder).retryButton.setText("Retry");
					((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
					((EmptyViewHolder) viewHolder).retryButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							fetchContacts();
						}
					});
				} else if (successButEmpty) {
					((EmptyViewHolder) viewHolder).emptyList.setText("No Contacts");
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
			// A set term with no results turns the single row into the "No results" row.
			if (!searchTerm.isEmpty() && searchResults.isEmpty()) {
				return NO_RESULTS;
			} else {
				return super.getItemViewType(position);
			}
		}

		@Override
		public int getItemCount() {
			// Term "" gives 0 rows; term "jo" with no results gives 1 placeholder row; with 3
			// results, 3 rows.
			if (searchTerm.isEmpty()) {
				return 0;
			} else {
				return (searchResults.size() > 0) ? searchResults.size() : 1;
			}
		}

		private class NoResultsViewHolder extends RecyclerView.ViewHolder {
			private TextView message;

			public NoResultsViewHolder(View itemView) {
				super(itemView);
				message = (TextView) itemView.findViewById(R.id.no_results);
				message.setText("No results found from Conclave");
			}
		}
	}
}
