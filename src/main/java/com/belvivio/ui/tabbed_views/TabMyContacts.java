/*
 * Shows the user's contacts in a tab, filters them and runs a user search as the action-bar search
 * text changes, and can import the device address book so people can be added or invited.
 * onCreateView builds a contacts list and a search-results list, then fetchContacts fills
 * ContactAdapter from the cache or from GetAllies. Each search response whose query still matches
 * the typed text is pushed into both adapters; ContactAdapter shows only its contacts, while
 * SearchResultsAdapter shows every user. The sync path runs from the menu through the permission
 * check into syncContacts, which posts the device contacts via AddressBook and keeps the reply in
 * contactsOnConclave for displaySyncedContacts and its click handler. The fields searchTerm,
 * fullSearch, actionSearchResults and contactsOnConclave are shared by the listeners, the adapters
 * and the nested view holders.
 */
package com.belvivio.ui.tabbed_views;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.belvivio.Cache;
import com.belvivio.api.search.Search;
import com.belvivio.api.user.AddressBook;
import com.belvivio.api.user.Contact;
import com.belvivio.api.user.GetAllies;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.UserManager;
import com.belvivio.models.ConclaveUser;
import com.belvivio.models.DeviceContact;
import com.belvivio.ui.dialogs.GenericAlertDialogProvider;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.ui.layout_management.EmptyViewHolder;
import com.belvivio.ui.layout_management.FooterViewHolder;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.ui.primary.Conversation;
import com.belvivio.ui.primary.UserProfile;
import com.belvivio.utilities.FieldValidator;
import com.belvivio.utilities.MiscUtils;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.itemanimators.SlideDownAlphaAnimator;
import com.sygnul.sygnul.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TabMyContacts extends Fragment {
    /**
     * Created in setupRecyclerView, so it stays null until onCreateView has run;
     * setUserVisibleHint relies on that null to skip fetching before the views exist.
     */
    private ContactAdapter contactAdapter;
    /**
     * Request code sent with requestPermissions and matched in onRequestPermissionsResult. It is a
     * constant expression, which lets it serve as a switch case label.
     */
    private final int contactsPermissionRequest = 1;
    /**
     * Reply from AddressBook, keyed by phone number or email. A key with false is an account that
     * can be added, a key with true is already a contact and is hidden from the sync list, and a
     * missing key is a person to invite. The map stays empty until a sync succeeds, and each later
     * success replaces it whole.
     */
    private Map<String, Boolean> contactsOnConclave = new HashMap<>();
    private View inflatedView;
    /**
     * Lists search results; its layout manager is a separate instance from the contacts list's
     * one.
     */
    private RecyclerView mRecyclerViewSearch;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout swipeContainer;
    private SearchResultsAdapter searchAdapter;
    private TextView emailInvite;
    private TextView privateUserButton;
    /**
     * Shown when the search action expands and hidden on collapse. Every
     * ContactAdapter.onCreateViewHolder call also hides it.
     */
    private TextView searchTitle;

    private LinearLayoutManager mLayoutManager;
    /**
     * Newest text typed in the search view. Search callbacks compare against it to drop replies
     * that belong to older text.
     */
    private String searchTerm = "";
    /**
     * Set to true in setupRecyclerView. Until then, search replies update only ContactAdapter.
     */
    private boolean showResults = false;
    /**
     * Last accepted search reply. setupRecyclerView hands it to the new searchAdapter, so results
     * survive the view being rebuilt; it is cleared when the text is emptied.
     */
    private Search.SearchResponse actionSearchResults = null;
    /**
     * Scope flag passed as the third Search argument. The no-results row toggles it, and later
     * searches typed in the view use the new value.
     */
    private boolean fullSearch = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The steps must run in this order: fetchContacts uses contactAdapter, mRecyclerView and
        // swipeContainer, which only the two setup calls create.
        inflatedView = inflater.inflate(R.layout.view_contacts_tab, container, false);
        setupRecyclerView();
        setupSwipeRefresh();
        fetchContacts();
        return inflatedView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment would not receive onCreateOptionsMenu, and the search, add and
        // sync items would not appear.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView, when the adapter and swipeContainer are still
        // null. After that, each time the tab becomes visible the list is reloaded.
        if (isVisibleToUser && contactAdapter != null) {
            fetchContacts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case contactsPermissionRequest: {
                // An empty grantResults array means the request was interrupted. Only an explicit
                // grant goes on to the sync dialog; a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    syncContacts();
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_tab_menu, menu);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, and false leaves the SearchView's default
                // handling in place. All searching is driven by onQueryTextChange.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The term is stored before the request starts, so the success check below
                // compares each reply with the newest text.
                searchTerm = newText;
                if (newText.length() > 0) {
                    // A new request starts on every change that leaves text in the box, so several
                    // requests can be in flight and their replies can arrive in any order.
                    new Search(searchTerm, false, fullSearch) {
                        @Override
                        public void success(Search.SearchResponse response) {
                            // Drops stale replies. For example, typing "an" then "ann" starts two
                            // searches; if the "an" reply arrives last, its query "an" does not
                            // equal "ann" and it is ignored.
                            if (TabMyContacts.this.searchTerm.contentEquals(response.getQueryString())) {
                                actionSearchResults = response;
                                // ContactAdapter keeps only the reply's contacts
                                // (getConclaveContacts), while searchAdapter lists every user in
                                // the reply.
                                contactAdapter.setSearchResults(response);
                                contactAdapter.notifyDataSetChanged();
                                if (showResults) {
                                    searchAdapter.setSearchResults(response);
                                    searchAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                        @Override
                        public void error(String userDisplayableErrorMsg) {

                        }
                    };
                } else {
                    // Clearing the text resets both adapters. ContactAdapter then rebuilds its
                    // full list from the allies response, and searchAdapter drops to zero rows.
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
                // While search is expanded, the contacts list is hidden and the title shown. The
                // search list's visibility is not changed here; it simply has zero rows while the
                // term is empty.
                mRecyclerView.setVisibility(View.GONE);
                searchTitle.setVisibility(View.VISIBLE);
                // Returning true lets the action view expand; the collapse handler below does the
                // same for collapsing.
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
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.contacts_add:
                addByUsername();
                handled = true;
                break;
            case R.id.contacts_sync:
                // Runtime permission checks exist only from API level 23 (M). On earlier versions
                // the permission is granted at install, so the sync dialog opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkContactsPermission();
                }
                else {
                    syncContacts();
                }
                handled = true;
                break;
            default:
                // Items other than add and sync fall through to the Fragment default, whose result
                // is returned as-is.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Marked for API level M because checkSelfPermission and the Fragment's requestPermissions are
     * used only on that path.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkContactsPermission() {
        if (getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            syncContacts();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // shouldShowRequestPermissionRationale returns false when the permission has not
                // been asked before. In that case an explanation is shown first, and its OK button
                // makes the request; otherwise the request is made straight away.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                    MiscUtils.onClickMessage(getContext(), "This option enables you to export the contacts on your device to Conclave " +
                            "in order to see who in your contacts has a Conclave account. \n\n" +
                            "In order to do this, we need permission to view the contacts on your device. " +
                            "To proceed, select \"OK\".", (dialog, which) ->
                            requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, contactsPermissionRequest));
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, contactsPermissionRequest);
                }
            }
        }
    }

    private static final String[] PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER};

    /**
     * Nothing reads the address book until the user confirms this dialog. All the work below runs
     * in its OK click, on the thread that delivers dialog clicks.
     */
    private void syncContacts() {
        MiscUtils.onClickMessageWithTitle(getContext(), "Sync Contacts", "Would you like to sync your phone's contacts " +
                "with Conclave? If you continue, we will determine who in your contact book has a Conclave account.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog covers both the device queries and the AddressBook request.
                // Each AddressBook callback dismisses it.
                final ProgressDialogHandler progress = new ProgressDialogHandler(getContext(), "Syncing contacts...");
                progress.showDialog();

                String country = MiscUtils.getUserCountry(getContext());
                // The dialing code is worked out once per sync from the user's country. It is
                // prepended to every number that lacks a leading "+".
                String dialingCode = MiscUtils.getCountryCode(getContext(), country);
                final List<DeviceContact> phoneContacts = new ArrayList<>();
                ContentResolver cr = getContext().getContentResolver();
                // A null projection and null selection return every column of every device
                // contact.
                Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                        null, null, null, null);
                // With zero rows the loop is skipped, but an empty list is still sent to
                // AddressBook.
                if (cur.getCount() > 0) {
                    while (cur.moveToNext()) {
                        String id = cur.getString(
                                cur.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cur.getString(cur.getColumnIndex(
                                ContactsContract.Contacts.DISPLAY_NAME));
                        // One DeviceContact is made per device contact, even if it ends up with no
                        // phone or email.
                        DeviceContact contact = new DeviceContact(name);
                        // HAS_PHONE_NUMBER comes back as a string and is parsed. The per-contact
                        // phone query runs only when it is above zero.
                        if (Integer.parseInt(cur.getString(cur.getColumnIndex(
                                ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                            // Fetches this contact's phone rows, with the contact id bound as the
                            // selection argument.
                            Cursor pCur = cr.query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{id}, null);

                            while (pCur.moveToNext()) {
                                String phoneNumber = pCur.getString(pCur.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // Strip formatting so numbers can be matched server-side
                                phoneNumber = phoneNumber.replace("-", "");
                                phoneNumber = phoneNumber.replace(" ", "");
                                phoneNumber = phoneNumber.replace("(", "");
                                phoneNumber = phoneNumber.replace(")", "");

                                // An 11-digit number starting with 1 loses that 1. For example, "1
                                // (555) 123-4567" strips to "15551234567" and becomes
                                // "5551234567". A 10-digit number, or one of any other length,
                                // keeps its digits.
                                if (phoneNumber.startsWith("1") && phoneNumber.length() == 11) {
                                    phoneNumber = phoneNumber.substring(1);
                                }

                                // Numbers already in "+" form are kept as they are. Others get the
                                // dialing code in front, so "5551234567" becomes dialingCode
                                // followed by "5551234567".
                                if (!phoneNumber.startsWith("+")) {
                                    phoneNumber = dialingCode + phoneNumber;
                                }

                                // Only numbers longer than 9 characters after prefixing are kept.
                                // Shorter ones are dropped without notice, so a contact can end up
                                // with no phones.
                                if (phoneNumber.length() > 9) {
                                    contact.addPhone(phoneNumber);
                                }
                            }
                            // Each contact's phone cursor is closed before the next contact is
                            // read.
                            pCur.close();
                        }

                        // Emails are queried for every contact, whether or not it has phone
                        // numbers.
                        Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                new String[]{id}, null);

                        while (emails.moveToNext()) {
                            String email = emails.getString(emails.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Email.DATA));
                            // Entries that FieldValidator rejects are skipped, so only valid
                            // emails are sent to the server.
                            if (FieldValidator.validEmail(email)) {
                                contact.addEmail(email);
                            }
                        }
                        emails.close();
                        phoneContacts.add(contact);
                    }
                }

                new AddressBook(phoneContacts) {
                    @Override
                    public void success(Map<String, Boolean> response) {
                        progress.dismissDialog();
                        // The new reply replaces the old map before the list is shown.
                        // displaySyncedContacts gets the same phoneContacts list, which the click
                        // handler later shortens as people are added or invited.
                        contactsOnConclave = response;
                        displaySyncedContacts(phoneContacts);
                    }

                    @Override
                    public void error(CurlHTTPResponseObject response) {
                        progress.dismissDialog();
                    }
                };
                // The main cursor is closed only after every contact row has been read and the
                // request has been built.
                cur.close();
            }
        });
    }

    /**
     * Builds a single-choice dialog with one row per device contact: the name, a newline, then the
     * chosen identifier. Contacts that are already contacts are left out, and rows are styled as
     * add (bold) or invite (light grey italic).
     */
    private void displaySyncedContacts(List<DeviceContact> contacts) {
        // The click handler only receives a row position. These maps, keyed by the exact
        // SpannedString placed in the adapter, recover that row's identifier and name.
        Map<SpannedString, String> identifierMap = new HashMap<>();
        Map<SpannedString, String> nameMap = new HashMap<>();

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());
        builderSingle.setTitle("Add or Invite Contacts");
        builderSingle.setIcon(R.drawable.ic_launcher_sygnul);
        final ArrayAdapter<SpannedString> arrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_singlechoice);

        for (DeviceContact contact : contacts) {
            String name = contact.getName();
            // Starts from the contact's own identifier and is overwritten by any phone or email
            // found in contactsOnConclave.
            String identifier = contact.getIdentifier();

            for (String phone : contact.getPhones()) {
                if (contactsOnConclave.containsKey(phone)) {
                    identifier = phone;
                }
            }
            // Emails are checked after phones, so a matched email wins over a matched phone;
            // within each list, the last match wins.
            for (String email : contact.getEmails()) {
                if (contactsOnConclave.containsKey(email)) {
                    identifier = email;
                }
            }
            SpannableString spannedName = new SpannableString(name);
            SpannableString spannedIdentifier = new SpannableString(identifier);
            // The identifier line is drawn at 80% of the name's text size.
            spannedIdentifier.setSpan(new RelativeSizeSpan(0.8f), 0, identifier.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The identifier belongs to an account that is not yet a contact, so the name is
            // bolded to mark it as addable.
            if (contactsOnConclave.containsKey(identifier) && !contactsOnConclave.get(identifier)) {
                spannedName.setSpan(new StyleSpan(Typeface.BOLD), 0, spannedName.length(), 0);
            } else {
                // Users that are already contacts are not listed
                if (contactsOnConclave.containsKey(identifier) && contactsOnConclave.get(identifier)) {
                    continue;
                }
                // Light grey italics mark people with no matched account, who are offered an
                // invite instead.
                spannedName.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannedName.length(), 0);
                spannedName.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, spannedName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannedIdentifier.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannedIdentifier.length(), 0);
                spannedIdentifier.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, spannedIdentifier.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // TextUtils.concat returns a SpannedString when any piece is Spanned. The name here
            // always is, so the cast holds.
            SpannedString s = (SpannedString) TextUtils.concat(
                    spannedName,
                    "\n",
                    spannedIdentifier);

            identifierMap.put(s, identifier);
            nameMap.put(s, name);
            arrayAdapter.add(s);
        }

        // A null listener makes Close simply dismiss the dialog.
        builderSingle.setNegativeButton("Close", null);

        // Tapping a row dismisses this list and opens a confirmation. Every button in that
        // confirmation reopens the list through displaySyncedContacts.
        builderSingle.setAdapter(arrayAdapter, addressBookClickHandler(arrayAdapter, identifierMap, contacts, nameMap));
        builderSingle.show();
    }

    /**
     * Returns the row-tap listener for the sync list. It captures the adapter, both lookup maps
     * and the mutable contacts list, so the confirm buttons can shorten the list and redraw it.
     */
    private DialogInterface.OnClickListener addressBookClickHandler(final ArrayAdapter<SpannedString> arrayAdapter,
                                                                    final Map<SpannedString, String> identifierMap, final List<DeviceContact> contacts,
                                                                    final Map<SpannedString, String> nameMap) {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, final int which) {

                final AlertDialog.Builder builderInner = new AlertDialog.Builder(getContext());
                // The adapter item at this position is the same instance used as the map key, so
                // both lookups find it.
                final SpannedString displayName = arrayAdapter.getItem(which);
                final String key = identifierMap.get(displayName);

                // Uses the same test as displaySyncedContacts. Rows marked true never reach this
                // point, because they were left out of the list.
                if (contactsOnConclave.containsKey(key) && !contactsOnConclave.get(key)) {
                    builderInner.setMessage("Add " + nameMap.get(displayName) + " as a contact?");
                    builderInner.setTitle("Add Contact");
                    builderInner.setIcon(R.drawable.ic_launcher_sygnul);
                    builderInner.setPositiveButton("Add Contact", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes the first device contact whose name matches, so the reopened
                            // list no longer shows that person. If two device contacts share a
                            // name, the one earlier in the list is removed.
                            for (int i = 0; i < contacts.size(); i++) {
                                if (contacts.get(i).getName().equals(nameMap.get(displayName))) {
                                    contacts.remove(i);
                                    break;
                                }
                            }
                            // Identifiers that pass email validation are added by email; anything
                            // else is sent as a phone number.
                            if (FieldValidator.validEmail(key)) {
                                addByEmail(key);
                            }
                            else {
                                addByPhoneNumber(key);
                            }
                            // The list is redrawn at once with the same contactsOnConclave map.
                            // The outcome of the add arrives later as a toast.
                            displaySyncedContacts(contacts);
                        }
                    });
                } else {
                    builderInner.setMessage("Invite " + nameMap.get(displayName) + " to join Conclave?");
                    builderInner.setTitle("Invite to Conclave");
                    builderInner.setIcon(R.drawable.ic_launcher_sygnul);
                    builderInner.setPositiveButton("Send Invite", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A "@" routes the identifier to the email argument of inviteNewUser;
                            // without one it goes to the phone argument.
                            if (key.contains("@")) {
                                UserManager.inviteNewUser(getContext(), key, null);
                            }
                            else {
                                UserManager.inviteNewUser(getContext(), null, key);
                            }
                            for (int i = 0; i < contacts.size(); i++) {
                                if (nameMap.get(displayName).equals(contacts.get(i).getName())) {
                                    contacts.remove(i);
                                    break;
                                }
                            }
                            displaySyncedContacts(contacts);
                        }
                    });
                }
                // Cancel reopens the list with nothing removed.
                builderInner.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        displaySyncedContacts(contacts);
                    }
                });
                builderInner.show();
            }
        };
    }

    /**
     * Adds a contact by phone number. On success it reloads the contacts list and shows a short
     * toast; on failure the toast includes the error text passed to the callback.
     */
    private void addByPhoneNumber(String phoneNumber) {
        new Contact() {
            @Override
            public void success() {
                fetchContacts();
                MiscUtils.genericShortToast("Contact added");
            }

            @Override
            public void error(String error) {
                MiscUtils.genericShortToast("Unable to add contact: " + error);
            }
        }.addByPhone(phoneNumber);
    }

    /**
     * Same as addByPhoneNumber, but adds the contact by email.
     */
    private void addByEmail(String email) {
        new Contact() {
            @Override
            public void success() {
                fetchContacts();
                MiscUtils.genericShortToast("Contact added");
            }

            @Override
            public void error(String error) {
                MiscUtils.genericShortToast("Unable to add contact: " + error);
            }
        }.addByEmail(email);
    }

    /**
     * Must run before fetchContacts and setupSwipeRefresh's users. It creates both adapters fresh
     * each time the view is built, so their data is reloaded by fetchContacts and from
     * actionSearchResults.
     */
    private void setupRecyclerView() {
        mRecyclerView = (RecyclerView) inflatedView.findViewById(R.id.list);
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerViewSearch = (RecyclerView) inflatedView.findViewById(R.id.searchResults);
        mRecyclerViewSearch.setNestedScrollingEnabled(true);

        // Item count and row content change with loading, searches and add or remove, so the
        // list's size is not treated as fixed.
        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(getContext());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());

        // A LayoutManager can belong to only one RecyclerView. The contacts list uses the field,
        // and the search list uses the local instance declared just above.
        mRecyclerView.setLayoutManager((RecyclerView.LayoutManager) this.mLayoutManager);
        mRecyclerView.setItemAnimator(new SlideDownAlphaAnimator());
        mRecyclerViewSearch.setLayoutManager((RecyclerView.LayoutManager) mLayoutManager);
        mRecyclerViewSearch.setItemAnimator(new SlideDownAlphaAnimator());
        contactAdapter = new ContactAdapter();
        searchAdapter = new SearchResultsAdapter();
        mRecyclerView.setAdapter(contactAdapter);
        mRecyclerViewSearch.setAdapter(searchAdapter);
        // From here on, search replies are also pushed into searchAdapter.
        showResults = true;
        // Restores the last accepted search reply, if any, into the new adapter.
        searchAdapter.setSearchResults(actionSearchResults);

        if (actionSearchResults != null) {
            // The inserted range covers one row per user in the restored reply.
            searchAdapter.notifyItemRangeInserted(0, actionSearchResults.getConclaveUsers().size());
        } else {
            searchAdapter.notifyDataSetChanged();
        }
        searchTitle = (TextView) inflatedView.findViewById(R.id.searchTitle);
        // The title stays hidden until the search action expands.
        searchTitle.setVisibility(View.GONE);
    }

    /**
     * Asks for a username in a dialog and passes the entered text to addPrivateUser. No check is
     * made on the text first, so an empty entry is sent as it is.
     */
    private void addByUsername() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        String message = "If you know an individual's username, you can add them directly by entering it below:";
        builder.setTitle("Add by Username");
        builder.setMessage(message);

        // The cast requires the fragment's context to be an Activity.
        final View usernameDialog = (((Activity) getContext()).getLayoutInflater().inflate(R.layout.dialog_single_entry, null));
        EditText usernameInput = (EditText) usernameDialog.findViewById(R.id.single_entry);
        usernameInput.setHint("Username");
        builder.setView(usernameDialog);

        builder.setPositiveButton("Add",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The field is looked up again at click time, so the text read is whatever
                        // is in the box when Add is pressed.
                        EditText usernameInput = (EditText) usernameDialog.findViewById(R.id.single_entry);
                        String username = usernameInput.getText().toString();
                        addPrivateUser(username);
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
     * Adds a contact by username behind a progress dialog. The list is reloaded only after the
     * user taps OK on the success message.
     */
    private void addPrivateUser(String username) {
        final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(getContext(), "Adding contact...");
        progressDialogHandler.showDialog();

        new Contact() {
            @Override
            public void success() {
                progressDialogHandler.dismissDialog();
                GenericAlertDialogProvider.getAlertBuilder(getContext()).setMessage("User successfully added!")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fetchContacts();
                            }
                        }).show();
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                progressDialogHandler.dismissDialog();
                // Every failure shows the same fixed message, whatever text the callback received.
                GenericAlertDialogProvider.getAlertBuilder(getContext()).setMessage("User not found with specified username.")
                        .setPositiveButton("OK", null)
                        .show();
            }
        }.addByUsername(username);
    }

    /**
     * Adapter for the search list, showing every user in the last accepted search reply. It has no
     * rows while no query is set, and a single no-results row when a query returned nothing.
     */
    private class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View type for the no-results row. Any value other than the default type 0 works.
         */
        private static final int NO_RESULTS = 10;
        private boolean httpError = false;
        private boolean successButEmpty = false;
        private List<ConclaveUser> searchResults = new ArrayList<>();
        /**
         * Query string of the reply this adapter is showing. It is separate from the fragment's
         * searchTerm, which tracks live typing.
         */
        private String searchTerm = "";

        public SearchResultsAdapter() {
        }

        /**
         * A null reply resets the adapter to no rows. Otherwise it copies the reply's users and
         * query. Callers must call a notify method afterwards.
         */
        public void setSearchResults(Search.SearchResponse searchResults) {
            if (searchResults == null) {
                this.searchResults = new ArrayList<>();
                this.searchTerm = "";
            } else {
                // The users are copied out of the reply's map, so row order follows that map's
                // iteration order.
                this.searchResults = new ArrayList<>(searchResults.getConclaveUsers().values());
                this.searchTerm = searchResults.getQueryString();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == NO_RESULTS) {
                View itemLayoutView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.adapter_no_matching_contacts, viewGroup, false);
                holder = new NoResultsViewHolder(itemLayoutView);
            } else {
                View itemLayoutView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.adapter_contacts, viewGroup, false);
                holder = new ContactViewHolder(itemLayoutView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            if (viewHolder instanceof ContactViewHolder) {
                // Rows bind from the copied list and highlight this adapter's query in the name
                // and username.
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
                        public void onClick(View v) {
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
            // A query with no results gives the single NO_RESULTS row. In every other case the
            // default type 0 produces a contact row.
            if (!searchTerm.isEmpty() && searchResults.isEmpty())
                return NO_RESULTS;
            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            // Returns 0 with no query, the result count with results (for example 3), and 1 for
            // the no-results row when a query found nothing.
            if (!searchTerm.isEmpty()) {
                if (searchResults.size() > 0) {
                    return searchResults.size();
                } else {
                    return 1;
                }
            }
            return 0;
        }

        /**
         * The no-results row for server search. It can widen or narrow the search scope and rerun
         * the current query.
         */
        private class NoResultsViewHolder extends RecyclerView.ViewHolder {
            private TextView searchToggle;
            private TextView message;

            public NoResultsViewHolder(View itemView) {
                super(itemView);
                // The scope toggle is shown and wired up only when the session has an active
                // organization ID.
                if (!MiscUtils.isEmpty(SessionManager.getActiveOrganizationID())) {
                    searchToggle = (TextView) itemView.findViewById(R.id.search_toggle);
                    searchToggle.setVisibility(View.VISIBLE);
                    searchToggle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flag is flipped for the whole fragment, so searches typed later
                            // also use the new scope. The label then offers the opposite choice.
                            fullSearch = !fullSearch;
                            if (fullSearch) {
                                searchToggle.setText("Search organization members only?");
                            } else {
                                searchToggle.setText("Search non-organization members?");
                            }
                            // Reruns this adapter's query with the new scope.
                            new Search(searchTerm, false, fullSearch) {
                                @Override
                                public void success(Search.SearchResponse response) {
                                    // The reply is accepted only if it still matches the query
                                    // this adapter shows; a newer accepted search makes it stale.
                                    if (SearchResultsAdapter.this.searchTerm.contentEquals(response.getQueryString())) {
                                        actionSearchResults = response;
                                        contactAdapter.setSearchResults(response);
                                        contactAdapter.notifyDataSetChanged();
                                        if (showResults) {
                                            searchAdapter.setSearchResults(response);
                                            searchAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }

                                @Override
                                public void error(String userDisplayableErrorMsg) {

                                }
                            };
                        }
                    });
                }

                message = (TextView) itemView.findViewById(R.id.no_results);
                // Sets the row's text to the search-specific message.
                message.setText("No results found from Conclave");
            }
        }
    }

    /**
     * Row view for a single user, used by both adapters. Tapping the row opens a bottom sheet of
     * actions, and setItem must run before a tap because every action reads conclaveUser.
     */
    private class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Item ids given to the bottom sheet; they come back as which in its listener and are
         * routed by handleOptionsSwitch.
         */
        private static final int ADD_CONTACT_CLICK = 1;
        private static final int REMOVE_CONTACT_CLICK = 2;
        private static final int START_CONVO_CLICK = 3;
        private static final int VIEW_PROFILE_CLICK = 4;

        private TextView secondaryTitle;
        private TextView lastSeen;
        private TextView fullname;
        private ImageView userIcon;
        private Button contactButton;
        private ConclaveUser conclaveUser;

        public ContactViewHolder(View itemView) {
            super(itemView);
            fullname = (TextView) itemView.findViewById(R.id.full_name);
            secondaryTitle = (TextView) itemView.findViewById(R.id.secondary_title);
            userIcon = (ImageView) itemView.findViewById(com.wang.avi.R.id.icon);
            lastSeen = (TextView) itemView.findViewById(R.id.last_seen);
            contactButton = (Button) itemView.findViewById(R.id.contact_button);
            // Hidden at construction. setItem sets the button's text and listener but never
            // changes its visibility, so the bottom sheet is how add and remove are reached.
            contactButton.setVisibility(View.GONE);
            lastSeen.setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            BottomSheet.Builder builder = new BottomSheet.Builder(getActivity());
            builder.title(conclaveUser.getFirstName() + " " + conclaveUser.getLastName());
            // The sheet reuses whatever drawable the row's icon currently shows.
            builder.icon(userIcon.getDrawable());
            builder.sheet(VIEW_PROFILE_CLICK, new IconicsDrawable(getContext(),
                    CommunityMaterial.Icon.cmd_account_card_details).colorRes(R.color.icon_tint).paddingDp(2), "View Profile");
            builder.sheet(START_CONVO_CLICK, new IconicsDrawable(getContext(),
                    CommunityMaterial.Icon.cmd_message_text_outline).colorRes(R.color.icon_tint).paddingDp(2), "Start Conversation");

            // Only one of Remove and Add is offered, chosen by the user's current contact flag.
            if (conclaveUser.isContact()) {
                builder.sheet(REMOVE_CONTACT_CLICK, new IconicsDrawable(getContext(),
                        CommunityMaterial.Icon.cmd_account_remove).colorRes(R.color.icon_tint).paddingDp(2), "Remove Contact");
            } else {
                builder.sheet(ADD_CONTACT_CLICK, new IconicsDrawable(getContext(),
                        CommunityMaterial.Icon.cmd_account_plus).colorRes(R.color.icon_tint).paddingDp(2), "Add Contact");
            }
            builder.listener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The sheet is dismissed before the action runs, so any dialog the action
                    // opens appears on its own.
                    dialog.dismiss();
                    handleOptionsSwitch(which);
                }
            });
            builder.show();
        }

        /**
         * Adds the row's user by user id. On success ContactAdapter inserts the user at the top;
         * on failure a generic error alert is shown.
         */
        private void addAsContact() {
            final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(getContext(), "Adding contact...");
            progressDialogHandler.showDialog();

            new Contact() {
                @Override
                public void success() {
                    progressDialogHandler.dismissDialog();
                    // addContact sets the contact flag, updates the allies response and shows a
                    // toast.
                    contactAdapter.addContact(conclaveUser);
                }

                @Override
                public void error(String userDisplayableErrorMsg) {
                    progressDialogHandler.dismissDialog();
                    GenericAlertDialogProvider.getAlertBuilder(getContext()).setMessage("Error adding contact")
                            .setPositiveButton("OK", null)
                            .show();
                }
            }.addByUserID(conclaveUser.getUserID());
        }

        private void removeAsContact() {
            // Removal asks for confirmation in the destructive dialog style before any request is
            // made.
            new android.support.v7.app.AlertDialog.Builder(getContext(), R.style.AlertDialogCustomDestructive)
                    .setMessage("Are you sure you want to remove this contact?")
                    .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(getContext(), "Removing contact...");
                            progressDialogHandler.showDialog();

                            new Contact() {
                                @Override
                                public void success() {
                                    progressDialogHandler.dismissDialog();
                                    // removeContact clears the flag and takes the user out of both
                                    // the list and the allies response.
                                    contactAdapter.removeContact(conclaveUser);
                                }

                                @Override
                                public void error(String userDisplayableErrorMsg) {
                                    progressDialogHandler.dismissDialog();
                                    String message = "Error removing contact";
                                    GenericAlertDialogProvider.getAlertBuilder(getContext()).setMessage(message)
                                            .setPositiveButton("OK", null)
                                            .show();
                                }
                            }.remove(conclaveUser.getUserID());
                        }
                    }).setNegativeButton(R.string.cancel, null)
                    .show();
        }

        /**
         * Maps a bottom-sheet item id to its action. Ids without a case do nothing.
         */
        private void handleOptionsSwitch(int option) {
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
                default:
                    break;
            }
        }

        private void launchConversation() {
            // Opens a conversation with this single user, passing the display title and a
            // one-element list of user ids.
            Intent conversationIntent = new Intent(getContext(), Conversation.class);
            ArrayList<String> userIDs = new ArrayList<>();
            userIDs.add(conclaveUser.getUserID());
            conversationIntent.putExtra("conversationTitle", conclaveUser.getFirstName() + " " + conclaveUser.getLastName());
            conversationIntent.putExtra("user_id_array", userIDs);
            startActivity(conversationIntent);
        }

        private void launchProfile() {
            Intent profileIntent = new Intent(getContext(), UserProfile.class);
            // The profile screen receives only the user id.
            profileIntent.putExtra("userID", conclaveUser.getUserID());
            startActivity(profileIntent);
        }

        // Bolds every case-insensitive occurrence of the search term; input is escaped before HTML parsing
        private Spanned highlightSearchTerm(String textField, String searchTerm) {
            String escapedText = TextUtils.htmlEncode(textField);
            String escapedTerm = TextUtils.htmlEncode(searchTerm);
            // Pattern.quote stops the term's characters acting as regex syntax, and
            // quoteReplacement stops "$" or "\" being read as group references. Each match is
            // replaced by the escaped term itself, so "Ann" with term "an" becomes "<b>an</b>n";
            // bolded text takes the term's letter case.
            String newText = escapedText.replaceAll("(?i)" + Pattern.quote(escapedTerm), "<b>" + Matcher.quoteReplacement(escapedTerm) + "</b>");
            // Parses the escaped HTML, so only the inserted b tags become bold spans.
            return Html.fromHtml(newText);
        }

        /**
         * Binds a user to the row. With a search term, the name and username are both highlighted;
         * without one, the second line prefers the organization name and falls back to the
         * username.
         */
        public void setItem(ConclaveUser conclaveUser, String searchTerm) {

            this.conclaveUser = conclaveUser;
            // Each part of the name is capitalized before display and highlighting.
            String nameText = ViewUtilities.capitalizeString(conclaveUser.getFirstName()) + " " + ViewUtilities.capitalizeString(conclaveUser.getLastName());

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
            // The button's action follows the contact flag: remove for contacts, add for everyone
            // else.
            if (conclaveUser.isContact()) {
                contactButton.setText("Remove");
                contactButton.setBackgroundResource(R.color.conclave_primary);
                contactButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeAsContact();
                    }
                });
            } else {
                contactButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addAsContact();
                    }
                });
            }
            // The icon comes from the user model's own drawable.
            userIcon.setImageDrawable(conclaveUser.getUserIconDrawable());
        }
    }

    /**
     * Adapter for the contacts list, showing either every contact or the contacts in a search
     * reply. It always reports at least one row, so an empty list shows a placeholder row.
     */
    private class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Both placeholder view types differ from each other and from the default type 0 used for
         * contact rows.
         */
        private static final int EMPTY_VIEW = 10;
        private static final int NO_MATCHING_CONTACTS = 11;
        /**
         * Full allies reply. Clearing a search restores the list from it, and add and remove keep
         * it in step with the list.
         */
        private GetAllies.GetAlliesResponse allies;
        private boolean httpError = false;
        /**
         * While false, the empty placeholder reads "Loading..."; once a reply has been set, it
         * reads "No Contacts".
         */
        private boolean success = false;
        private List<ConclaveUser> contacts = new ArrayList<>();
        private String searchTerm = "";

        public ContactAdapter() {
            this.success = false;
        }

        /**
         * Replaces the list with every user in the reply and marks loading done. Any search filter
         * the list was showing is discarded.
         */
        public void setContacts(GetAllies.GetAlliesResponse allies) {
            this.allies = allies;
            contacts = new ArrayList<>(allies.getConclaveUsers().values());
            success = true;
        }

        public void addContact(ConclaveUser newContact) {
            newContact.setIsContact(true);
            // New contacts go to the top of the list.
            contacts.add(0, newContact);
            if (allies != null) {
                allies.addUser(newContact);
            }
            MiscUtils.genericLongToast(newContact.getFullName() + " is now a contact.");
            // A size of 1 means the list was empty before, so the single row was the placeholder
            // and is replaced with a full refresh instead of an insert.
            if (contacts.size() == 1) {
                notifyDataSetChanged();
            } else {
                notifyItemInserted(0);
            }
        }

        public void removeContact(ConclaveUser removedContact) {
            removedContact.setIsContact(false);
            // The position is read before removal so notifyItemRemoved can target the right row.
            int position = contacts.indexOf(removedContact);
            contacts.remove(removedContact);
            if (allies != null) {
                allies.getConclaveUsers().remove(removedContact.getUserID());
            }
            // When the last contact is removed, the placeholder row returns, which needs a full
            // refresh.
            if (contacts.isEmpty()) {
                notifyDataSetChanged();
            } else {
                notifyItemRemoved(position);
            }
        }

        /**
         * A null reply restores every contact from allies, if it has loaded, and clears the term.
         * Otherwise only the reply's contacts are shown, and its query is used for highlighting.
         */
        public void setSearchResults(Search.SearchResponse searchResults) {
            if (searchResults == null) {
                if (allies != null) {
                    contacts = new ArrayList<>(allies.getConclaveUsers().values());
                }
                searchTerm = "";
            } else {
                contacts = new ArrayList<>(searchResults.getConclaveContacts().values());
                searchTerm = searchResults.getQueryString();
            }
        }

        /**
         * Only changes the empty placeholder. When contacts are already listed, an error has no
         * visible effect.
         */
        public void setHttpError(boolean error) {
            this.httpError = error;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == EMPTY_VIEW) {
                // Creating any row, of any type, hides the search title.
                searchTitle.setVisibility(View.GONE);
                View itemLayoutView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.listview_empty, viewGroup, false);
                holder = new EmptyViewHolder(itemLayoutView);
            } else if (viewType == NO_MATCHING_CONTACTS) {
                searchTitle.setVisibility(View.GONE);
                View itemLayoutView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.adapter_no_matching_contacts, viewGroup, false);
                holder = new NoResultsViewHolder(itemLayoutView);
            } else {
                searchTitle.setVisibility(View.GONE);
                View itemLayoutView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.adapter_contacts, viewGroup, false);
                holder = new ContactViewHolder(itemLayoutView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            if (viewHolder instanceof ContactViewHolder) {
                // The row is highlighted with this adapter's current search term.
                ConclaveUser user = contacts.get(i);
                ((ContactViewHolder) viewHolder).setItem(user, searchTerm);

            } else if (viewHolder instanceof EmptyViewHolder) {

                if (httpError) {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Error loading contacts");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.VISIBLE);
                    ((EmptyViewHolder) viewHolder).retryButton.setText("Retry");
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Resetting both flags and refreshing shows "Loading..." at once,
                            // while fetchContacts runs.
                            httpError = false;
                            success = false;
                            notifyDataSetChanged();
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
            // With no contacts, no search term gives EMPTY_VIEW and an active term gives
            // NO_MATCHING_CONTACTS. Any non-empty list uses the default type.
            if (contacts.isEmpty() && searchTerm.isEmpty())
                return EMPTY_VIEW;
            if (contacts.isEmpty() && !searchTerm.isEmpty())
                return NO_MATCHING_CONTACTS;
            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            // Never returns 0, so the empty and no-match placeholders always have a row to fill.
            if (contacts.size() > 0) {
                return contacts.size();
            } else {
                return 1;
            }
        }

        /**
         * Placeholder row for a search that matched no contacts; it only sets its message.
         */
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
     * Wires up pull-to-refresh to reload contacts. Because the layout is disabled at the end, the
     * pull gesture starts no refresh; the setRefreshing(false) calls in fetchContacts still clear
     * any indicator.
     */
    private void setupSwipeRefresh() {
        swipeContainer = (SwipeRefreshLayout) inflatedView.findViewById(R.id.swipeContainer);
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
        swipeContainer.setEnabled(false);
    }

    /**
     * Uses the contacts cache when it holds a reply and makes no request in that case. Otherwise
     * GetAllies is asked, and its callbacks fill the adapter or set the error placeholder.
     */
    private void fetchContacts() {
        if (Cache.getCurrentContactsCache() != null) {
            swipeContainer.setRefreshing(false);
            contactAdapter.setContacts(Cache.getCurrentContactsCache());
            // Assigning the adapter again makes the list rebuild every row, in place of a notify
            // call after setContacts.
            mRecyclerView.setAdapter(contactAdapter);
        } else {
            new GetAllies(false) {
                @Override
                public void success(GetAlliesResponse allies) {
                    swipeContainer.setRefreshing(false);
                    contactAdapter.setContacts(allies);
                    mRecyclerView.setAdapter(contactAdapter);
                }

                @Override
                public void error(String userDisplayableErrorMsg) {
                    swipeContainer.setRefreshing(false);
                    // Shows the Retry placeholder, but only when the list is empty.
                    contactAdapter.setHttpError(true);
                    mRecyclerView.setAdapter(contactAdapter);
                }
            };
        }
    }

}
