/*
 * Lets the signed-in user pick contacts and share one file or one folder with them. onCreate reads
 * the intent extras into fields. A folder with no collection key yet is first registered as a
 * shared collection; anything else goes straight to the toolbar, the contact list and the contact
 * fetch. ContactAdapter shows either the fetched contacts or live search results, and tapping a
 * ContactViewHolder row adds or removes that user in the shared userMap. The share button reads
 * userMap, asks for confirmation and starts one share request per selected user; once the success
 * count reaches the selection size, a success dialog appears and a conversation message about the
 * item is sent to each recipient.
 */
package com.belvivio.ui.primary;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivio.api.media.PostShareInfo;
import com.belvivio.api.media.ShareContent;
import com.belvivio.api.media.SharedCollection;
import com.belvivio.api.message.GetHistory;
import com.belvivio.api.search.Search;
import com.belvivio.api.user.GetAllies;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.messaging.OutgoingMessageManager;
import com.belvivio.models.ConclaveUser;
import com.belvivio.models.GetHistoryResponse;
import com.belvivio.ui.dialogs.GenericAlertDialogProvider;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.ui.layout_management.EmptyViewHolder;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.utilities.BaseConclaveActivity;
import com.belvivio.utilities.MiscUtils;
import com.torvanix.library.CCC;
import com.torvanix.library.NativeJingleClient;
import com.mikepenz.itemanimators.SlideDownAlphaAnimator;
import com.sygnul.sygnul.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SharedMediaView extends BaseConclaveActivity {
     /**
      * Intent extra names read by checkExtras: item ID, title, Base64 blob key, folder flag,
      * Base64 folder key and Base64 collection key.
      */
     public static String CONTENT_ID_KEY = "contentID";
     public static String CONTENT_TITLE_KEY = "contentTitle";
     public static String CONTENT_BLOB_KEY = "blobKey";
     public static String IS_FOLDER_KEY = "isFolder";
     public static String FOLDER_KEY = "folderKey";
     public static String CONTENT_COLL_KEY = "collKey";

    private Toolbar toolbar;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ContactAdapter contactAdapter;

    private String contentID;
    private String contentTitle;
    private String blobKey;
    private String collKey;
    /**
     * Decoded FOLDER_KEY extra, or a zero-length array when that extra is empty or absent;
     * shareContent passes it to decryptBlobKey and ccc_encrypt_blobkey. It is set only on the file
     * path.
     */
    private byte[] folderKey;
    /**
     * Latest query text; each Search response is compared against it so results for an outdated
     * query are dropped.
     */
    private String searchTerm = "";

    private boolean isFolder = false;
    /**
     * Selection size recorded when a file share starts; shareContent counts successful requests
     * against it.
     */
    private int numUsers = 0;
    /**
     * Selected recipients keyed by user ID, held by the activity rather than any row, so a
     * selection survives row recycling and search changes; as a TreeMap it also lists recipients
     * in user-ID order in the confirmation.
     */
    private TreeMap<String,ConclaveUser> userMap = new TreeMap<String,ConclaveUser>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NativeJingleClient.handleLogin();
        super.onCreate(savedInstanceState);
        // Must run before checkSharedStatus, which branches on the isFolder and collKey values set
        // here.
        checkExtras();
        checkSharedStatus();
    }

    /**
     * Folder extras (IS_FOLDER_KEY true) supply ID, title and collection key; otherwise both ID
     * and title must be present to load ID, title, blob key and folder key. Extras matching
     * neither case leave these fields null.
     */
    private void checkExtras(){
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if(extras.containsKey(IS_FOLDER_KEY) && extras.getBoolean(IS_FOLDER_KEY)) {
                isFolder = true;
                contentID = extras.getString(CONTENT_ID_KEY);
                contentTitle = extras.getString(CONTENT_TITLE_KEY);
                collKey = extras.getString(CONTENT_COLL_KEY);

            } else if(extras.containsKey(CONTENT_ID_KEY) && extras.containsKey(CONTENT_TITLE_KEY)) {
                contentID = extras.getString(CONTENT_ID_KEY);
                contentTitle = extras.getString(CONTENT_TITLE_KEY);
                blobKey = extras.getString(CONTENT_BLOB_KEY);
                // An empty or missing folder key becomes a zero-length array rather than null, so
                // shareContent always receives an array.
                if(!MiscUtils.isEmpty(extras.getString(FOLDER_KEY))) {
                    folderKey = Base64.decode(extras.getString(FOLDER_KEY), Base64.NO_WRAP);
                } else {
                    folderKey = new byte[0];
                }
            }
        } else {
            // With no extras the dialog's OK closes the activity; checkSharedStatus still runs and
            // builds the picker behind the dialog, since isFolder stays false.
            new AlertDialog.Builder(this)
                    .setMessage("Error retrieving file information")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * Only a folder whose collection key is null or "" needs a collection created first; files,
     * and folders that already carry a key, go straight to the contact picker.
     */
    private void checkSharedStatus() {

        if ((collKey == null || collKey.length() == 0) && isFolder) {
            setupSharedFolder();
        } else {
            setContentView(R.layout.view_share_file);
            setupToolbar();
            setupRecyclerView();
            fetchContacts();
        }
    }

    private void setupSharedFolder() {
        // The dialog stays up until finalizeSharedFolder finishes or any step fails.
        final ProgressDialogHandler progress = new ProgressDialogHandler(this,"Setting up shared folder...");
        progress.showDialog();
        Set<String> shareSet = new HashSet<>();
        // Share info is requested for this folder's ID with only the current user, so the response
        // holds the current user's media cert and the folder's content keys that
        // finalizeSharedFolder reads.
        shareSet.add(contentID);
        Set<String> userSet = new HashSet<>();
        userSet.add(SessionManager.getUserIDBasedOnSession());
        // Constructing the request is the only call made on it here; its success and error
        // overrides act as the callbacks.
        new PostShareInfo(shareSet,userSet) {
            @Override
            public void success(ContentShareObject shareObject) {
                finalizeSharedFolder(shareObject, progress);
            }

            @Override
            public void error(String errorMsg) {
                progress.dismissDialog();
                MiscUtils.simpleAlert(SharedMediaView.this, "Folder could not be set up for sharing: " + errorMsg);
            }
        };
    }

    /**
     * A new key from ccc_generate_blobkey goes through ccc_encrypt_blobkey with the current user's
     * media cert; decryptBlobKey then turns that result back into the plain folder key used below.
     * Each content key is Base64-decoded, run through decryptBlobKey, then passed to
     * ccc_encrypt_blobkey with the plain folder key as third argument. collMap (current user's
     * folder key) and blobMap (one entry per content ID) are then sent together in
     * SharedCollection.
     */
    private void finalizeSharedFolder(PostShareInfo.ContentShareObject shareObject, final ProgressDialogHandler progress) {

        Map<String,String> contentKeys = shareObject.getContentKeys();
        try {
            Map<String, String> contentKeyMap = contentKeys;
            Map<String, String> blobMap = new HashMap<>();
            Map<String, String> collMap = new HashMap<>();
            // This local folderKey hides the field of the same name; the field is left unchanged,
            // and only the Base64 of this local is kept, as collKey.
            byte[] folderKey = CCC.ccc_encrypt_blobkey(CCC.ccc_generate_blobkey(),
                                shareObject.getMediaCerts().get(SessionManager.getUserIDBasedOnSession()).getBytes(), new byte[0]);
            byte[] decryptedFolderKey = CCC.decryptBlobKey(folderKey, new byte[0]);
            collMap.put(SessionManager.getUserIDBasedOnSession(),Base64.encodeToString(folderKey, Base64.NO_WRAP));

            // Example: a folder holding three items yields three blobMap entries under the same
            // keys as getContentKeys, each value Base64 without line breaks.
            for (Map.Entry<String, String> contentKey : contentKeyMap.entrySet()) {
                byte[] decryptedKey = CCC.decryptBlobKey(Base64.decode(contentKey.getValue()
                        .getBytes(), Base64.NO_WRAP), new byte[0]);
                byte[] resecuredKey = CCC.ccc_encrypt_blobkey(decryptedKey, new byte[0], decryptedFolderKey);
                blobMap.put(contentKey.getKey(), Base64.encodeToString(resecuredKey, Base64.NO_WRAP));
            }

            new SharedCollection(contentID,collMap,blobMap) {
                @Override
                public void success() {
                    // shareFolder later decodes and decrypts this collKey for each recipient. The
                    // picker layout, which holds the share button, is built only after this point,
                    // so that button cannot run shareFolder before collKey exists.
                    collKey = Base64.encodeToString(folderKey, Base64.NO_WRAP);
                    progress.dismissDialog();
                    setContentView(R.layout.view_share_file);
                    setupToolbar();
                    setupRecyclerView();
                    fetchContacts();
                }

                @Override
                public void error(CurlHTTPResponseObject response) {
                    // Without a collection the folder cannot be shared, so OK on this alert closes
                    // the activity.
                    AlertDialog.Builder builder = GenericAlertDialogProvider.getAlertBuilder(SharedMediaView.this);
                    builder.setTitle("HTTP STATUS CODE: " + response.getHttpResponseCode());
                    builder.setMessage("Folder could not be set up for sharing.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    progress.dismissDialog();
                }
            };
        } catch(IOException e) {
            // On an IOException from the key calls, the user gets an alert and the activity stays
            // open with no content view set.
            progress.dismissDialog();
            MiscUtils.simpleAlert(SharedMediaView.this, "Folder could not be set up for sharing.");
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_page_menu, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every non-empty change fires its own Search; responses can return in any order,
                // and success keeps only the one whose query matches the current text. Clearing
                // the text restores the full contact list through setSearchResults(null).
                searchTerm = newText;
                if (newText.length() > 0) {
                    new Search(searchTerm, false, false) {

                        @Override
                        public void success(SearchResponse searchResponse) {
                            // Example: typing "an" then "ann" sends two requests; if the "an"
                            // reply arrives last, searchTerm is already "ann" and that reply is
                            // ignored.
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
                    contactAdapter.setSearchResults(null);
                    contactAdapter.notifyDataSetChanged();
                }

                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

        };

        searchView.setOnQueryTextListener(queryTextListener);

        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search),
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true; // return true so that the menu item is expanded
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Collapsing the search action leaves the screen, the same as pressing
                        // back.
                        onBackPressed();
                        return true; // return true so that the menu item is collapsed
                    }
                });
        searchView.setQueryHint("Type name or username");

        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed(); // allow back button functionality
        return true;
    }

    private void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbarColor(toolbar);
        setSupportActionBar(toolbar);

        String sharedName = contentTitle;
        // Example: a folder titled Photos gives the title "Share Photos (Folder)".
        if(isFolder) {
            sharedName = contentTitle + " (Folder)";
        }

        getSupportActionBar().setTitle("Share " + sharedName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    private void setupRecyclerView(){
        mRecyclerView = (RecyclerView) findViewById(R.id.list);
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setHasFixedSize(false);

        mLayoutManager = new LinearLayoutManager(this); // layout
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new SlideDownAlphaAnimator()); // add animation

        // specify an adapter
        contactAdapter = new ContactAdapter();
        mRecyclerView.setAdapter(contactAdapter);
    }

    /**
     * On success the adapter gets the contacts and its success flag; on error it gets httpError,
     * so its empty row offers Retry, which calls this method again. Setting the same adapter again
     * makes the list rebind from the new state.
     */
    private void fetchContacts() {
        new GetAllies(false) {
            @Override
            public void success(GetAlliesResponse allies) {
                contactAdapter.setContacts(allies);

                mRecyclerView.setAdapter(contactAdapter);
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                // indicate request error in recycler view adapter
                // allows user to attempt to retry
                contactAdapter.setHttpError(true);
                mRecyclerView.setAdapter(contactAdapter);
            }
        };
    }

    /**
     * One contact row. Tapping it toggles that user in userMap and swaps the icon between checked
     * and plain. The holder also wires the screen's share button and contains both share flows,
     * which act on the whole userMap, not only this row's user.
     */
    private class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView fullname;
        private TextView secondaryTitle;
        private TextView lastSeen;
        private Button contactButton;
        private TextView startShareButton;
        private ImageView userIcon;

        private ConclaveUser conclaveUser;

        public ContactViewHolder(View itemView) {
            super(itemView);

            fullname = (TextView) itemView.findViewById(R.id.full_name);
            secondaryTitle = (TextView) itemView.findViewById(R.id.secondary_title);
            userIcon = (ImageView) itemView.findViewById(R.id.icon);
            lastSeen = (TextView) itemView.findViewById(R.id.last_seen);
            contactButton = (Button) itemView.findViewById(R.id.contact_button);
            // This lookup runs on the activity's views, not the row's, so every holder created
            // sets a listener on the same button and the most recent one replaces the others; all
            // of them read the same activity state.
            startShareButton = (TextView) findViewById(R.id.start_share);

            startShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty selection shows a prompt instead of the confirmation dialog.
                    if(userMap.size() <= 0) {
                        MiscUtils.simpleAlert(SharedMediaView.this,"Please select users to share with.");
                    } else {
                        // Example: selected users named X and Y give "X, Y", with no comma after
                        // the last. Names and title are HTML-escaped so they appear literally
                        // inside the markup passed to Html.fromHtml.
                        String recipients = "";
                        List<ConclaveUser> userList = new ArrayList<>(userMap.values());

                        for(int i = 0; i < userList.size(); i ++) {
                            if(i == userList.size() -1) {
                                recipients += Html.escapeHtml(userList.get(i).getFullName());
                            } else {
                                recipients += Html.escapeHtml(userList.get(i).getFullName()) + ", ";
                            }
                        }

                        Spanned message = Html.fromHtml("<b>File: </b>" + Html.escapeHtml(contentTitle) + "<br><b>Recipients: </b>" + recipients + "<br>");

                        SpannableString title = new SpannableString("Confirm Share");
                        // The span colours the whole title black.
                        title.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), 0);

                        AlertDialog.Builder builder = new AlertDialog.Builder(SharedMediaView.this)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        NativeJingleClient.handleLogin();
                                        final ProgressDialogHandler sharingMediaDialog = new ProgressDialogHandler(SharedMediaView.this, "Sharing " + contentTitle + "...");
                                        sharingMediaDialog.showDialog();
                                        // The progress dialog is handed to whichever flow runs,
                                        // and that flow dismisses it on completion or on error.
                                        if (isFolder) {
                                            shareFolder(sharingMediaDialog);
                                        } else {
                                            shareContent(sharingMediaDialog);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            });

            lastSeen.setVisibility(View.GONE);
            contactButton.setVisibility(View.GONE);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // conclaveUser is set by setItem before the row is shown, so a tap always toggles the
            // user currently bound to this row.
            if(userMap.containsKey(conclaveUser.getUserID())) {
                userMap.remove(conclaveUser.getUserID());
                userIcon.setImageDrawable(conclaveUser.getUserIconDrawable(getIconColor()));
            } else {
                userMap.put(conclaveUser.getUserID(),conclaveUser);
                userIcon.setImageDrawable(conclaveUser.getUserIconChecked());
            }
        }

        /**
         * For each selected user, share info is requested with no content IDs for that user plus
         * the current user. The decrypted collection key then goes through ccc_encrypt_blobkey
         * once per returned media cert, and the resulting map, keyed by user ID, goes to
         * finalizeSharedFolder. The loop starts every request without waiting; completedShares is
         * a one-element array so all the anonymous callbacks can increment one shared counter.
         */
        private void shareFolder(final ProgressDialogHandler sharingMediaDialog) {
            numUsers = userMap.size();
            final int[] completedShares = new int[1];
            for(ConclaveUser conclaveUser : userMap.values()) {
                Set<String> userSet = new HashSet<>();
                userSet.add(conclaveUser.getUserID());
                userSet.add(SessionManager.getUserIDBasedOnSession());
                final byte[] encryptedKey = Base64.decode(collKey, Base64.NO_WRAP);
                new PostShareInfo(new HashSet<String>(),userSet) {
                    @Override
                    public void success(ContentShareObject shareObject) {
                        Map<String,String> keyMap = new HashMap<>();
                        try {
                            // The collection key is decrypted again for each user, inside that
                            // user's callback.
                            final byte[] decryptedFolderKey = CCC.decryptBlobKey(encryptedKey, new byte[0]);
                            for(Map.Entry<String,String> certEntry : shareObject.getMediaCerts().entrySet()) {
                                final byte[] encryptedBlobKey = CCC.ccc_encrypt_blobkey(decryptedFolderKey,certEntry.getValue().getBytes(), new byte[0]);
                                keyMap.put(certEntry.getKey(), Base64.encodeToString(encryptedBlobKey, Base64.NO_WRAP));
                            }
                            finalizeSharedFolder(keyMap,sharingMediaDialog,completedShares);
                        } catch (IOException e) {
                            sharingMediaDialog.dismissDialog();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void error(String error) {
                        sharingMediaDialog.dismissDialog();
                        MiscUtils.simpleAlert(SharedMediaView.this, "Error sharing media: " + error);
                    }
                };
            }
        }

        /**
         * Posts one user's key map to the collection with an empty blob map. Each success
         * increments completedShares; the success dialog and messages appear only when the count
         * equals userMap.size(). Example: with three users selected, the third success triggers
         * them. A failed request shows its own alert and dismisses the dialog, so the count stops
         * short and no success dialog appears.
         */
        private void finalizeSharedFolder(Map<String,String> keyMap, final ProgressDialogHandler dialog, final int[] completedShares) {
            new SharedCollection(contentID,keyMap,new HashMap<String,String>()) {
                @Override
                public void success() {
                    completedShares[0]++;
                    if (completedShares[0] == userMap.size()) {
                        dialog.dismissDialog();
                        AlertDialog.Builder builder = GenericAlertDialogProvider.getAlertBuilder(SharedMediaView.this);
                        builder.setTitle("Folder Successfully Shared");
                        builder.setMessage(contentTitle + " was successfully shared.");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onBackPressed();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                        // send jingle message
                        for(ConclaveUser conclaveUser : userMap.values()) {
                            Set<String> idSet = new HashSet<>();
                            idSet.add(conclaveUser.getUserID());
                            idSet.add(SessionManager.getUserIDBasedOnSession());

                            // GetHistory for the user pair supplies the conversation ID for the
                            // message; its errors are ignored, so a failed lookup skips only that
                            // recipient's message.
                            new GetHistory(idSet) {
                                @Override
                                public void success(GetHistoryResponse response) {
                                    String messageID = MiscUtils.randomUUIDString();
                                    OutgoingMessageManager.handleSendJingleFolder(response.getConversationID(),contentID,messageID);
                                }

                                @Override
                                public void error(CurlHTTPResponseObject errorResponse) {
                                }
                            };
                        }

                    }
                }

                @Override
                public void error(CurlHTTPResponseObject response) {
                    MiscUtils.simpleAlert(SharedMediaView.this,"Unable to share folder: " + response.getServerProvidedErrorMsg());
                    dialog.dismissDialog();
                }
            };
        }

        /**
         * For each selected user, the blob key is decoded and run through decryptBlobKey with
         * folderKey. The result goes through ccc_encrypt_blobkey with that user's public media
         * cert and folderKey, then one ShareContent request is sent per user. Example: with two
         * users, the second success brings the count to 2, equal to numUsers, which closes the
         * dialog and calls successfulContentShare. An IOException for one user shows an alert, but
         * the loop continues for the rest.
         */
        private void shareContent(final ProgressDialogHandler sharingMediaDialog) {
            numUsers = userMap.size();
            final int[] completedShares = new int[1];
            for(ConclaveUser conclaveUser : userMap.values()) {
                byte[] mediaCert = conclaveUser.getPublicMediaCert();
                final byte[] encryptedKey = Base64.decode(blobKey, Base64.NO_WRAP);
                final Map<String, byte[]> entitiesMap = new HashMap<>();

                try {
                    final byte[] decryptedBlobKey = CCC.decryptBlobKey(encryptedKey, folderKey); //first get blob key
                    final byte[] encryptedUserKey = CCC.ccc_encrypt_blobkey(decryptedBlobKey,mediaCert,folderKey); // encrypt to user
                    entitiesMap.put(conclaveUser.getUserID(), encryptedUserKey);
                    new ShareContent(contentID,entitiesMap) {
                        @Override
                        public void success() {
                            completedShares[0]++;
                            if(completedShares[0] == numUsers) {
                                sharingMediaDialog.dismissDialog();
                                successfulContentShare();
                            }
                        }

                        @Override
                        public void error(String error) {
                            sharingMediaDialog.dismissDialog();
                            MiscUtils.simpleAlert(SharedMediaView.this, "Error sharing file: " + error);
                        }
                    };
                } catch (IOException e) {
                    sharingMediaDialog.dismissDialog();
                    MiscUtils.simpleAlert(SharedMediaView.this, "Error sharing file.");
                    e.printStackTrace();
                }
            }
        }

        /**
         * Builds the success dialog, starts one conversation lookup and file message per
         * recipient, then shows the dialog; OK leaves the screen through onBackPressed.
         */
        private void successfulContentShare() {
            AlertDialog.Builder builder = GenericAlertDialogProvider.getAlertBuilder(SharedMediaView.this);
            builder.setTitle("File Successfully Shared");
            builder.setMessage(contentTitle + " was successfully shared.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressed();
                }
            });
            AlertDialog alert = builder.create();
            for(ConclaveUser user : userMap.values()) {
                Set<String> idSet = new HashSet<>();
                idSet.add(SessionManager.getUserIDBasedOnSession());
                idSet.add(user.getUserID());

                new GetHistory(idSet) {
                    @Override
                    public void success(GetHistoryResponse response) {
                        // Each message gets its own random ID.
                        String messageID = MiscUtils.randomUUIDString();
                        OutgoingMessageManager.handleSendJingleFile(response.getConversationID(),contentID,messageID);
                    }

                    @Override
                    public void error(CurlHTTPResponseObject errorResponse) {
                    }
                };
            }
            alert.show();
        }

        /**
         * Replaces every case-insensitive match with the search term in bold. Pattern.quote treats
         * the term literally, and quoteReplacement stops $ and \ being read as group references.
         * The inserted text is the term itself, not the matched text. Example: "Anna Banks" with
         * term "an" becomes "<b>an</b>na B<b>an</b>ks", so the first match shows in lower case.
         */
        private Spanned highlightSearchTerm(String textField, String searchTerm) {
            String newText = textField.replaceAll("(?i)"+Pattern.quote(searchTerm), "<b>"+Matcher.quoteReplacement(searchTerm)+"</b>");
            return Html.fromHtml(newText);
        }

        /**
         * During a search, both name and username are highlighted. Otherwise the second line shows
         * the organisation name when it is non-empty, else the username. The icon is set from
         * userMap on every bind, so a recycled row never keeps another user's checked state.
         */
        public void setItem(ConclaveUser conclaveUser, String searchTerm) {
            this.conclaveUser = conclaveUser;

            String nameText = ViewUtilities.capitalizeString(conclaveUser.getFirstName()) + " " + ViewUtilities.capitalizeString(conclaveUser.getLastName());
            if (!searchTerm.isEmpty()) {
                fullname.setText(highlightSearchTerm(nameText, searchTerm));
                secondaryTitle.setText(highlightSearchTerm(conclaveUser.getUsername(), searchTerm));
            } else {
                fullname.setText(nameText);
                if(conclaveUser.getOrgName().length() > 0) {

                    secondaryTitle.setText(conclaveUser.getOrgName());
                } else {
                    secondaryTitle.setText(conclaveUser.getUsername());
                }
            }

            if(userMap.containsKey(conclaveUser.getUserID())) {
                userIcon.setImageDrawable(conclaveUser.getUserIconChecked());
            } else {
                userIcon.setImageDrawable(conclaveUser.getUserIconDrawable(getIconColor()));
            }
        }
    }

    /**
     * Holds the rows currently shown in contacts, which come from either the contact fetch or a
     * search. Loading, no contacts, load error and no search matches each appear as a single state
     * row.
     */
    private class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * These two view types must differ from the default type of 0 that contact rows get from
         * super.getItemViewType.
         */
        private static final int EMPTY_VIEW = 10;
        private static final int NO_MATCHING_CONTACTS = 11;

        private GetAllies.GetAlliesResponse allies;

        private boolean httpError = false;
        private boolean success = false;

        private List<ConclaveUser> contacts = new ArrayList<>();
        private String searchTerm = "";

        public ContactAdapter() {
            super();
            success = false;
        }

        /**
         * The list is a copy of the response's user values. Setting success turns the empty-state
         * text from "Loading..." to "No Contacts".
         */
        public void setContacts(GetAllies.GetAlliesResponse allies) {
            this.allies = allies;
            contacts = new ArrayList<>(allies.getConclaveUsers().values());
            success = true;
        }

        /**
         * null means the search was cleared: the full list comes back if it was loaded, and the
         * term resets. Otherwise the matches are shown, and the response's own query string is
         * kept for highlighting.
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

        public void setHttpError(boolean error) {
            httpError = error;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == EMPTY_VIEW) {
                View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_empty, viewGroup, false);
                holder = new EmptyViewHolder(itemLayoutView);
            } else if (viewType == NO_MATCHING_CONTACTS) {
                View itemLayoutView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.adapter_no_matching_contacts, viewGroup, false);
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
                ConclaveUser user = contacts.get(i);
                ((ContactViewHolder)viewHolder).setItem(user, searchTerm);

            } else if (viewHolder instanceof EmptyViewHolder) { // Empty View (Fullscreen)
                // A load error shows Retry. Retry clears both flags, so the row redraws as
                // "Loading...", then fetches again.
                if (httpError) {
                    ((EmptyViewHolder)viewHolder).emptyList.setText("Error loading contacts"); // update view
                    ((EmptyViewHolder)viewHolder).retryButton.setVisibility(View.VISIBLE);
                    ((EmptyViewHolder)viewHolder).retryButton.setText("Retry");
                    ((EmptyViewHolder)viewHolder).spinner.setVisibility(View.GONE);

                    ((EmptyViewHolder)viewHolder).retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            httpError = false;
                            success = false;
                            notifyDataSetChanged();
                            fetchContacts();
                        }
                    });

                } else {
                    // With no error, success picks between the final "No Contacts" text and the
                    // loading spinner.
                    if (success) {
                        ((EmptyViewHolder)viewHolder).emptyList.setText("No Contacts"); // update view
                        ((EmptyViewHolder)viewHolder).retryButton.setVisibility(View.GONE);
                        ((EmptyViewHolder)viewHolder).spinner.setVisibility(View.GONE);
                    } else {
                        ((EmptyViewHolder)viewHolder).emptyList.setText("Loading..."); // update view
                        ((EmptyViewHolder)viewHolder).retryButton.setVisibility(View.GONE);
                        ((EmptyViewHolder)viewHolder).spinner.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position){
            // An empty list with no term gives EMPTY_VIEW (loading, no contacts or error). An
            // empty list with a term gives NO_MATCHING_CONTACTS. Anything else is a contact row.
            // Example: searching "zz" with no hits leaves contacts empty with term "zz", so the
            // no-results row is shown.
            return (contacts.isEmpty() && searchTerm.isEmpty()) ?
                    EMPTY_VIEW : (contacts.isEmpty() && !searchTerm.isEmpty()) ?
                    NO_MATCHING_CONTACTS : super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            // An empty list still reports one item; that item always gets a special view type, so
            // onBindViewHolder never calls contacts.get on an empty list.
            if (contacts.size() > 0) {
                return contacts.size();
            }
            return 1; // essential so that empty view (fullscreen) can be displayed
        }

        /**
         * Row shown when a search returns no contacts; its text is fixed when the holder is
         * created.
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
}
