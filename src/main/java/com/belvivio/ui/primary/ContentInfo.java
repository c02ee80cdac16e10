/*
 * Android screen that shows the details of one file or folder passed in as the "collection_item"
 * extra: a header image, type, size and modified date, a list of users who can access it, and
 * action rows for sharing, copying, keeping and viewing history. onCreate reads the item and looks
 * up a cached preview, then asks the server for content info (files) or the collection (folders).
 * The success and error callbacks both inflate the same layout and run the same setup steps. Those
 * steps must come after the response fields are stored, because the access list adapter copies the
 * users from those fields only once, when it is built. Files also offer a version history dialog,
 * which fetches the chosen version and opens it in FileViewer.
 */
package com.belvivio.ui.primary;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.cocosw.bottomsheet.BottomSheet;
import com.belvivio.Cache;
import com.belvivio.api.collection.GetCollections;
import com.belvivio.api.media.GetContentInfo;
import com.belvivio.api.media.ShareContent;
import com.belvivio.api.media.SharedCollection;
import com.belvivio.api.media.VersionHistory;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.models.ConclaveCollection;
import com.belvivio.models.ConclaveCollectionItem;
import com.belvivio.models.ConclaveContent;
import com.belvivio.models.ConclaveContentInfo;
import com.belvivio.models.ConclaveFolder;
import com.belvivio.models.ConclaveUser;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.utilities.BaseConclaveActivity;
import com.belvivio.utilities.ConclaveFile;
import com.belvivio.utilities.MiscUtils;
import com.belvivio.utilities.TimestampManager;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.sygnul.sygnul.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class ContentInfo extends BaseConclaveActivity {

    private RecyclerView accessList;
    private AccessListAdapter accessListAdapter;
    private LinearLayout addShareUsers, copyFile, captureFile, captureHistory;
    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView header;
    private ConclaveCollectionItem conclaveCollectionItem;
    private File tempFile;
    private ConclaveCollection conclaveCollection;
    /**
     * These start as empty lists so the adapter and view holders still have something to read when
     * the request fails. A content info response replaces all three and may return null lists; the
     * adapter checks userList and sentList for null before looping over them.
     */
    private List<ConclaveUser> userList = new ArrayList<>();
    private List<ConclaveUser> sentList = new ArrayList<>();
    private List<String> sentIDs = new ArrayList<>();
    /**
     * For files this comes from the "sharedfile" extra and defaults to false. For folders it is
     * set when the collection has a non-empty owner media cert. It decides which of the two
     * branches the adapter's constructor builds.
     */
    private boolean isShared;
    /**
     * blobKey is filled only from a file's content info and collKey only from a folder's
     * collection. The share row sends whichever one applies, and it may be null if the request
     * failed.
     */
    private String blobKey, collKey;
    /**
     * Creator returned by the file's content info. The adapter falls back to it when the item has
     * no creator ID, and row clicks check it before the item's own creator ID.
     */
    private ConclaveUser creator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the extra is missing, this calls finish() and leaves the field null. The return
        // below then stops onCreate before anything dereferences the item.
        getSygnulCollectionItemFromExtra();
        if (conclaveCollectionItem == null) {
            return;
        }
        // The preview file has to be resolved before the request, because setupToolbar, which runs
        // later in the callbacks, uses tempFile to choose the header image.
        getCachedFile();

        // Files and folders use different requests. Both paths end in setContentView plus the same
        // four setup calls.
        if (!conclaveCollectionItem.isFolder()) {
            getContentDetails();
        } else {
            getFolderDetails();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow behave exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onDestroy() {
        // header stays null if no callback has inflated the layout yet, so the clear call is
        // skipped in that case.
        if (header != null) {
            Glide.clear(header);
        }
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    private void getSygnulCollectionItemFromExtra() {
        Intent intent = this.getIntent();
        conclaveCollectionItem = (ConclaveCollectionItem) intent.getSerializableExtra("collection_item");
        if (conclaveCollectionItem == null) {
            this.finish();
            return;
        }

        // Folders ignore this extra; their shared flag is set from the collection response in
        // getFolderDetails instead.
        if (!conclaveCollectionItem.isFolder()) {
            isShared = intent.getBooleanExtra("sharedfile", false);
        }
    }

    private void getCachedFile() {
        if (!conclaveCollectionItem.isFolder()) {
            // Only files look for a thumbnail. A folder, or a file with no cached thumbnail, falls
            // through to the GIF cache under the same item ID, and tempFile stays null if neither
            // is found.
            tempFile = Cache.getThumbnailFromCache(this, conclaveCollectionItem.getItemID());
        }
        if (tempFile == null) {
            tempFile = Cache.getGifFromCache(this, conclaveCollectionItem.getItemID());
        }
    }

    private void getContentDetails() {
        new GetContentInfo(conclaveCollectionItem.getItemID()) {
            @Override
            public void success(ConclaveContentInfo response) {
                // The response values are stored before setContentView and setupRecyclerViews,
                // because the adapter reads them when it is constructed.
                userList = response.getUserList();
                sentList = response.getSentList();
                sentIDs = response.getSentIDs();
                blobKey = response.getBlobKey();
                creator = response.getCreator();

                setContentView(R.layout.view_content_details);

                setupToolbar();
                setupRecyclerViews();
                setupStaticViews();
                populateFileInfo();
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                // On failure the screen is still built, using the initial empty lists, a null
                // blobKey and a null creator, so the details come only from the item passed in the
                // intent.
                Log.e("ERROR", userDisplayableErrorMsg);

                Toast.makeText(ContentInfo.this, "Content info could not be retrieved.", Toast.LENGTH_SHORT).show();

                setContentView(R.layout.view_content_details);

                setupToolbar();
                setupRecyclerViews();
                setupStaticViews();
                populateFileInfo();
            }
        };
    }

    private void getFolderDetails() {
        new GetCollections(conclaveCollectionItem.getItemID(), false, false) {
            @Override
            public void success(ConclaveCollection resultCollection) {
                conclaveCollection = resultCollection;
                // An owner media cert with one or more characters marks the folder as shared. The
                // flag is only ever set to true here, never cleared.
                if (resultCollection.getOwnerMediaCert().length() > 0) {
                    isShared = true;
                }
                // The editors map's values are copied into a new list in the map's iteration
                // order, and that list becomes the folder's user list.
                List<ConclaveUser> editorsList = new ArrayList<>();
                editorsList.addAll(resultCollection.getEditors().values());
                userList = editorsList;
                collKey = resultCollection.getCollKey();

                setContentView(R.layout.view_content_details);

                setupToolbar();
                setupRecyclerViews();
                setupStaticViews();
                populateFileInfo();
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                Log.e("ERROR", userDisplayableErrorMsg);

                Toast.makeText(ContentInfo.this, "Content info could not be retrieved.", Toast.LENGTH_SHORT).show();

                // Same fallback as the file path: conclaveCollection and collKey stay null, so
                // later checks fall back to the item's own fields.
                setContentView(R.layout.view_content_details);

                setupToolbar();
                setupRecyclerViews();
                setupStaticViews();
                populateFileInfo();
            }
        };
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(conclaveCollectionItem.getItemName());
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        setCollapsingToolbarColor(collapsingToolbar);

        collapsingToolbar.setExpandedTitleTextAppearance(R.style.shadoweffect);

        header = (ImageView) findViewById(R.id.header);

        // Header image priority: a cached preview file first, then a generic folder icon, then an
        // icon chosen from the file's mime type.
        if (tempFile != null) {
            Glide.with(this)
                    .load(Uri.fromFile(tempFile))
                    .asBitmap()
                    .skipMemoryCache(true)
                    .fitCenter()
                    .into(header);
        } else if (conclaveCollectionItem.isFolder()) {
            Drawable folderDrawable = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_folder)
                    .colorRes(R.color.icon_tint)
                    .sizeDp(100);

            header.setImageDrawable(folderDrawable);
        } else {
            // The cast relies on every non-folder item being a ConclaveContent.
            MiscUtils.setFileDrawable(this, ((ConclaveContent) conclaveCollectionItem).getMimetype(), header);
        }
    }

    private void populateFileInfo() {
        TextView type = (TextView) findViewById(R.id.type), size = (TextView) findViewById(R.id.filesize),
                name = (TextView) findViewById(R.id.filename), modifiedDate = (TextView) findViewById(R.id.modified);
        ImageView icon = (ImageView) findViewById(R.id.folder_icon);
        TableRow versionRow = (TableRow) findViewById(R.id.version_row);

        name.setText(conclaveCollectionItem.getItemName());

        // The small icon is hidden by default and only made visible for folders.
        icon.setVisibility(View.GONE);

        if (conclaveCollectionItem.isFolder()) {
            type.setText("Folder");
            icon.setImageDrawable(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_folder).colorRes(R.color.icon_tint).sizeDp(18));
            icon.setVisibility(View.VISIBLE);
            // Shows the formatted size followed by the count, for example a folder holding 3 items
            // reads as the size plus " (3 items)". The cast relies on folder items being
            // ConclaveFolder.
            size.setText(ConclaveFile.getFileSize(conclaveCollectionItem.getSize()) + " (" + ((ConclaveFolder)conclaveCollectionItem).getItemCount() + " items)");
            // Folders have no versions, so the row is hidden. For files the same row becomes the
            // trigger for the version history dialog.
            versionRow.setVisibility(View.GONE);
        } else {
            type.setText(((ConclaveContent) conclaveCollectionItem).getMimetype());
            size.setText(ConclaveFile.getFileSize(conclaveCollectionItem.getSize()));
            versionRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openVersionHistory();
                }
            });
        }

        modifiedDate.setText(TimestampManager.getFullTimestamp(conclaveCollectionItem.getTimeModified()));
    }

    private void setupRecyclerViews() {
        accessList = (RecyclerView) findViewById(R.id.access_list);
        // With nested scrolling off, the list scrolls together with the surrounding collapsing
        // layout rather than on its own.
        accessList.setNestedScrollingEnabled(false);
        accessList.setHasFixedSize(false);

        accessList.setLayoutManager(new LinearLayoutManager(this));

        // The adapter builds its user list in its constructor, so it must be created after the
        // response fields and isShared have been set.
        accessListAdapter = new AccessListAdapter();
        accessList.setAdapter(accessListAdapter);
    }

    /**
     * View prior versions of this file. This will pop up with a list of the dates and times of the
     * versions you can view.
     */
    private void openVersionHistory() {
        final ProgressDialogHandler progress = new ProgressDialogHandler(this, "Fetching file versions...");
        progress.showDialog();

        new VersionHistory(conclaveCollectionItem.getItemID()) {
            @Override
            public void success(final LinkedHashMap<Long, String> response) {
                // Loop through response and add to sorted list of timestamps
                final LinkedList<Long> times = new LinkedList<>();
                // The keys are copied out and sorted ascending so that a dialog position maps
                // straight back to a timestamp, without depending on the map's insertion order.
                for (long n: response.keySet()) {
                    times.add(n);
                }
                Collections.sort(times);

                // Build the option labels for the alert dialog
                final CharSequence[] options = new CharSequence[times.size()];
                for (int i = 0; i < times.size(); ++i) {
                    options[i] = TimestampManager.getFullTimestamp(times.get(i));
                }

                // Dismissed through the static helper rather than the local handler instance.
                ProgressDialogHandler.dismissDialog();

                // Show alert dialog giving date/times to choose version from
                final AlertDialog.Builder builder = new AlertDialog.Builder(ContentInfo.this, R.style.AlertDialogCustom);

                builder.setTitle("Version History");

                // A checked position of -1 means nothing is preselected. The null listener leaves
                // the selection to be read only when Confirm is pressed.
                builder.setSingleChoiceItems(options, -1, null);

                // Example: a response of {300:"b", 100:"a"} sorts to [100, 300]. Choosing the
                // first option picks time 100, and response.get(100) opens version "a".
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Get the position of the option selected
                        ListView listOptions = ((AlertDialog) dialog).getListView();
                        // Check if no option was selected
                        if (listOptions.getCheckedItemPosition() < 0) {
                            MiscUtils.genericLongToast("No version selected");
                        } else {
                            // Get the time of the option selected and convert to long
                            long timeFound = times.get(listOptions.getCheckedItemPosition());
                            // Open that version
                            openFileVersion(response.get(timeFound));
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);

                AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void error(String error) {
                // Closes the spinner before showing the error, so the progress dialog is not left
                // on screen.
                ProgressDialogHandler.dismissDialog();
                MiscUtils.genericLongToast("Unable to retrieve prior versions of this file. " + error);
            }
        };
    }

    /**
     * When a version of the file is selected we'll retrieve that version's information and then
     * open FileViewer to view the file.
     */
    private void openFileVersion(String versionID) {
        final ProgressDialogHandler progress = new ProgressDialogHandler(this, "Retrieving file version...");
        // The spinner cannot be dismissed by the user; only the success or error callback closes
        // it.
        progress.setNotCancelable();
        progress.showDialog();

        new GetContentInfo(conclaveCollectionItem.getItemID(), versionID) {
            @Override
            public void success(final ConclaveContentInfo infoResponse) {
                ProgressDialogHandler.dismissDialog();

                String mimeType;
                boolean isImage;
                boolean allowSwipe;
                mimeType = infoResponse.getMimeType();
                Intent openFileIntent = new Intent(ContentInfo.this, FileViewer.class);
                // isImage is true for any mime type containing "image" or "video", QuickTime
                // included, and is passed to FileViewer as "imageStatus".
                if ((mimeType.contains("image")) || (mimeType.contains("video"))) {
                    isImage = true;
                } else {
                    isImage = false;
                }

                // Verify that the phone can open MOV files
                if (mimeType.contains("quicktime")) {
                  // Builds a throwaway VIEW intent with only the mime type and asks the package
                  // manager which activities can handle it. If none can, an alert is shown and the
                  // method returns without starting FileViewer.
                  Intent demoIntent = new Intent();
                  demoIntent.setAction(Intent.ACTION_VIEW);
                  demoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  demoIntent.setType(mimeType);
                  PackageManager pm = getPackageManager();
                    List<ResolveInfo> availableApps = pm.queryIntentActivities(demoIntent, 0);
                    if (availableApps.size() <= 0) {
                        MiscUtils.simpleAlertWithTitle(ContentInfo.this, "No Compatible Apps Found", "Your phone does not have the ability to open this type of file (Apple .MOV).\n\nPlease search the Google Play Store for an app to view this type of file before trying again.");
                        return;
                    }
                }

                // Swiping is allowed for image, video and markdown types, but not QuickTime. For
                // example, "video/quicktime" gets isImage true but allowSwipe false, so it is sent
                // with "openNonImage".
                if (((mimeType.contains("image") ) || (mimeType.contains("video")) || (mimeType.contains("markdown"))) && !(mimeType.contains("quicktime"))) {
                    allowSwipe = true;
                }else{
                    allowSwipe = false;
                }

                openFileIntent.putExtra("collectionItemInfo", infoResponse);
                openFileIntent.putExtra("mimeType", mimeType);
                openFileIntent.putExtra("imageStatus", isImage);

                // The "openNonImage" extra is added only when swiping is not allowed; otherwise it
                // is absent from the intent entirely.
                if (!allowSwipe) {
                    openFileIntent.putExtra("openNonImage", true);
                }

                startActivity(openFileIntent);
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                ProgressDialogHandler.dismissDialog();
                MiscUtils.genericLongToast("Unable to retrieve file.\n" + userDisplayableErrorMsg);
            }
        };
    }

    private void setupStaticViews() {
        addShareUsers = (LinearLayout) findViewById(R.id.add_users);
        ImageView addShareUsersIcon = (ImageView) findViewById(R.id.add_users_icon);
        Drawable addShareUsersDrawable = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_person_add)
                .colorRes(R.color.icon_tint)
                .sizeDp(30);
        addShareUsersIcon.setImageDrawable(addShareUsersDrawable);
        // Sends the collection key and the folder flag only when a folder's collection actually
        // loaded. Otherwise, including a folder whose request failed, it sends blobKey instead.
        addShareUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(com.belvivio.ui.primary.ContentInfo.this, SharedMediaView.class);
                sharingIntent.putExtra(SharedMediaView.CONTENT_ID_KEY, conclaveCollectionItem.getItemID());
                sharingIntent.putExtra(SharedMediaView.CONTENT_TITLE_KEY, conclaveCollectionItem.getItemName());
                if (conclaveCollection != null && conclaveCollection.isFolder()) {
                    sharingIntent.putExtra(SharedMediaView.CONTENT_COLL_KEY, collKey);
                    sharingIntent.putExtra(SharedMediaView.IS_FOLDER_KEY, true);
                } else {
                    sharingIntent.putExtra(SharedMediaView.CONTENT_BLOB_KEY, blobKey);
                }
                startActivity(sharingIntent);
            }
        });

        copyFile = (LinearLayout) findViewById(R.id.copy_file);
        ImageView copyFileIcon = (ImageView) findViewById(R.id.copy_file_icon);
        Drawable copyFileDrawable = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_content_copy)
                .colorRes(R.color.icon_tint)
                .sizeDp(30);
        copyFileIcon.setImageDrawable(copyFileDrawable);

        copyFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConclaveFile.copyFile(ContentInfo.this, conclaveCollectionItem);
            }
        });

        captureFile = (LinearLayout) findViewById(R.id.capture_file);
        // The keep row is hidden for folders and for items whose owner ID matches the signed-in
        // user's ID.
        if (conclaveCollectionItem.isFolder() || conclaveCollectionItem.getOwnerUserID().equals(SessionManager.getUserIDBasedOnSession())) {
            captureFile.setVisibility(View.GONE);
        }
        ImageView captureFileIcon = (ImageView) findViewById(R.id.capture_file_icon);

        GoogleMaterial.Icon capturedFileIcon;
        // youCaptured picks both the icon and the label, so the row offers "Unkeep" for items
        // already kept and "Keep" otherwise.
        if (conclaveCollectionItem.youCaptured()) {
            capturedFileIcon = GoogleMaterial.Icon.gmd_remove_circle_outline;
        } else {
            capturedFileIcon = GoogleMaterial.Icon.gmd_library_add;
        }

        String captureText;
        if (conclaveCollectionItem.youCaptured()) {
            captureText = "Unkeep File";
        } else {
            captureText = "Keep File";
        }
        TextView captureTextView = (TextView) findViewById(R.id.capture_label);
        captureTextView.setText(captureText);

        Drawable captureFileDrawable = new IconicsDrawable(this, capturedFileIcon)
                .colorRes(R.color.icon_tint)
                .sizeDp(30);
        captureFileIcon.setImageDrawable(captureFileDrawable);
        captureFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConclaveFile.captureFile(ContentInfo.this, conclaveCollectionItem);
            }
        });

        captureHistory = (LinearLayout) findViewById(R.id.capture_history);
        // The history row is shown only when the signed-in user owns the item.
        if (!conclaveCollectionItem.getOwnerUserID().equals(SessionManager.getUserIDBasedOnSession())) {
            captureHistory.setVisibility(View.GONE);
        }
        ImageView captureHistoryIcon = (ImageView) findViewById(R.id.capture_history_icon);
        IconicsDrawable captureCalendarIcon = new IconicsDrawable(this, CommunityMaterial.Icon.cmd_calendar_clock)
                .colorRes(R.color.icon_tint)
                .sizeDp(30);
        captureHistoryIcon.setImageDrawable(captureCalendarIcon);
        captureHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent historyIntent = new Intent(ContentInfo.this, History.class);
                historyIntent.putExtra("contentName", conclaveCollectionItem.getItemName());
                historyIntent.putExtra("contentID", conclaveCollectionItem.getItemID());
                startActivity(historyIntent);
            }
        });
    }

    /**
     * Binds one user row of the access list and, when tapped, offers to revoke that user's access.
     * It reads the activity's response fields directly.
     */
    private class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ConclaveUser conclaveUser;
        private TextView fullname, secondaryTitle, permissionLevel;
        private ImageView userIcon;

        public ContactViewHolder(View itemView) {
            super(itemView);
            fullname = (TextView) itemView.findViewById(R.id.full_name);
            secondaryTitle = (TextView) itemView.findViewById(R.id.secondary_title);
            userIcon = (ImageView) itemView.findViewById(R.id.icon);
            permissionLevel = (TextView) itemView.findViewById(R.id.permissions_level);

            itemView.setOnClickListener(this);
        }

        public void setItem(ConclaveUser conclaveUser) {
            this.conclaveUser = conclaveUser;
            // Users without an ID are not displayed
            if (MiscUtils.isEmpty(conclaveUser.getUserID())) {
                return;
            }

            // Each half of the name is capitalised separately and the two are joined with a single
            // space.
            String nameText = ViewUtilities.capitalizeString(conclaveUser.getFirstName()) + " " + ViewUtilities.capitalizeString(conclaveUser.getLastName());
            fullname.setText(nameText);

            // The organization name is shown when it is present; otherwise the username is used.
            if (!MiscUtils.isEmpty(conclaveUser.getOrgName())) {
                secondaryTitle.setText(conclaveUser.getOrgName());
            } else {
                secondaryTitle.setText(conclaveUser.getUsername());
            }
            userIcon.setImageDrawable(conclaveUser.getUserIconDrawable(getIconColor()));

            String creatorID;
            // A folder's loaded collection supplies the creator ID; otherwise the item's own
            // creator ID is used.
            if (conclaveCollection != null) {
                creatorID = conclaveCollection.getCreatorUserID();
            } else {
                creatorID = conclaveCollectionItem.getCreatorUserID();
            }

            // "Owner" goes to a user matching the creator ID exactly or the owner ID ignoring
            // case. Anyone else is "Sent" if their ID is in sentIDs, and "Shared" otherwise.
            if (conclaveUser.getUserID().contentEquals(creatorID) || conclaveUser.getUserID().equalsIgnoreCase(conclaveCollectionItem.getOwnerUserID())) {
                permissionLevel.setText("Owner");
            } else {
                if (sentIDs.contains(conclaveUser.getUserID())) {
                    permissionLevel.setText("Sent");
                } else {
                    permissionLevel.setText("Shared");
                }
            }
        }

        @Override
        public void onClick(View v) {
            String creatorID;
            // Unlike setItem, this also checks the creator from the content info response before
            // falling back to the item's creator ID.
            if (conclaveCollection != null) {
                creatorID = conclaveCollection.getCreatorUserID();
            } else if (creator != null) {
                creatorID = creator.getUserID();
            } else {
                creatorID = conclaveCollectionItem.getCreatorUserID();
            }

            // The revoke menu opens only for a user who is not the creator, not the signed-in
            // user, and not in the sent list. Clicks on any other row do nothing.
            if (!conclaveUser.getUserID().equals(creatorID) && !conclaveUser.getUserID().equals(SessionManager.getUserIDBasedOnSession())) {
                if (!sentIDs.contains(conclaveUser.getUserID())) {
                    detailsMenu();
                }
            }
        }

        /**
         * Sheet item ID, matched against "which" in the listener below.
         */
        private final int MENU_UNSHARE = 1;
        private void detailsMenu() {
            final BottomSheet.Builder builder = new BottomSheet.Builder(ContentInfo.this)
                    .title("Sharing Options (" + conclaveUser.getFirstName() + " " + conclaveUser.getLastName() + ")")
                    .sheet(MENU_UNSHARE, new IconicsDrawable(ContentInfo.this, GoogleMaterial.Icon.gmd_remove_circle)
                                    .colorRes(R.color.icon_tint)
                                    .paddingDp(2)
                            , "Revoke Access")
                    .listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "which" carries the ID of the sheet item that was tapped, so only
                            // MENU_UNSHARE triggers an action.
                            switch (which) {
                                case MENU_UNSHARE:
                                    unshareContent();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
            builder.show();
        }

        private void unshareContent() {
            // Files are unshared through ShareContent and folders through SharedCollection, both
            // with "DELETE". On success, each removes the row from the adapter.
            if (!conclaveCollectionItem.isFolder()) {
                new ShareContent(conclaveCollectionItem.getItemID(), conclaveUser.getUserID(), "DELETE") {
                    @Override
                    public void success() {
                        Toast.makeText(ContentInfo.this, "Unshared file with " + conclaveUser.getFirstName(), Toast.LENGTH_SHORT).show();
                        accessListAdapter.unshareWithUser(conclaveUser);
                    }

                    @Override
                    public void error(String error) {
                        Toast.makeText(ContentInfo.this, "Unable to revoke access (" + error + ")", Toast.LENGTH_LONG).show();
                    }
                };
            } else {
                new SharedCollection(conclaveCollectionItem.getItemID(), conclaveUser.getUserID(), "DELETE") {
                    @Override
                    public void success() {
                        Toast.makeText(ContentInfo.this, "Unshared folder with " + conclaveUser.getFirstName(), Toast.LENGTH_SHORT).show();
                        accessListAdapter.unshareWithUser(conclaveUser);
                    }

                    // The folder request reports failure as a response object, so the server's
                    // error message is taken from it.
                    @Override
                    public void error(CurlHTTPResponseObject response) {
                        Toast.makeText(ContentInfo.this, "Unable to revoke folder access (" + response.getServerProvidedErrorMsg() + ")", Toast.LENGTH_LONG).show();
                    }
                };
            }
        }
    }

    /**
     * Holds the users shown in the access list, built once in the constructor from the activity's
     * fields and isShared.
     */
    class AccessListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<ConclaveUser> users = new ArrayList<>();

        public AccessListAdapter() {
            // For an unshared item the list is the signed-in user first, then userList, then
            // sentList. For a shared item it is the creator first, then userList.
            if (!isShared) {
                users.add(SessionManager.getCurrentUser());

                if (userList != null && userList.size() > 0) {
                    for (ConclaveUser editor : userList) {
                        users.add(editor);
                    }
                }
                if (sentList != null && sentList.size() > 0) {
                    for (ConclaveUser sentUser : sentList) {
                        users.add(sentUser);
                    }
                }
            } else {
                String username, firstname, lastname, userID, orgID, orgName;
                // The creator's details come from the folder's loaded collection when there is
                // one; otherwise from the item itself.
                if (conclaveCollection != null) {
                    username = conclaveCollection.getCreatorUsername();
                    firstname = conclaveCollection.getCreatorFirstName();
                    lastname = conclaveCollection.getCreatorLastName();
                    userID = conclaveCollection.getCreatorUserID();
                    orgID = conclaveCollection.getCreatorOrgID();
                    orgName = conclaveCollection.getCreatorOrgName();
                } else {
                    username = conclaveCollectionItem.getCreatorUsername();
                    firstname = conclaveCollectionItem.getCreatorFirstName();
                    lastname = conclaveCollectionItem.getCreatorLastName();
                    userID = conclaveCollectionItem.getCreatorUserID();
                    orgID = conclaveCollectionItem.getCreatorOrgID();
                    orgName = conclaveCollectionItem.getCreatorOrgName();
                }

                //Add uploader/owner
                ConclaveUser contentCreator = new ConclaveUser(username, userID, firstname, lastname, true, null, orgID, orgName);

                // When the item carries no creator ID, the creator from the content info response
                // is used instead. That creator is null for folders and after a failed request, in
                // which case no creator row is added.
                if (MiscUtils.isEmpty(userID)) {
                    contentCreator = creator;
                }

                if (contentCreator != null) {
                    users.add(contentCreator);
                }

                if (userList != null && userList.size() > 0) {
                    for (ConclaveUser editor : userList) {
                        users.add(editor);
                    }
                }
            }
        }

        public void unshareWithUser(ConclaveUser unsharedUser) {
            // The position is read before removal because notifyItemRemoved needs the old index.
            // indexOf and remove both match on ConclaveUser equality, and the object passed in is
            // the one bound from this same list.
            unsharedUser.setIsContact(false);

            final int position = users.indexOf(unsharedUser);
            users.remove(unsharedUser);

            notifyItemRemoved(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            Context context = viewGroup.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            int layoutIdForListItem;

            // Every row uses the same contact layout.
            layoutIdForListItem = R.layout.adapter_contacts_content_detail;
            boolean shouldAttachToParentImmediately = false;

            // The view is not attached here because RecyclerView attaches row views itself.
            View itemLayoutView = inflater.inflate(layoutIdForListItem, viewGroup, shouldAttachToParentImmediately);
            RecyclerView.ViewHolder viewHolder;
            viewHolder = new ContactViewHolder(itemLayoutView);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // onCreateViewHolder only creates ContactViewHolder instances, so this check passes
            // for every row.
            if (viewHolder instanceof ContactViewHolder) {
                ConclaveUser user = users.get(i);

                ((ContactViewHolder) viewHolder).setItem(user);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Defers to the default, so every position shares one view type.
            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            // Reflects removals made by unshareWithUser, since it reads the live list.
            return users.size();
        }
    }
}
