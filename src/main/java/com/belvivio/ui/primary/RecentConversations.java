/*
 * Lists recent conversations, or followed broadcast channels when started with isBroadcast, beside
 * a drawer whose account header switches between personal mode and organizations. onCreate loads
 * session and keys, then checkExtras either redirects for recovery or calls resumeSetup, which
 * builds the views before fetchRecentConversations fills ConversationsAdapter. pageCollections
 * appends further pages from the paging link kept in activeConvResponse, gated by the loading
 * flag, and onResume first shows a cached JSON copy of the list. A mode switch rebuilds the
 * adapter through updateConversationAdapter, and organizationLookup maps drawer identifiers back
 * to organizations. Notifications reach update() and either refresh the list or open the device
 * screen.
 */
package com.belvivio.ui.primary;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.cocosw.bottomsheet.BottomSheet;
import com.belvivio.Cache;
import com.belvivio.ConclaveMainApp;
import com.belvivio.api.auth.WhoAmI;
import com.belvivio.api.channel.ChannelUpdate;
import com.belvivio.api.conv.ConversationUpdate;
import com.belvivio.api.conv.DeleteConversation;
import com.belvivio.api.message.GetActiveConversations;
import com.belvivio.api.notifications.GetNotifications;
import com.belvivio.api.organization.GetOrgMembers;
import com.belvivio.api.user.GetAllies;
import com.belvivio.api.user.GetOrganizations;
import com.belvivio.api.user.KeyBundle;
import com.belvivio.api.user.UserAvatar;
import com.belvivio.callbacks.CreateOrganizationCallback;
import com.belvivio.callbacks.GenericCallback;
import com.belvivio.callbacks.ObjectCallback;
import com.belvivio.callbacks.SudoCallback;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.KeyRecovery;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.key_operations.organizations.CreateOrganization;
import com.belvivio.key_operations.organizations.JoinOrganization;
import com.belvivio.management.ConclaveSmsManager;
import com.belvivio.management.DeviceManager;
import com.belvivio.management.LogManager;
import com.belvivio.management.OrgManager;
import com.belvivio.management.PasswordCheck;
import com.belvivio.management.UserManager;
import com.belvivio.models.ActiveConversation;
import com.belvivio.models.ActiveConversations;
import com.belvivio.models.ConclaveOrganization;
import com.belvivio.models.ConclaveUser;
import com.belvivio.notifications.NotificationGenerator;
import com.belvivio.notifications.gcm_handler.GCMIntentService;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.ui.layout_management.DividerItemDecoration;
import com.belvivio.ui.layout_management.EmptyViewHolder;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.ui.tabbed_views.TabActivity;
import com.belvivio.ui.web_views.FeedbackForm;
import com.belvivio.ui.web_views.TermsOfService;
import com.belvivio.utilities.BaseConclaveActivity;
import com.belvivio.utilities.ConclaveFile;
import com.belvivio.utilities.Constants;
import com.belvivio.utilities.CustomAlertBuilder;
import com.belvivio.utilities.MiscUtils;
import com.belvivio.utilities.PiwikTracker;
import com.belvivio.utilities.TimestampManager;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.kobakei.ratethisapp.RateThisApp;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.itemanimators.AlphaCrossFadeAnimator;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.sygnul.sygnul.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.piwik.sdk.Tracker;
import org.piwik.sdk.extra.TrackHelper;

/**
 * Registered as an observer of NotificationGenerator.observableNotificationStatus in resumeSetup;
 * java.util.Observable ignores a second addObserver of the same object, so repeated resumeSetup
 * calls do not duplicate deliveries to update().
 */
public class RecentConversations extends BaseConclaveActivity implements Observer {

    /**
     * Main toolbar; setupToolbar looks it up again on every onResume and resets its navigation
     * icon, which getNotifications may later replace with the badge version.
     */
    private Toolbar toolbar;
    /**
     * Second toolbar handed to the inherited setViewingStateToolbar; the user_viewing_state
     * options item passes a callback that refetches the list once the state changes.
     */
    private Toolbar viewingStateToolbar;

    /**
     * Drawer header holding the personal profile (identifier Constants.ACCOUNT_BASE_ACCOUNT),
     * organization profiles identified by generateOrgHashCode of their ID, and the create or
     * manage setting item.
     */
    private AccountHeader accountHeader;
    /**
     * Built in slidingMenuSetup; the toolbar's navigation click opens it, so that listener relies
     * on slidingMenuSetup having run before the first tap.
     */
    private Drawer navDrawer;

    private RecyclerView mRecyclerView;
    /**
     * Replaced wholesale by updateConversationAdapter after a mode switch, so rows of the previous
     * mode disappear at once; fetchRecentConversations does nothing while this or swipeContainer
     * is null.
     */
    private ConversationsAdapter adapter;

    /**
     * Null until resumeSetup runs; onResume and fetchRecentConversations treat a non-null
     * swipeContainer together with a non-null adapter as the sign that the views are built.
     */
    private SwipeRefreshLayout swipeContainer;

    private FloatingActionMenu floatingActionMenu;

    private com.github.clans.fab.FloatingActionButton newSingleConversation;
    private com.github.clans.fab.FloatingActionButton newGroupConversation;
    private com.github.clans.fab.FloatingActionButton newChannel;

    /**
     * Maps a drawer profile identifier, as produced by generateOrgHashCode, to its organization;
     * the default branch of onProfileChanged reads it to pick the organization to switch to, and
     * identifiers with no entry are ignored there.
     */
    private Map<Integer, ConclaveOrganization> organizationLookup = new HashMap<>();

    /**
     * One of these two setting items is meant to sit in the header at a time: create in personal
     * mode, manage in organization mode, swapped by loadOrganizations and
     * updateConversationAdapter.
     */
    private ProfileSettingDrawerItem createOrganization;
    private ProfileSettingDrawerItem manageOrganization;

    /**
     * Default shared preferences, assigned in onResume and resumeSetup; addCacheToView and the
     * fetch and paging callbacks read sms_mode from it, so it has to be assigned before any of
     * those run.
     */
    SharedPreferences prefs;

    Tracker tracker;

    /**
     * True from onCreate until the first onResume, which then skips the fetch because checkExtras
     * has already run resumeSetup; on the recovery path of checkExtras that means the views are
     * first built on a later resume.
     */
    private boolean viewCreation = false;

    /**
     * Paging gate: the scroll listener pages only while this is true and sets it false when it
     * starts a page request, and pageCollections sets it true again on success. A failed page
     * leaves it false, so scroll-triggered paging does not fire again unless a later
     * pageCollections call succeeds.
     */
    private boolean loading = true;
    /**
     * Set in onPause and cleared in onResume; update() skips the list refresh while it is true but
     * still opens the device screen for device notifications.
     */
    private boolean paused = false;

    /**
     * Last list response; its paging link drives pageCollections and the scroll listener. It stays
     * null until a fetch succeeds or the cache is shown, and initializePagingListener is called
     * only after it has been assigned.
     */
    private ActiveConversations activeConvResponse;
    private LinearLayoutManager mLayoutManager;

    /**
     * Counts taps on the toolbar app icon; reset in onPause and when the long-press check
     * succeeds.
     */
    private int onTap = 0;

    /**
     * Request code for the WRITE_EXTERNAL_STORAGE request made from the backup dialog, matched in
     * onRequestPermissionsResult.
     */
    private final int EXTERNAL_STORAGE_REQUEST = 1;
    /**
     * Read from the isBroadcast extra in checkExtras before resumeSetup, so the drawer, the list
     * request and the empty-list text all see the right kind; when true, onResume also skips
     * showing the cached list.
     */
    private boolean isBroadcast = false;

    /**
     * Collections instance used in this class for openDataStream, which uploads each photo during
     * the background sync.
     */
    Collections collectionsInstance = new Collections();
    /**
     * Request code for the gallery pick started from the profile bottom sheet; onActivityResult
     * acts only on this code.
     */
    private final int CAPTURE_GALLERY = 10;

    /**
     * Insertion-ordered map from organization ID, or the key PERSONAL for personal mode, to a
     * display name, filled by loadOrganizations for entries the device belongs to. Putting an
     * existing key again keeps its original position and the map is not cleared here, so the
     * cycling order of the contacts menu item follows first appearance.
     */
    private LinkedHashMap<String, String> availableOrgs = new LinkedHashMap<>();
    /**
     * Used both as an intent extra name and as a preference key. The preference holds 0 when never
     * answered, 1 after choosing a reminder and 2 after dismissing reminders; resumeSetup shows
     * the dialog only when the value is not 2.
     */
    public static final String CLOUD_BACKUP = "cloudBackup";
    /**
     * Static, so the username is read once when the class is initialized and the suffix appended
     * then; the backup dialog writes false under this key after any submission that is not cut
     * short by a permission request.
     */
    public static final String APP_UPDATE_TOKEN = SessionManager.getUsername() + "1.37.0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the first onResume can tell that this creation path already
        // built the views and fetched.
        viewCreation = true;
        super.onCreate(savedInstanceState);
        // A null context from the main activity means it has not been set up in this process, so
        // the task is closed and the main activity started again.
        if(ConclaveMainActivity.getAppContext() == null) {
            finishAffinity();
            startActivity(new Intent(this, ConclaveMainActivity.class));
        }
        ConclaveMainActivity.setAppContext(this);
        // Session details load first because the active organization ID they contain decides
        // whether organization keys or device keys are loaded; any failure closes the whole task.
        try {
            SessionManager.loadSessionDetails(getApplicationContext());
            if (!MiscUtils.isEmpty(SessionManager.getActiveOrganizationID())) {
                KeyManager.loadOrgKeys(getApplicationContext());
            } else {
                KeyManager.loadDeviceKeys(getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishAffinity();
        }
        // Kept as fields so the later add and remove calls on the header in loadOrganizations and
        // updateConversationAdapter use these same items.
        createOrganization = new ProfileSettingDrawerItem()
                .withName("Create Organization")
                .withIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_add).actionBar().paddingDp(5).colorRes(R.color.material_drawer_primary_text))
                .withIdentifier(Constants.ACCOUNT_ADD);

        manageOrganization = new ProfileSettingDrawerItem()
                .withName("Manage Organization")
                .withIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_settings).actionBar().paddingDp(5).colorRes(R.color.material_drawer_primary_text))
                .withIdentifier(Constants.ACCOUNT_MANAGE);

        // Every branch of checkExtras except the recovery redirect calls resumeSetup, so after
        // this the views exist unless the activity handed off to recovery.
        checkExtras();
        tracker = ((ConclaveMainApp)getApplication()).getTracker();
        PiwikTracker.trackView(tracker, "/conclave/conversations/", "Recent Conversations");
        // Counts launches for the rating library and shows its prompt when that library's own
        // conditions are met.
        RateThisApp.onCreate(this);
        RateThisApp.showRateDialogIfNeeded(this);

        // Runs after setup and returns at once when sync is off, Wi-Fi is disabled, or the sync
        // already ran on this day of the year.
        beginPhotoSync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result intent is logged and ignored for every request code.
        if (data == null) {
            LogManager.printError("Invalid photo", "Tried to set a null intent as profile picture");
        } else {
            // Only a successful gallery pick is handled: the image is thumbnailed with the limit
            // 512, encoded as PNG (where the quality argument has no effect, PNG being lossless)
            // and the bytes uploaded.
            if(requestCode == CAPTURE_GALLERY && resultCode == RESULT_OK) {
                LogManager.printDebug("Uploading", "Uploading profile picture...");
                Bitmap profilePicture = ConclaveFile.getThumbnail(this, data.getData(), 512);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                profilePicture.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] rawData = stream.toByteArray();
                final ProgressDialogHandler progress = new ProgressDialogHandler(this, "Uploading...");
                progress.showDialog();
                // Constructing the anonymous UserAvatar subclass is what sends the upload; no
                // further call is made, and the result arrives in success or error.
                new UserAvatar(rawData) {
                    @Override
                    public void success(final String avatarUrl) {
                        progress.dismissDialog();
                        MiscUtils.genericLongToast("Profile picture updated");
                        // The new URL goes into the session user first, so the later
                        // loadUserAvatar(false) finds the avatar cached under that same URL and
                        // updates the header without another download.
                        SessionManager.getCurrentUser().setAvatarUrl(avatarUrl);
                        // The download has to stay off the main thread; only the header update is
                        // posted back with runOnUiThread. A failure here is printed and leaves the
                        // old header picture.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    URL url = new URL(avatarUrl);
                                    Bitmap bmpImage = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                                    bmpImage = MiscUtils.getCircleBitmap(bmpImage);
                                    Drawable image = new BitmapDrawable(getResources(), MiscUtils.getCircleBitmap(BitmapFactory.decodeStream(url.openConnection().getInputStream())));
                                    Cache.addAvatar(RecentConversations.this, avatarUrl, bmpImage);
                                    RecentConversations.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadUserAvatar(false);
                                        }
                                    });
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void error(CurlHTTPResponseObject response) {
                        progress.dismissDialog();
                        MiscUtils.genericLongToast("Unable to upload profile picture: " + response.getServerProvidedErrorMsg());
                    }
                };
            }
        }
    }

    /**
     * Starts the background photo upload chain; it needs the Wi-Fi radio to be enabled, which does
     * not by itself mean a connection exists.
     */
    private void beginPhotoSync() {
        WifiManager wifi = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifi.isWifiEnabled()) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Only the day of the year is compared, so a value stored on the same day of an
            // earlier year also counts as already synced; e.g. stored 45 and today 45 skips the
            // sync.
            int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            // Sync at most once per day, and only in personal mode
            boolean syncAllowed = (sharedPrefs.getInt("photoSyncDay", -1) != currentDay && MiscUtils.isEmpty(SessionManager.getActiveOrganizationID()));
            // Both the photoSync switch and a non-empty photoSyncID are required; the ID is passed
            // through unchanged as the upload target.
            if (sharedPrefs.getBoolean("photoSync", false) && !MiscUtils.isEmpty(sharedPrefs.getString("photoSyncID", ""))) {
                if (syncAllowed) {
                    List<File> files = new ArrayList<>();
                    // FileUtils.listFiles with null extensions and recursive true returns every
                    // file under each folder, non-images included, which syncPhotos filters later.
                    files.addAll(FileUtils.listFiles(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()), null, true));
                    files.addAll(FileUtils.listFiles(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()), null, true));
                    // The day is recorded before any upload starts, so files that fail today are
                    // retried only on a later day.
                    sharedPrefs.edit().putInt("photoSyncDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).apply();
                    if (!files.isEmpty()) {
                        syncPhotos(files, 0, sharedPrefs.getString("photoSyncID", ""));
                    }
                }
            }
        }
    }

    /**
     * Uploads files one at a time starting at index i: each call handles one file and starts the
     * next only once the current upload callback has run, so uploads do not overlap. A file whose
     * trimmed name is already in the synced list is skipped, as is anything whose MIME type lacks
     * image; a failed upload moves on without recording the name. Only names are compared, so a
     * file sharing an already-synced name in another folder is skipped.
     */
    private void syncPhotos(final List<File> files, final int i, final String photoSyncID) {
        // Re-read on every call because each success rewrites the stored list, so the check sees
        // names recorded by earlier files in this chain.
        final ArrayList<String> photoNames = Cache.getSyncedPhotos(this);
        if(photoNames != null && photoNames.contains(files.get(i).getName().trim())) {
            if(i < files.size() - 1) {
                syncPhotos(files, i + 1, photoSyncID);
            }
        } else {
            Uri fileUri = Uri.fromFile(files.get(i));
            // The whole file is read into memory before its MIME type is checked.
            final byte[] streamArray = ConclaveFile.readFileUri(fileUri);
            ConclaveFile fileToUpload = ConclaveFile.setupUpload(fileUri);
            if(fileToUpload.getFileMime() != null && fileToUpload.getFileMime().contains("image")) {
                collectionsInstance.openDataStream(streamArray, fileToUpload, photoSyncID, null, "", new ObjectCallback() {
                    @Override
                    public void success(Object success) {
                        // Appends the name to the comma-joined list: with stored names a.jpg and
                        // b.jpg and current file c.jpg the new value is a.jpg,b.jpg,c.jpg; with no
                        // list yet it is just c.jpg.
                        Cache.setSyncedPhotosList(RecentConversations.this, (photoNames == null ? "" : TextUtils.join(",", photoNames) + ",") + files.get(i).getName().trim());
                        // The chain ends after the last index; no completion callback is run.
                        if (i < files.size() - 1) {
                            syncPhotos(files, i + 1, photoSyncID);
                        }
                    }

                    @Override
                    public void error(String reason) {
                        if (i < files.size() - 1) {
                            syncPhotos(files, i + 1, photoSyncID);
                        }
                    }
                });
            } else {
                if (i < files.size() - 1) {
                    syncPhotos(files, i + 1, photoSyncID);
                }
            }
        }
    }

    /**
     * Fills the contacts cache from the allies request, which starts on construction; errors are
     * ignored, so onResume tries again each time while the cache is still null.
     */
    private void loadContacts() {
        new GetAllies(false) {
            @Override
            public void success(GetAllies.GetAlliesResponse allies) {
                Cache.addToContactsCache(allies);
            }
            @Override
            public void error(String userDisplayableErrorMsg) { }
        };
    }

    /**
     * Called by the notification observable, possibly off the main thread, so the work is posted
     * to the main looper. data is expected to be a JSONObject: type device opens the Devices
     * screen with subject.device_name even while paused, and any other type refetches the list
     * with organizations unless paused. Non-JSON data ends in the ClassCastException catch and is
     * ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        if(data != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (data != null) {
                            if (!((JSONObject) data).optString("type").equals("device") && !paused) {
                                fetchRecentConversations(true);
                            } else if (((JSONObject) data).optString("type").equals("device")) {
                                JSONObject properties = ((JSONObject) data).optJSONObject("subject");
                                Intent newDeviceIntent = new Intent(RecentConversations.this, Devices.class);
                                newDeviceIntent.putExtra("deviceName", properties.getString("device_name"));
                                startActivity(newDeviceIntent);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Back and Up both close every activity in the task instead of returning to an earlier screen.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }


    /**
     * Resets the icon tap counter, blocks notification-driven refreshes through paused, and clears
     * Glide's in-memory image cache while the screen is hidden.
     */
    @Override
    public void onPause() {
        onTap = 0;
        paused = true;
        super.onPause();
        Glide.get(this).clearMemory();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Two contacts items exist, one per mode; the one not matching the current mode is hidden and
     * both reach the same handler. invalidateOptionsMenu after a mode switch reruns this, and each
     * title is rewrapped in a white color span.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recent_conv_menu, menu);
        for(int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if(!MiscUtils.isEmpty(SessionManager.getActiveOrganizationID()) && item.getItemId() == R.id.user_contacts) {
                item.setVisible(false);
            } else if(MiscUtils.isEmpty(SessionManager.getActiveOrganizationID()) && item.getItemId() == R.id.user_org_contacts) {
                item.setVisible(false);
            }
            SpannableString spanString = new SpannableString(item.getTitle().toString());
            spanString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanString.length(), 0);
            item.setTitle(spanString);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        switch(id)
        {
            case R.id.user_contacts: case R.id.user_org_contacts: {
                // With more than one available mode the button cycles to the next entry of
                // availableOrgs in insertion order, wrapping at the end. Example with keys
                // PERSONAL, A, B: from personal, index 0 plus 1 gives A; from B, index 2 plus 1
                // reaches 3, wraps to 0 and switches to personal. An active ID missing from the
                // keys gives indexOf -1, so the first entry is chosen.
                if (availableOrgs.size() > 1) {
                    int newIndex;
                    String orgID;
                    String orgName;
                    LinkedList<String> keys = new LinkedList<>(availableOrgs.keySet());
                    // An empty active organization ID means personal mode, so the current position
                    // is looked up under the PERSONAL key.
                    if (SessionManager.getActiveOrganizationID().isEmpty()) {
                        newIndex = keys.indexOf("PERSONAL") + 1;
                        if (newIndex >= keys.size()) {
                            newIndex = 0;
                        }
                        orgID = keys.get(newIndex);
                        orgName = availableOrgs.get(orgID);
                        logInToOrg(orgID, null, null, orgName);
                    } else {
                        newIndex = keys.indexOf(SessionManager.getActiveOrganizationID()) + 1;
                        if (newIndex >= keys.size()) {
                            newIndex = 0;
                        }
                        orgID = keys.get(newIndex);
                        orgName = availableOrgs.get(orgID);
                        if (orgID.equalsIgnoreCase("PERSONAL")) {
                            logInToPersonal(null, null);
                        } else {
                            logInToOrg(orgID, null, null, orgName);
                        }
                    }
                } else {
                    // With zero or one available mode there is nothing to cycle through, so the
                    // contacts tab opens instead.
                    Intent contactsIntent = new Intent(this, TabActivity.class);
                    contactsIntent.putExtra("activityType", "contacts");
                    startActivity(contactsIntent);
                }
                handled = true;
                break;
            }
            case R.id.user_viewing_state: {
                // The callback refetches without reloading organizations once the viewing state
                // has changed.
                setViewingStateToolbar(this, viewingStateToolbar, new GenericCallback() {
                    @Override
                    public void triggerCallback() {
                        fetchRecentConversations(false);
                    }
                    @Override
                    public void error(String reason) {

                    }
                });
            }
            default: {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    protected void onResume() {
        // Reloaded on every resume so the sms_mode value read here and by later list updates
        // reflects the current settings.
        prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
        // Device SMS threads are pulled only in personal mode with sms_mode on;
        // setConversationList later merges them into the list.
        if(prefs.getBoolean("sms_mode", false) && MiscUtils.isEmpty(SessionManager.getActiveOrganizationID())) {
            ConclaveSmsManager.retrieveSms(this);
        }
        paused = false;
        // On later resumes the list is refetched when the views exist, or built by resumeSetup
        // when they do not, as after the recovery redirect in checkExtras. super.onResume runs
        // after that work here, but directly on the first resume below.
        if(!viewCreation) {
            if (swipeContainer != null && adapter != null) {
                fetchRecentConversations(true);
            } else {
                resumeSetup();
            }
            super.onResume();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            viewCreation = false;
            super.onResume();
        }
        try{
            if(getApplicationContext() == null) {
                finishAffinity();
            }
        } catch(NullPointerException e) {
            finishAffinity();
        }
        String cachedJSON = Cache.getRecentConvJSON(this); // read once: an answer may replace the file meanwhile
        // The cached list is shown only for the normal list, not broadcasts, and only once the
        // views exist; a cache that parses as JSON but yields no response is deleted, while
        // unparsable JSON is only printed.
        if(!MiscUtils.isEmpty(cachedJSON) && !isBroadcast && swipeContainer != null && adapter != null) {
            try {
                JSONObject object = new JSONObject(cachedJSON);
                ActiveConversations cachedResponse = GetActiveConversations.createResponse(new ActiveConversations(), object);
                if(cachedResponse == null) {
                    Cache.removeRecentConvJSON(this);
                } else {
                    addCacheToView(cachedResponse);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Contacts load only while the cache is empty, so this repeats on each resume until one
        // allies request succeeds.
        if(Cache.getCurrentContactsCache() == null) {
            loadContacts();
        }
        // Rebinds the toolbar on every resume, which also resets the navigation icon to the plain
        // menu icon.
        setupToolbar();
        // Compares the server's avatar URL with the session's: a different URL is stored and
        // forces a fresh download, an equal one lets loadUserAvatar use the cache. An empty server
        // URL or an error leaves the header unchanged.
        new WhoAmI() {
            @Override
            public void success(WhoAmI.WhoamiResponseObject response) {
                if(!MiscUtils.isEmpty(response.getAvatarUrl())) {
                    if(!response.getAvatarUrl().equals(SessionManager.getCurrentUser().getAvatarUrl())) {
                        SessionManager.getCurrentUser().setAvatarUrl(response.getAvatarUrl());
                        loadUserAvatar(true);
                    } else {
                        loadUserAvatar(false);
                    }
                }
            }
            @Override
            public void error(String userDisplayableErrorMsg) {

            }
        };
    }

    /**
     * Handles the storage permission asked for by the backup dialog: a grant runs the same
     * external key backup the dialog would have run, while a denial or an empty result shows how
     * to retry from settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case EXTERNAL_STORAGE_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    KeyRecovery.externalKeyBackup(KeyManager.getKeys(), SessionManager.getUsername(), false);
                } else {
                    MiscUtils.genericLongToast("You cannot save an external copy of your keys without granting this permission. You can reattempt this later from the Settings page.");
                }
                return;
            }
        }
    }

    /**
     * Builds the screen in an order the steps depend on: the layout first so view lookups succeed,
     * the toolbar before the drawer that attaches to it, and the list and swipe container before
     * fetchRecentConversations, which does nothing while they are null.
     */
    protected void resumeSetup() {
        setContentView(R.layout.view_conversations);
        setupToolbar();
        slidingMenuSetup();
        setupRecyclerView();
        setupSwipeRefresh();
        setupFloatingMenuButton();
        fetchRecentConversations(false);
        // From here on update() receives notification status changes.
        NotificationGenerator.observableNotificationStatus.addObserver(this);
        Intent intent = new Intent(this, GCMIntentService.class);
        startService(intent);
        prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
        // The backup reminder appears only when the launching intent asks for it and the user has
        // not dismissed reminders, stored as the value 2.
        if(getIntent().getBooleanExtra(CLOUD_BACKUP, false) && prefs.getLong(CLOUD_BACKUP, 0) != 2){
            cloudBackupReminder(prefs);
        }
    }

    /**
     * Puts the current user's avatar on the personal header profile. With isNew false and an image
     * cached under the URL, the cached image is used; otherwise it downloads on a background
     * thread, makes it circular, caches it and updates the header on the UI thread. An empty URL
     * does nothing, and a failed download is printed and ignored.
     */
    private void loadUserAvatar(boolean isNew) {
        if(!MiscUtils.isEmpty(SessionManager.getCurrentUser().getAvatarUrl())) {
            if(Cache.getAvatar(this, SessionManager.getCurrentUser().getAvatarUrl()) != null && !isNew) {
                ProfileDrawerItem personalMode = new ProfileDrawerItem()
                        .withName(ViewUtilities.capitalizeString(SessionManager.getFirstName()) + " " + ViewUtilities.capitalizeString(SessionManager.getLastName()))
                        .withEmail(getResources().getString(R.string.personal_mode))
                        .withIcon(Cache.getAvatar(this, SessionManager.getCurrentUser().getAvatarUrl()))
                        .withIdentifier(Constants.ACCOUNT_BASE_ACCOUNT);
                // updateProfile matches by identifier, so this replaces the personal item, built
                // here without the unread badge that generatePersonalModeDrawerItem can add.
                accountHeader.updateProfile(personalMode);
            } else {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            URL url = new URL(SessionManager.getCurrentUser().getAvatarUrl());
                            Bitmap bmpImage = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                            bmpImage = MiscUtils.getCircleBitmap(bmpImage);
                            final Drawable image = new BitmapDrawable(getResources(), MiscUtils.getCircleBitmap(BitmapFactory.decodeStream(url.openConnection().getInputStream())));
                            Cache.addAvatar(RecentConversations.this, SessionManager.getCurrentUser().getAvatarUrl(), bmpImage);
                            RecentConversations.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ProfileDrawerItem personalMode = new ProfileDrawerItem()
                                            .withName(ViewUtilities.capitalizeString(SessionManager.getFirstName()) + " " + ViewUtilities.capitalizeString(SessionManager.getLastName()))
                                            .withEmail(getResources().getString(R.string.personal_mode))
                                            .withIcon(image)
                                            .withIdentifier(Constants.ACCOUNT_BASE_ACCOUNT);
                                    accountHeader.updateProfile(personalMode);
                                }
                            });
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
    /**
     * Shows a non-cancelable dialog of key backup choices. A stored preference above 0 means the
     * user asked to be reminded, which changes the title and text and reveals the dismiss option.
     * The cloud option starts checked, so submitting without changes runs simpleKeyBackup.
     */
    private void cloudBackupReminder(final SharedPreferences prefs) {
        String title;
        Spanned spanned;
        long reminderCheck = prefs.getLong(CLOUD_BACKUP, 0);
        if(reminderCheck > 0) {
            title = "Hello again, " + SessionManager.getFirstName() + "!";
        } else {
            title = "Welcome to Conclave!";
        }
        spanned = reminderCheck > 0 ? Html.fromHtml("You previously opted for us to remind you about our ability to backup your keys to the Conclave server.\n\nIf this is still your only Conclave device, we recommend that you consider opting into cloud backup of your keys if you haven't already.") : Html.fromHtml("This device now holds your account's encryption keys. Since this is currently your only device, if these keys are lost or you uninstall the app, <b>there will be no way to access your account.</b>\n\nTo prevent losing access, you can backup your keys now. This option can be changed later in \"Settings\".");
        CustomAlertBuilder builder;
        builder = new CustomAlertBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(spanned);
        View backupDialog = getLayoutInflater().inflate(R.layout.dialog_backup, null);
        final RadioButton basicCloudOption = (RadioButton) backupDialog.findViewById(R.id.option_0);
        final RadioButton externalDownloadOption = (RadioButton) backupDialog.findViewById(R.id.option_1);
        final RadioButton reminderOption = (RadioButton) backupDialog.findViewById(R.id.option_2);
        final RadioButton dismissOption = (RadioButton) backupDialog.findViewById(R.id.option_3);
        basicCloudOption.setChecked(true);
        if(reminderCheck > 0) {
            dismissOption.setVisibility(View.VISIBLE);
        }
        builder.setView(backupDialog);
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // External download needs the storage permission on Android M and later; when
                // missing it is requested and this handler returns early, leaving the backup to
                // onRequestPermissionsResult and skipping the APP_UPDATE_TOKEN write at the end.
                if (externalDownloadOption.isChecked()){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    EXTERNAL_STORAGE_REQUEST);
                            return;
                        }
                        KeyRecovery.externalKeyBackup(KeyManager.getKeys(), SessionManager.getUsername(), false);
                    } else {
                        TrackHelper.track().screen("/conclave/key-download/").title("External Storage Key Download").with(tracker);
                        KeyRecovery.externalKeyBackup(KeyManager.getKeys(), SessionManager.getUsername(), false);
                    }
                } else if (basicCloudOption.isChecked()){
                    simpleKeyBackup();
                } else if (reminderOption.isChecked()){
                    // commit writes synchronously, so the choice is stored before the dialog
                    // closes.
                    prefs.edit().putLong(CLOUD_BACKUP, 1).commit();
                } else if (dismissOption.isChecked()){
                    prefs.edit().putLong(CLOUD_BACKUP, 2).commit();
                    Toast.makeText(RecentConversations.this, "You will no longer be reminded about backing up your keys.", Toast.LENGTH_LONG).show();
                }
                // Reached for every choice except the early return for a permission request.
                prefs.edit().putBoolean(APP_UPDATE_TOKEN, false).commit();
            }
        });
        AlertDialog backupAlert = builder.create();
        backupAlert.show();
    }

    /**
     * Uploads the key bundle with a POST; constructing KeyBundle starts the request, and the
     * progress dialog is dismissed on both outcomes.
     */
    protected void simpleKeyBackup() {
        PiwikTracker.trackEvent(tracker, "Key Backup", "Started");
        final ProgressDialogHandler progress = new ProgressDialogHandler(this, "Sending keys to server...");
        progress.showDialog();
        new KeyBundle(null, "POST", true, null, null) {
            @Override
            public void success(ArrayList<String> s) {
                progress.dismissDialog();
                PiwikTracker.trackEvent(tracker, "Key Backup", "Completed");
                MiscUtils.genericShortToast("Key backup created");
            }
            @Override
            public void error(CurlHTTPResponseObject response) {
                progress.dismissDialog();
                MiscUtils.genericShortToast("Unable to create key backup. " + response.getServerProvidedErrorMsg());
            }
        };
    }

    /**
     * Reads launch extras and picks the first screen. isBroadcast is read before resumeSetup so
     * setup sees it. With extras but no user ID for the session, all extras are forwarded to the
     * main activity for recovery and resumeSetup is skipped; onResume builds the views later.
     */
    protected void checkExtras() {
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("isBroadcast")) {
            isBroadcast = extras.getBoolean("isBroadcast");
        }
        if(extras != null && SessionManager.getUserIDBasedOnSession().isEmpty()) {
            Intent recoveryIntent = new Intent(this, ConclaveMainActivity.class);
            recoveryIntent.putExtras(extras);
            startActivity(recoveryIntent);
        } else if(extras != null && extras.containsKey("conversation_id")) {
            resumeSetup();
            // A conversation opens directly when its organization matches the active one,
            // otherwise after switching modes. An empty organizationID is also compared with the
            // active ID, so it opens directly when that is empty too. Without an organizationID
            // extra only the list is shown.
            if(extras.containsKey("organizationID") && !extras.getString("organizationID").isEmpty()) {
                if(extras.getString("organizationID").equals(SessionManager.getActiveOrganizationID())) {
                    Intent convIntent = new Intent(this, Conversation.class);
                    convIntent.putExtra("conversation_id", extras.getString("conversation_id"));
                    convIntent.putExtra("conversationTitle", extras.getString("conversationTitle"));
                    startActivity(convIntent);
                } else {
                    logInToOrg(extras.getString("organizationID"), extras.getString("conversation_id"), extras.getString("conversationTitle"));
                }
            }
            else if(extras.containsKey("organizationID") && extras.getString("organizationID").isEmpty()) {
                if(extras.getString("organizationID").equals(SessionManager.getActiveOrganizationID())) {
                    Intent convIntent = new Intent(this, Conversation.class);
                    convIntent.putExtra("conversation_id", extras.getString("conversation_id"));
                    convIntent.putExtra("conversationTitle", extras.getString("conversationTitle"));
                    startActivity(convIntent);
                } else {
                    logInToPersonal(extras.getString("conversation_id"), extras.getString("conversationTitle"));
                }
            }
        } else if(extras != null && extras.containsKey("uploadUri")) {
            // A pending upload resumes in the Collections screen with the same URI, MIME type and
            // name extras.
            resumeSetup();
            Intent resumeUploadIntent = new Intent(this, Collections.class);
            resumeUploadIntent.putExtra("uploadUri", (Parcelable) extras.getParcelable("uploadUri"));
            resumeUploadIntent.putExtra("uploadMime", extras.getString("uploadMime"));
            resumeUploadIntent.putExtra("uploadName", extras.getString("uploadName"));
            startActivity(resumeUploadIntent);
        } else {
            resumeSetup();
        }
    }

    /**
     * Draws the sort icon with a round badge for the number of other organizations with
     * notifications; e.g. a count of 3 draws the text 3 on a 60 by 60 white circle inset 20 pixels
     * from the left and top.
     */
    private void updateNavIcon(int otherOrgsCount) {
        Drawable navigationIcon = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_sort).sizeDp(24).color(Color.WHITE);

        TextDrawable.IBuilder countBuilder = TextDrawable.builder()
                .beginConfig()
                .width(60)
                .height(60)
                .textColor(Color.BLACK)
                .withBorder(4)
                .bold()
                .endConfig()
                .round();
        TextDrawable unreadBadge = countBuilder.build(Integer.toString(otherOrgsCount), Color.WHITE);
        Drawable[] layerList = {new InsetDrawable(navigationIcon, 0, 0, 0, 0), new
                InsetDrawable(unreadBadge, 20, 20, 0, 0)};
        toolbar.setNavigationIcon(new LayerDrawable(layerList));
    }

    private void defaultNavIcon() {
        toolbar.setNavigationIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_menu).sizeDp(24).color(Color.WHITE));
    }

    /**
     * The navigation click opens navDrawer, which is built only in slidingMenuSetup; resumeSetup
     * calls this method first, but the listener fires only on a tap, after the drawer exists.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbarColor(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        defaultNavIcon();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navDrawer.openDrawer();
            }
        });
        final ImageView titleIcon = (ImageView) findViewById(R.id.app_icon);
        titleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTap ++;
            }
        });
        // Easter egg: a long press after enough taps on the app icon reveals a code
        titleIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press acts only when the tap count equals this exact product, then
                // resets it; returning false leaves the long click unconsumed.
                if(onTap == 300*1000*1000) {
                    onTap = 0;
                    Snackbar secret = Snackbar.make(findViewById(R.id.fab_layout), "The secret code is: ashen0ne", Snackbar.LENGTH_LONG).setAction("What's this?", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MiscUtils.simpleAlertWithTitle(RecentConversations.this, "Conclave Easter Egg (3/3)", "You found a Conclave secret code! The code is:\n\n\"ashen0ne\".\n\nSubmit this to us via email:\ncontact@support.example\n\nor through Facebook/Twitter:\nfacebook.com/example.page\ntwitter.com/Example_Page\n\nand you can win a $5 Amazon gift card (if you're the first to find it).");
                        }
                    });
                    secret.setActionTextColor(Color.RED);
                    View snackbarView = secret.getView();
                    TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    secret.show();
                }
                return false;
            }
        });
        // Passing null sets up the viewing-state toolbar without a refresh callback; the options
        // item supplies one.
        viewingStateToolbar = (Toolbar) findViewById(R.id.state_toolbar);
        setViewingStateToolbar(this, viewingStateToolbar, null);
    }

    private void setupRecyclerView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.list);
        // The row count changes as pages arrive and rows are removed, so fixed size is turned off.
        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(ResourcesCompat.getDrawable(getResources(), R.drawable.line_divider, null), false, false));
        adapter = new ConversationsAdapter();
        mRecyclerView.setAdapter(adapter);
    }

    private void setupSwipeRefresh() {
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // A pull refresh reloads the list and, through loadOrganizations with chained execution,
        // the header icons and the notification badge.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchRecentConversations(true);
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * Builds the personal header profile with identifier ACCOUNT_BASE_ACCOUNT, so updateProfile
     * replaces any existing one. The icon is the cached avatar or a placeholder; a positive unread
     * count layers a 40 by 40 badge inset 30 pixels from the left and 30 from the bottom, toward
     * the upper right. The dark-theme white text is set only on the branch without a badge.
     */
    private ProfileDrawerItem generatePersonalModeDrawerItem(int unreadCount) {
        Drawable personalModeIcon;
        if(Cache.getAvatar(this, SessionManager.getCurrentUser().getAvatarUrl()) != null) {
            personalModeIcon = Cache.getAvatar(this, SessionManager.getCurrentUser().getAvatarUrl());
        } else {
            personalModeIcon = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_insert_emoticon)
                    .actionBar()
                    .colorRes(R.color.conclave_accent)
                    .backgroundColor(Color.WHITE)
                    .roundedCornersDp(12);
        }
        ProfileDrawerItem personalMode;
        if(unreadCount > 0) {

            TextDrawable.IBuilder countBuilder = TextDrawable.builder()
                    .beginConfig()
                    .width(40)
                    .height(40)
                    .bold()
                    .textColor(Color.BLACK)
                    .withBorder(2)
                    .endConfig()
                    .round();

            TextDrawable unreadBadge = countBuilder.build(Integer.toString(unreadCount), Color.WHITE);
            Drawable[] layerList = {new InsetDrawable(personalModeIcon, 0, 0, 0, 0), new
                    InsetDrawable(unreadBadge, 30, 0, 0, 30)};

            personalMode = new ProfileDrawerItem()
                    .withName(ViewUtilities.capitalizeString(SessionManager.getFirstName()) + " " + ViewUtilities.capitalizeString(SessionManager.getLastName()))
                    .withEmail(getResources().getString(R.string.personal_mode))
                    .withIcon(new LayerDrawable(layerList))
                    .withIdentifier(Constants.ACCOUNT_BASE_ACCOUNT);
        } else {
            personalMode = new ProfileDrawerItem()
                    .withName(ViewUtilities.capitalizeString(SessionManager.getFirstName()) + " " + ViewUtilities.capitalizeString(SessionManager.getLastName()))
                    .withEmail(getResources().getString(R.string.personal_mode))
                    .withIcon(personalModeIcon)
                    .withIdentifier(Constants.ACCOUNT_BASE_ACCOUNT);
            if(MiscUtils.usingDarkTheme(this)) {
                personalMode.withTextColor(Color.WHITE);
                personalMode.withDisabledTextColor(Color.WHITE);
            }
        }
        return personalMode;
    }

    /**
     * Asks whether to invite by email or phone. The positive button is disabled after show(),
     * since AlertDialog buttons can be fetched only once the dialog is shown, and a radio click
     * enables it once either option is checked.
     */
    private void showInviteOptions() {
        String title = "Invite to Conclave";
        String message = "Invite a new member to Conclave using either their email or phone number:";
        CustomAlertBuilder builder = new CustomAlertBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);
        View inviteDialog = getLayoutInflater().inflate(R.layout.dialog_email_phone, null);
        final RadioButton emailOption = (RadioButton) inviteDialog.findViewById(R.id.email_option);
        final RadioButton phoneOption = (RadioButton) inviteDialog.findViewById(R.id.phone_option);
        builder.setView(inviteDialog);
        builder.setPositiveButton(R.string._continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (emailOption.isChecked()){
                    UserManager.inviteViaEmail(RecentConversations.this);
                } else {
                    UserManager.inviteViaPhoneNumber(RecentConversations.this);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog inviteAlert = builder.create();
        inviteAlert.show();
        inviteAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        View.OnClickListener radioClick = new View.OnClickListener() {
            public void onClick(View v) {
                if(emailOption.isChecked() || phoneOption.isChecked()) {
                    inviteAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        };
        phoneOption.setOnClickListener(radioClick);
        emailOption.setOnClickListener(radioClick);
    }

    /**
     * Switches to personal mode behind a non-cancelable dialog. On success it opens the given
     * conversation, marked activityStackCleared, when both ID and title are non-empty, and
     * otherwise rebuilds the list for the new mode; invalidateOptionsMenu then reruns
     * onCreateOptionsMenu so the right contacts item shows.
     */
    private void logInToPersonal(final String conversationID, final String conversationTitle) {
        final ProgressDialogHandler personalModeDialog = new ProgressDialogHandler(this, "Switching to personal account...");
        personalModeDialog.setNotCancelable();
        personalModeDialog.showDialog();
        UserManager.switchToPersonal(new GenericCallback() {
            @Override
            public void triggerCallback() {
                personalModeDialog.dismissDialog();
                if(!MiscUtils.isEmpty(conversationID) && !MiscUtils.isEmpty(conversationTitle)) {
                    Intent conversationIntent = new Intent(RecentConversations.this, Conversation.class);
                    conversationIntent.putExtra("conversation_id", conversationID);
                    conversationIntent.putExtra("conversationTitle", conversationTitle);
                    conversationIntent.putExtra("activityStackCleared", true);
                    startActivity(conversationIntent);
                } else {
                    updateConversationAdapter();
                }
                invalidateOptionsMenu();
            }
            @Override
            public void error(String reason) {
                personalModeDialog.dismissDialog();
                LogManager.printError("TAG", reason);
                AlertDialog alert;
                AlertDialog.Builder builder = new CustomAlertBuilder(RecentConversations.this);
                builder.setTitle("Error");
                builder.setMessage(reason);
                builder.setPositiveButton("OK", null);
                alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Same flow as logInToPersonal for an organization; the optional orgName is used only in the
     * progress text. On failure the header's active profile is set back to the current mode,
     * because the header may already show the profile the user tapped.
     */
    private void logInToOrg(final String organizationID, final String conversationID, final String conversationTitle, String... orgName) {
        final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(this, orgName.length > 0 ? "Switching to " + orgName[0] + "..." : "Switching to organization account...");
        progressDialogHandler.setNotCancelable();
        progressDialogHandler.showDialog();
        UserManager.switchToOrg(organizationID, new GenericCallback() {
            @Override
            public void triggerCallback() {
                if (!MiscUtils.isEmpty(conversationID) && !MiscUtils.isEmpty(conversationTitle)) {
                    progressDialogHandler.dismissDialog();
                    Intent conversationIntent = new Intent(RecentConversations.this, Conversation.class);
                    conversationIntent.putExtra("conversation_id", conversationID);
                    conversationIntent.putExtra("conversationTitle", conversationTitle);
                    conversationIntent.putExtra("activityStackCleared", true);
                    startActivity(conversationIntent);
                } else {
                    progressDialogHandler.dismissDialog();
                    updateConversationAdapter();
                }
                invalidateOptionsMenu();
            }
            @Override
            public void error(String reason) {
                progressDialogHandler.dismissDialog();
                if (accountHeader != null) {
                    if (!MiscUtils.isEmpty(SessionManager.getActiveOrganizationID())) {
                        accountHeader.setActiveProfile(generateOrgHashCode(SessionManager.getActiveOrganizationID()));
                    } else {
                        accountHeader.setActiveProfile(Constants.ACCOUNT_BASE_ACCOUNT);
                    }
                }
                AlertDialog alert;
                AlertDialog.Builder builder = new CustomAlertBuilder(RecentConversations.this);
                builder.setTitle("Error");
                builder.setMessage(reason);
                builder.setPositiveButton("OK", null);
                alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Handles a 401 from the list request: it calls switchToPersonal and then repeats the fetch
     * with the same loadOrgs flag; if that call fails, the login screen opens.
     */
    private void attemptAuthentication(final boolean initializing) {
        UserManager.switchToPersonal(new GenericCallback() {
            @Override
            public void triggerCallback() {
                fetchRecentConversations(initializing);
            }
            @Override
            public void error(String reason) {
                startActivity(new Intent(RecentConversations.this, Login.class));
            }
        });
    }

    /**
     * Collects a name and description for a new organization. Create is enabled only when the
     * terms box is ticked and the name has at least 4 characters; the checkbox listener and the
     * text watcher both apply that rule, so input order does not matter. A 3-character name keeps
     * it disabled even with the box ticked.
     */
    public void createOrganizationDialog() {
        LayoutInflater inflater = getLayoutInflater();
        CustomAlertBuilder builder = new CustomAlertBuilder(this);
        View dialog = inflater.inflate(R.layout.dialog_create_organization, null);
        builder.setView(dialog);
        builder.setTitle("Create Organization");
        builder.setCancelable(false);

        final EditText orgName = (EditText) dialog.findViewById(R.id.organization_name);
        final EditText orgDescription = (EditText) dialog.findViewById(R.id.organization_description);

        final CheckBox businessTerms = (CheckBox) dialog.findViewById(R.id.business_terms);

        builder.setNegativeButton(R.string.cancel, null);
        // No listener here; one is attached after show() through getButton, where the button can
        // be reached.
        builder.setPositiveButton("Create", null);

        String termsText = "Terms of Service";
        String termsString = "I have read and agree to the Conclave Business ";

        SpannableString termsLink = new SpannableString(termsString + termsText + ".");

        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View widget) {
                Intent i = new Intent(RecentConversations.this, TermsOfService.class);
                startActivity(i);
            }
        };
        // The span covers only the terms text: it starts at the length of the lead-in, 47, and
        // ends 16 characters later at 63.
        termsLink.setSpan(clickableSpan, termsString.length(), termsString.length() + termsText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what makes the ClickableSpan respond to taps inside the checkbox
        // text.
        businessTerms.setMovementMethod(LinkMovementMethod.getInstance());
        businessTerms.setText(termsLink);

        final AlertDialog createOrgDialog = builder.create();
        // Resize mode keeps the fields visible above the soft keyboard.
        createOrgDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        createOrgDialog.show();

        final Button createButton = createOrgDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createOrgDialog.dismiss();
                final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(RecentConversations.this, "Creating organization...");
                progressDialogHandler.setNotCancelable();
                progressDialogHandler.showDialog();
                new CreateOrganization(orgName.getText().toString(), orgDescription.getText().toString(), new CreateOrganizationCallback() {
                    @Override
                    public void organizationCreated(CreateOrganization.OrganizationCreateKeyBundle organizationCreateKeyBundle, JoinOrganization.GeneratedOrganizationKeyBundle generatedOrganizationKeyBundle, String organizationID, String organizationName) {
                        progressDialogHandler.dismissDialog();
                        // The new organization is registered in organizationLookup and added to
                        // the header under the same hashed identifier, so selecting it later from
                        // the header switches back to it.
                        ConclaveOrganization activeOrganization = new ConclaveOrganization(organizationName, organizationID, true, 0);
                        organizationLookup.put(generateOrgHashCode(activeOrganization.getOrganizationID()), activeOrganization);
                        ProfileDrawerItem orgProfile = new ProfileDrawerItem()
                                .withName(ViewUtilities.capitalizeString(SessionManager.getFirstName()) + " " + ViewUtilities.capitalizeString(SessionManager.getLastName()))
                                .withEmail(activeOrganization.getOrganizationName())
                                .withIcon(activeOrganization.generateOrganizationIcon(RecentConversations.this))
                                .withIdentifier(generateOrgHashCode(activeOrganization.getOrganizationID()));
                        if(MiscUtils.usingDarkTheme(RecentConversations.this)) {
                            orgProfile.withDisabledTextColor(Color.WHITE);
                            orgProfile.withTextColor(Color.WHITE);
                        }
                        accountHeader.addProfiles(orgProfile);
                        accountHeader.setActiveProfile(generateOrgHashCode(activeOrganization.getOrganizationID()));
                        // The header already marks it active before the switch; logInToOrg's error
                        // path resets that if the switch fails.
                        logInToOrg(organizationID, null, null);
                    }
                    @Override
                    public void error(String userDisplayableErrorString) {
                        LogManager.printError("TAG", "ERROR: " + userDisplayableErrorString);
                        progressDialogHandler.dismissDialog();
                        AlertDialog alert;
                        AlertDialog.Builder builder = new CustomAlertBuilder(RecentConversations.this);
                        builder.setTitle("Error");
                        builder.setMessage(userDisplayableErrorString);
                        builder.setPositiveButton("OK", null);
                        alert = builder.create();
                        alert.show();
                    }
                    @Override
                    public void updateProgress(String progressStatus) {
                        // Progress text from the creation steps replaces the dialog message.
                        LogManager.printDebug("TAG", "PROGRESS: " + progressStatus);
                        progressDialogHandler.updateProgressDialog(progressStatus);
                    }
                });
            }
        });
        createButton.setEnabled(false);
        businessTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(businessTerms.isChecked() && orgName.getText().toString().length() >= 4) {
                    createButton.setEnabled(true);
                } else {
                    createButton.setEnabled(false);
                }
            }
        });
        orgName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() >= 4 && businessTerms.isChecked()) {
                    createButton.setEnabled(true);
                } else {
                    createButton.setEnabled(false);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Returns the header profile for the current mode: an organization item, registered in
     * organizationLookup, when both the active organization ID and name are non-empty, otherwise
     * the personal item with its unread badge. The unread count is used only in personal mode.
     */
    private ProfileDrawerItem establishAppMode(int unreadCount) {
        ProfileDrawerItem activeAccount;
        if (SessionManager.getActiveOrganizationID().length() > 0 && SessionManager.getActiveOrganizationName().length() > 0) {
            ConclaveOrganization activeOrganization = new ConclaveOrganization(SessionManager.getActiveOrganizationName(), SessionManager.getActiveOrganizationID(), true, 0);
            organizationLookup.put(generateOrgHashCode(activeOrganization.getOrganizationID()), activeOrganization);
            activeAccount = new ProfileDrawerItem()
                    .withName(ViewUtilities.capitalizeString(SessionManager.getFirstName()) + " " + ViewUtilities.capitalizeString(SessionManager.getLastName()))
                    .withEmail(activeOrganization.getOrganizationName())
                    .withIcon(activeOrganization.generateOrganizationIcon(this))
                    .withIdentifier(generateOrgHashCode(activeOrganization.getOrganizationID()));
        } else {
            activeAccount = generatePersonalModeDrawerItem(unreadCount);
        }
        return activeAccount;
    }

    /**
     * Fetches the user's organizations and updates the header. The entry with an empty ID stands
     * for personal mode and supplies its unread count through getOrgCount; the others form
     * orgList. With initial true it adds the current mode's profile, the matching setting item and
     * the other organizations; otherwise it only redraws icons. chainedExecution then refreshes
     * the notification badge.
     */
    private void loadOrganizations(final boolean initial, final boolean chainedExecution) {
        new GetOrganizations(false) {
            @Override
            public void success(GetOrganizations.GetOrganizationsResponse getOrganizationsResponse) {
                int personalUnreadCount = 0;
                List<ConclaveOrganization> orgList = new LinkedList<ConclaveOrganization>();
                Iterator<String> itr = getOrganizationsResponse.getSygnulOrganizations().keySet().iterator();
                while(itr.hasNext()) {
                    ConclaveOrganization organization = getOrganizationsResponse.getSygnulOrganizations().get(itr.next());
                    if (organization.getOrganizationID().isEmpty()) {
                        personalUnreadCount = organization.getOrgCount();
                    } else {
                        orgList.add(organization);
                    }
                    // Only organizations that include this device join availableOrgs, so the
                    // contacts button cycles through modes this device can enter.
                    if(organization.isDeviceInOrg()) {
                        if (organization.getOrganizationID().isEmpty()) {
                            availableOrgs.put("PERSONAL", "Personal Mode");
                        } else {
                            availableOrgs.put(organization.getOrganizationID(), organization.getOrganizationName());
                        }
                    }
                }
                if (initial) {
                    ProfileDrawerItem baseProfile = establishAppMode(personalUnreadCount);
                    accountHeader.addProfiles(baseProfile);
                    if(MiscUtils.isEmpty(SessionManager.getActiveOrganizationID())) {
                        accountHeader.addProfiles(createOrganization);
                        accountHeader.removeProfile(manageOrganization);
                    } else {
                        accountHeader.addProfiles(manageOrganization);
                        accountHeader.removeProfile(createOrganization);
                    }
                    addOrganizationsToProfile(orgList, personalUnreadCount);
                } else {
                    redrawIcons(orgList, personalUnreadCount);
                }
                if (chainedExecution) {
                    getNotifications();
                }
            }
            @Override
            public void error(String userDisplayableErrorMsg) {
                Log.e("ERROR", userDisplayableErrorMsg);
            }
        };
    }

    /**
     * Refreshes unread badges in place: each item is rebuilt with the same identifier and swapped
     * in through updateProfile, without adding or removing entries.
     */
    private void redrawIcons(List<ConclaveOrganization> orgList, int personalUnreadCount) {
        accountHeader.updateProfile(generatePersonalModeDrawerItem(personalUnreadCount));
        for (ConclaveOrganization org : orgList) {
            ProfileDrawerItem orgItem = new ProfileDrawerItem()
                    .withName(ViewUtilities.capitalizeString(SessionManager.getFirstName()) + " " + ViewUtilities.capitalizeString(SessionManager.getLastName()))
                    .withEmail(org.getOrganizationName())
                    .withIcon(org.generateOrganizationIcon(this))
                    .withIdentifier(generateOrgHashCode(org.getOrganizationID()));
            accountHeader.updateProfile(orgItem);
        }
    }

    // Derives a drawer profile identifier from the organization ID
    private int generateOrgHashCode(String orgID) {
        // Each character becomes Character.getNumericValue as decimal text: digits give 0 to 9,
        // letters 10 to 35 ignoring case, other characters -1. The joined string's hashCode is
        // passed through Math.abs. Example a1 gives 10 then 1, joined 101, hashCode 49×961 + 48×31
        // + 49 = 48626; the ID 101 joins to the same text and so gets the same identifier.
        String orgIdentifier = "";
        for(char x : orgID.toCharArray()) {
            orgIdentifier += Integer.toString(Character.getNumericValue(x));
        }
        return Math.abs(orgIdentifier.hashCode());
    }
    /**
     * Adds header items for the listed organizations, each inserted at position 0 so later ones
     * appear above earlier ones. The active organization is already the base profile from
     * establishAppMode, so in its place the personal item is inserted to allow switching back.
     */
    private void addOrganizationsToProfile(List<ConclaveOrganization> orgList, int personalUnreadCount) {
        for (ConclaveOrganization organization : orgList) {
            if (!organization.getOrganizationID().isEmpty() && organization.getOrganizationID().equals(SessionManager.getActiveOrganizationID()) ){
                ProfileDrawerItem personalMode = generatePersonalModeDrawerItem(personalUnreadCount);
                accountHeader.addProfile(personalMode, 0);
            } else {
                organizationLookup.put(generateOrgHashCode(organization.getOrganizationID()), organization);
                ProfileDrawerItem orgView = new ProfileDrawerItem()
                        .withName(ViewUtilities.capitalizeString(SessionManager.getFirstName()) + " " + ViewUtilities.capitalizeString(SessionManager.getLastName()))
                        .withEmail(organization.getOrganizationName())
                        .withIcon(organization.generateOrganizationIcon(this))
                        .withIdentifier(generateOrgHashCode(organization.getOrganizationID()));
                accountHeader.addProfile(orgView, 0);
            }
        }
    }

    /**
     * Builds the account header and navigation drawer. The header background follows the inherited
     * theme flags; tapping a non-current profile switches modes, while tapping the current
     * personal profile offers a profile picture change instead.
     */
    private void slidingMenuSetup() {
        AccountHeaderBuilder menuBuilder = new AccountHeaderBuilder();
        if(MiscUtils.usingDarkTheme(this)) {
            menuBuilder.withTextColor(Color.WHITE);
        }
        if(darkTheme || darkestTheme){
            menuBuilder.withHeaderBackground(R.drawable.slider_header_black);
        } else if(neutralTheme){
            menuBuilder.withHeaderBackground(R.drawable.slider_header_blue);
        } else if(originalTheme) {
            menuBuilder.withHeaderBackground(R.drawable.slider_header_old);
        } else if(invertedTheme){
            menuBuilder.withHeaderBackground(R.drawable.slider_header_accent);
        } else {
            menuBuilder.withHeaderBackground(R.drawable.slider_header);
        }
        accountHeader = menuBuilder.withActivity(this)
        .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
            @Override
            public boolean onProfileChanged(View view, IProfile profile, boolean currentProfile) {
                if(!currentProfile) {
                    // The identifier decides the action: one of the two setting items, the
                    // personal profile, or otherwise a hashed organization ID looked up in
                    // organizationLookup.
                    switch ((int) profile.getIdentifier()) {
                        case Constants.ACCOUNT_ADD: {
                            createOrganizationDialog();
                            break;
                        }
                        case Constants.ACCOUNT_MANAGE: {
                            final AlertDialog.Builder orgAlertBuilder = new CustomAlertBuilder(RecentConversations.this);
                            orgAlertBuilder.setTitle("Organization Management");
                            orgAlertBuilder.setPositiveButton("OK", null);
                            // Only administrators of the active organization reach the management
                            // dialog; the members request is checked against the current
                            // organization user ID.
                            new GetOrgMembers(SessionManager.getActiveOrganizationID()) {
                                @Override
                                public void success(GetOrgMembers.GetOrgMembersResponse response) {
                                    if (!response.checkIsOrgAdmin(SessionManager.getActiveOrganizationUserID())) {
                                        orgAlertBuilder.setMessage("Organization management can only be performed by an administrator of the organization.");
                                        AlertDialog orgAlert = orgAlertBuilder.create();
                                        orgAlert.show();
                                    } else {
                                        OrgManager.manageOrgDialog(RecentConversations.this, accountHeader);
                                    }
                                }
                                @Override
                                public void error(String userDisplayableErrorMsg) {
                                    Log.e("ERROR", userDisplayableErrorMsg);
                                }
                            };
                            break;
                        }
                        case Constants.ACCOUNT_BASE_ACCOUNT: {
                            // Empty strings for ID and title make logInToPersonal rebuild the list
                            // rather than open a conversation.
                            logInToPersonal("", "");
                            break;
                        }
                        default: {
                            ConclaveOrganization organization = organizationLookup.get((int)profile.getIdentifier());
                            if (organization != null) {
                                logInToOrg(organization.getOrganizationID(), "", "");
                            }
                        }
                    }
                } else {
                    if ((int)profile.getIdentifier() == Constants.ACCOUNT_BASE_ACCOUNT) {
                        BottomSheet.Builder builder = new BottomSheet.Builder(RecentConversations.this);
                        builder.title("Profile Options");
                        builder.sheet(0, new IconicsDrawable(RecentConversations.this, CommunityMaterial.Icon.cmd_image).colorRes(getAccentColor()).paddingDp(0), "Change Profile Picture");
                        builder.listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0: {
                                        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        // The picked image returns through onActivityResult under
                                        // CAPTURE_GALLERY.
                                        startActivityForResult(i, CAPTURE_GALLERY);
                                        break;
                                    } default: {
                                        LogManager.printError("Invalid Option", "Invalid option selected for profile picture selector");
                                    }
                                }
                            }
                        });

                        builder.show();
                    }
                }
                return false;
            }
        })
        .build();
        // Header profiles are filled asynchronously after the header exists; the personal and
        // organization items appear when the request returns.
        loadOrganizations(true, false);
        DrawerBuilder navBuilder = new DrawerBuilder();
        if(MiscUtils.usingDarkTheme(this)) {
            navBuilder.withSliderBackgroundColor(getResources().getColor(R.color.main_app_background_color_dark));
        }
        // The first item links to the other list kind: chats when this instance shows broadcasts,
        // broadcasts otherwise. withSelectedItem(-1) leaves no item highlighted.
        navDrawer = navBuilder.withActivity(this)
                .withToolbar(toolbar)
                .withAccountHeader(accountHeader)
                .withItemAnimator(new AlphaCrossFadeAnimator())
                .addDrawerItems(
                        isBroadcast ? Constants.getPrimaryDrawerItem("chats", this) : Constants.getPrimaryDrawerItem("broadcasts", this),
                        Constants.getPrimaryDrawerItem("channels", this),
                        Constants.getPrimaryDrawerItem("events", this),
                        new DividerDrawerItem(),
                        Constants.getPrimaryDrawerItem("allstuff", this),
                        Constants.getPrimaryDrawerItem("files", this),
                        Constants.getPrimaryDrawerItem("shared", this),
                        new DividerDrawerItem(),
                        Constants.getSecondaryDrawerItem("contacts", this),
                        Constants.getSecondaryDrawerItem("invite", this),
                        Constants.getSecondaryDrawerItem("devices", this),
                        Constants.getSecondaryDrawerItem("faq", this),
                        Constants.getSecondaryDrawerItem("feedback", this),
                        new DividerDrawerItem(),
                        Constants.getSecondaryDrawerItem("settings", this),
                        Constants.getSecondaryDrawerItem("logout", this)
                ) // add the items we want to use with our Drawer
                .withSelectedItem(-1)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                        // Item identifiers come from Constants and are dispatched by
                        // switchOnNavigationItem.
                        switchOnNavigationItem((int)iDrawerItem.getIdentifier());
                        return false;
                    }
                }).build();
        // The drawer toggle's own indicator is turned off so the toolbar keeps the icon set by
        // defaultNavIcon or updateNavIcon.
        navDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
        // Sets the badge, the header's active profile and the avatar once the drawer exists.
        getNotifications();
    }

    /**
     * Dispatches a drawer identifier. Chats and broadcasts start another instance of this activity
     * with isBroadcast set, so the list kind is fixed per instance; identifiers without a case do
     * nothing.
     */
    private void switchOnNavigationItem(int itemIndex) {
        switch(itemIndex) {
            case Constants.NAV_CHATS: {
                Intent chatsIntent = new Intent(this, RecentConversations.class);
                chatsIntent.putExtra("isBroadcast", false);
                startActivity(chatsIntent);
                break;
            }
            case Constants.NAV_BROADCASTS: {
                Intent broadcastIntent = new Intent(this, RecentConversations.class);
                broadcastIntent.putExtra("isBroadcast", true);
                startActivity(broadcastIntent);
                break;
            }
            case Constants.NAV_CHANNELS: {
                Intent channelsIntent = new Intent(this, TabActivity.class);
                channelsIntent.putExtra("activityType", "channels");
                startActivity(channelsIntent);
                break;
            }
            case Constants.NAV_EVENTS: {
                Intent eventsIntent = new Intent(this, TabActivity.class);
                eventsIntent.putExtra("collection_id", "events");
                eventsIntent.putExtra("collection_name", "Upcoming Events");
                eventsIntent.putExtra("activityType", "events");
                startActivity(eventsIntent);
                break;
            }
            case Constants.NAV_ALL_STUFF: {
                Intent allStuffIntent = new Intent(this, Collections.class);
                allStuffIntent.putExtra("collection_id", "allfiles");
                allStuffIntent.putExtra("collection_name", "All Stuff");
                startActivity(allStuffIntent);
                break;
            }
            case Constants.NAV_FILES: {
                Intent collectionsIntent = new Intent(this, Collections.class);
                startActivity(collectionsIntent);
                break;
            }
            case Constants.NAV_SHARED_WITH_ME: {
                Intent sharedWithMeIntent = new Intent(this, Collections.class);
                sharedWithMeIntent.putExtra("collection_id", "sharedwithme");
                sharedWithMeIntent.putExtra("collection_name", "Shared With Me");
                startActivity(sharedWithMeIntent);
                break;
            }
            case Constants.NAV_CONTACTS: {
                Intent contactsIntent = new Intent(this, TabActivity.class);
                contactsIntent.putExtra("activityType", "contacts");
                startActivity(contactsIntent);
                break;
            }
            case Constants.NAV_FAQ: {
                Intent faqIntent = new Intent(this, FAQ.class);
                startActivity(faqIntent);
                break;
            }
            case Constants.NAV_INVITE: {
                showInviteOptions();
                break;
            }
            case Constants.NAV_MANAGE_DEVICE: {
                Intent devicesIntent = new Intent(this, Devices.class);
                startActivity(devicesIntent);
                break;
            }
            case Constants.NAV_SUPPORT: {
                AlertDialog.Builder builder = new CustomAlertBuilder(this);
                builder.setTitle("Feedback and Support");
                builder.setMessage("You are being directed to our Freshdesk support site.\n\nTo submit feedback, click the \"+\" icon next to the search bar on the site.\n\nFor other help, you can browse our \"Knowledge Base\" pages for info on various Conclave features.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        Intent feedbackIntent = new Intent(RecentConversations.this, FeedbackForm.class);
                        feedbackIntent.putExtra("email", SessionManager.getEmail());
                        startActivity(feedbackIntent);
                    }});
                builder.setNegativeButton(R.string.cancel, null);
                builder.create().show();
                break;
            }
            case Constants.NAV_SETTINGS: {
                Intent settingsIntent = new Intent(this, Settings.class);
                startActivity(settingsIntent);
                break;
            }
            case Constants.NAV_LOGOUT: {
                new CustomAlertBuilder(this).setTitle(R.string.confirm)
                        .setMessage("Are you sure you want to log out?\n\nPlease make sure you have backed up your keys beforehand.")
                        .setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Session and keys are cleared before the task is closed.
                                SettingsFragment.clearSessionAndKeys();
                                finishAffinity();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .setCancelable(true)
                        .show();
                break;
            }
            case Constants.NAV_NEW_DEVICE: {
                // In organization mode the user is asked to switch to personal mode first; in
                // personal mode a password check comes before adding the device.
                if(!MiscUtils.isEmpty(SessionManager.getActiveOrganizationID())) {
                    AlertDialog.Builder deviceAlert = new CustomAlertBuilder(this);
                    deviceAlert.setTitle(Constants.DEV_MGMT);
                    deviceAlert.setMessage(Constants.DEV_MGMT_ORG);
                    deviceAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logInToPersonal(null, null);
                        }
                    });
                    deviceAlert.setNegativeButton("No", null);
                    deviceAlert.create().show();
                } else {
                    new PasswordCheck(this, Constants.DEV_MGMT, Constants.DEV_MGMT_MSG, new SudoCallback() {
                        @Override
                        public void success(String password) {
                            DeviceManager deviceManager = new DeviceManager();
                            deviceManager.addNewDevice(RecentConversations.this, password, new GenericCallback() {
                                @Override
                                public void triggerCallback() {

                                }

                                @Override
                                public void error(String reason) {

                                }
                            });
                        }

                        @Override
                        public void cancelled() {

                        }
                    });
                }
                break;
            }
            case Constants.NAV_PERSONAL_BILLING: {
                // A non-empty active organization ID means billing belongs to the organization, so
                // an explanation is shown instead of the personal billing screen.
                if(SessionManager.getActiveOrganizationID().length() > 0) {
                    generateOrgBillingMessage();
                } else {
                    Intent personalBillingIntent = new Intent(this, PersonalBilling.class);
                    startActivity(personalBillingIntent);
                }
                break;
            }
        }
    }

    /**
     * Shows different upgrade messages to administrators and other members, decided by the members
     * request; a request error is only logged and no dialog appears.
     */
    private void generateOrgBillingMessage() {
        final AlertDialog.Builder orgAlertBuilder = new CustomAlertBuilder(this);
        orgAlertBuilder.setTitle("Upgrade Business Account");
        orgAlertBuilder.setPositiveButton("OK", null);
        new GetOrgMembers(SessionManager.getActiveOrganizationID()) {
            @Override
            public void success(GetOrgMembers.GetOrgMembersResponse response) {
                if (!response.checkIsOrgAdmin(SessionManager.getActiveOrganizationUserID())) {
                    orgAlertBuilder.setMessage("Upgrading your business account can only be done by contacting your organization administrator.");
                    AlertDialog orgAlert = orgAlertBuilder.create();
                    orgAlert.show();
                } else {
                    orgAlertBuilder.setMessage("As an administrator of this organization, you can upgrade your organization's account at any time from the Conclave Admin Center. You can reach this through the Organization tab on an authenticated web browser, or directly at\n portal.example/admin");
                    AlertDialog orgAlert = orgAlertBuilder.create();
                    orgAlert.show();
                }
            }
            @Override
            public void error(String userDisplayableErrorMsg) {
                Log.e("ERROR", userDisplayableErrorMsg);
            }
        };
    }

    /**
     * Updates the navigation badge from the notifications request, and meanwhile marks the current
     * mode's profile active and reloads the avatar; that header work runs right away, not after
     * the request.
     */
    private void getNotifications() {
        new GetNotifications() {
            @Override
            public void success(GetNotifications.GetNotificationsReturn notifications) {
                if(notifications.getOtherOrgsCount() > 0) {
                    updateNavIcon(notifications.getOtherOrgsCount());
                } else {
                    defaultNavIcon();
                }
            }
            @Override
            public void error(String userDisplayableErrorMsg) {
            }
        };
        if(!MiscUtils.isEmpty(SessionManager.getActiveOrganizationID())) {
            accountHeader.setActiveProfile(generateOrgHashCode(SessionManager.getActiveOrganizationID()));
        } else {
            accountHeader.setActiveProfile(Constants.ACCOUNT_BASE_ACCOUNT);
        }
        loadUserAvatar(false);
    }

    /**
     * Wires the floating menu: the group button closes the menu before opening the contact picker
     * with key_group_convo set, while the channel button opens channel creation directly.
     */
    private void setupFloatingMenuButton() {
        floatingActionMenu = (FloatingActionMenu) findViewById(R.id.menu);
        floatingActionMenu.setClosedOnTouchOutside(true);
        floatingActionMenu.setMenuButtonColorNormalResId(getAccentColor());
        newGroupConversation = (FloatingActionButton) findViewById(R.id.group_convo);
        newGroupConversation.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_message_text_outline).colorRes(getAccentColor()));
        newChannel = (FloatingActionButton) findViewById(R.id.channel);
        newChannel.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_hexagon_multiple).colorRes(getAccentColor()));
        newGroupConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingActionMenu.close(true);
                Intent contactsIntent = new Intent(RecentConversations.this, GroupChatList.class);
                contactsIntent.putExtra("key_group_convo", true);
                startActivity(contactsIntent);
            }
        });
        newChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent channelIntent = new Intent(RecentConversations.this, ChannelCreation.class);
                startActivity(channelIntent);
            }
        });
    }

    /**
     * Binds one conversation row and owns its tap and long-press behavior. Every handler reads
     * activeConversation at click time, so it acts on whatever conversation setItem last bound to
     * this recycled holder.
     */
    private class ConversationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView participants;
        private ImageView picView;
        private ImageView attachmentIcon;
        private LinearLayout previewLayout;
        private TextView message;
        private TextView timestamp;
        private ImageView muteIcon;
        private ActiveConversation activeConversation;

        /**
         * These ids serve both as bottom sheet item ids and as switch case labels; a final int
         * field with a constant initializer is a constant expression, which is what allows it in a
         * case label.
         */
        private final int menuMarkImportant = 0;
        private final int menuMuteConv = 1;
        private final int menuNameConv = 2;
        private final int menuDeleteConv = 3;
        private final int menuMarkSecret = 4;
        private final int menuMarkTopSecret = 5;

        private View.OnLongClickListener longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Channels get the shorter channel menu, which offers only muting.
                if(!activeConversation.getIsChannel()) {
                    conversationOptionsMenu();
                } else {
                    channelOptionsMenu();
                }
                return true;
            }
        };

        public ConversationViewHolder(View itemView) {
            super(itemView);
            participants = (TextView)itemView.findViewById(R.id.participants);
            picView = (ImageView)itemView.findViewById(R.id.usericon);
            attachmentIcon = (ImageView) itemView.findViewById(R.id.attachment);
            previewLayout = (LinearLayout) itemView.findViewById(R.id.preview_layout);
            message = (TextView)itemView.findViewById(R.id.lastchat);
            timestamp = (TextView)itemView.findViewById(R.id.recent_time);
            muteIcon = (ImageView) itemView.findViewById(R.id.mute);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(longClick);
        }

        /**
         * Builds the long-press menu with labels and colors reflecting the current flags. Each
         * server update changes local state and refreshes the list only in its success callback,
         * so a failed request leaves the row as it was.
         */
        private void conversationOptionsMenu() {
            BottomSheet.Builder builder = new BottomSheet.Builder(RecentConversations.this);
            builder.title("Conversation Options");
            if(!activeConversation.isImportant()) {
                builder.sheet(menuMarkImportant, new IconicsDrawable(RecentConversations.this, CommunityMaterial.Icon.cmd_alert_octagram).colorRes(R.color.conclave_primary_old).paddingDp(0), "Mark as Important");
            } else {
                builder.sheet(menuMarkImportant, new IconicsDrawable(RecentConversations.this, CommunityMaterial.Icon.cmd_alert_octagram).colorRes(R.color.generic_text_system_plain).paddingDp(0), "Unmark as Important");
            }
            if(!activeConversation.isMuted()) {
                builder.sheet(menuMuteConv, new IconicsDrawable(RecentConversations.this, CommunityMaterial.Icon.cmd_volume_off).colorRes(R.color.black).paddingDp(0), "Mute Conversation");
            } else {
                builder.sheet(menuMuteConv, new IconicsDrawable(RecentConversations.this, CommunityMaterial.Icon.cmd_volume_high).colorRes(R.color.conclave_accent).paddingDp(0), "Unmute Conversation");
            }
            if(activeConversation.isSecret()) {
                builder.sheet(menuMarkSecret, new IconicsDrawable(RecentConversations.this, CommunityMaterial.Icon.cmd_incognito).colorRes(R.color.generic_text_system_plain).paddingDp(0), "Unmark as Secret");
            } else {
                builder.sheet(menuMarkSecret, new IconicsDrawable(RecentConversations.this, CommunityMaterial.Icon.cmd_incognito).colorRes(R.color.conclave_purple).paddingDp(0), "Mark as Secret");
            }
            if(activeConversation.isTopSecret()) {
                builder.sheet(menuMarkTopSecret, new IconicsDrawable(RecentConversations.this, CommunityMaterial.Icon.cmd_lock_open_outline).colorRes(R.color.generic_text_system_plain).paddingDp(0), "Unmark as Top Secret");
            } else {
                builder.sheet(menuMarkTopSecret, new IconicsDrawable(RecentConversations.this, CommunityMaterial.Icon.cmd_lock_outline).colorRes(R.color.conclave_purple).paddingDp(0), "Mark as Top Secret");
            }
            builder.sheet(menuNameConv, new IconicsDrawable(RecentConversations.this, GoogleMaterial.Icon.gmd_edit).colorRes(R.color.generic_text_system_plain).paddingDp(0), "Rename Conversation");
            builder.sheet(menuDeleteConv, new IconicsDrawable(RecentConversations.this, CommunityMaterial.Icon.cmd_delete).colorRes(R.color.conclave_primary).paddingDp(0), "Delete Conversation");

            builder.listener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case menuMarkImportant: {
                            if (activeConversation.isImportant()) {
                               new ConversationUpdate(activeConversation.getConversationID()) {
                                   @Override
                                   public void success() {
                                       activeConversation.setImportant(false);
                                       adapter.notifyDataSetChanged();
                                       MiscUtils.genericShortToast("Conversation unmarked as important");
                                   }
                                   @Override
                                   public void error(String errorMsg) {
                                       MiscUtils.genericLongToast("Unable to unmark conversation as important. Please check your network connection and try again later.");
                                   }
                               }.updateImportant(false);
                            } else {
                                new ConversationUpdate(activeConversation.getConversationID()) {
                                    @Override
                                    public void success() {
                                        activeConversation.setImportant(true);
                                        adapter.notifyDataSetChanged();
                                        MiscUtils.genericShortToast("Conversation marked as important");
                                    }
                                    @Override
                                    public void error(String errorMsg) {
                                        MiscUtils.genericLongToast("Unable to mark conversation as important. Please check your network connection and try again later.");
                                    }
                                }.updateImportant(true);
                            }
                            break;
                        }
                        case menuMuteConv: {
                            // The request sends the opposite of the current mute flag; success
                            // reads the old flag for the message before flipping it. Example: an
                            // unmuted row sends true, reports muted, then sets muted to true.
                            new ConversationUpdate(activeConversation.getConversationID()) {
                                @Override
                                public void success() {
                                    String status;
                                    if(!activeConversation.isMuted()) {
                                        status = "muted";
                                    } else {
                                        status = "unmuted";
                                    }
                                    activeConversation.setIsMuted(!activeConversation.isMuted());
                                    MiscUtils.genericShortToast("Conversation " + status);
                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void error(String error) {
                                    MiscUtils.genericLongToast("Unable to change conversation mute status. Please check your network connection and try again later.");
                                }
                            }.updateNotifications(!activeConversation.isMuted());
                            break;

                        }
                        case menuNameConv: {
                            AlertDialog.Builder builder = new AlertDialog.Builder(RecentConversations.this);
                            builder.setTitle("Name Conversation");
                            builder.setMessage("Enter a new name for this conversation. This name will only be visible to you.");
                            View convNameDialog = getLayoutInflater().inflate(R.layout.dialog_single_entry, null);
                            final EditText nameInput = (EditText) convNameDialog.findViewById(R.id.single_entry);
                            nameInput.setHint("Conversation Name");
                            builder.setView(convNameDialog);
                            // An existing custom name is prefilled; Rename stores the typed text
                            // locally only after the server accepts it, and Use Original Name
                            // sends an empty name.
                            if(!MiscUtils.isEmpty(activeConversation.getCustomName())) {
                                nameInput.setText(activeConversation.getCustomName());
                            }
                            builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new ConversationUpdate(activeConversation.getConversationID()) {
                                        @Override
                                        public void success() {
                                            activeConversation.setCustomName(nameInput.getText().toString());
                                            MiscUtils.genericShortToast("Updated conversation name");
                                            adapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void error(String userDisplayableErrorMsg) {
                                            MiscUtils.genericLongToast("Unable to rename conversation. " + userDisplayableErrorMsg);
                                        }
                                    }.updateName(nameInput.getText().toString());
                                }
                            });
                            builder.setNeutralButton("Use Original Name", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new ConversationUpdate(activeConversation.getConversationID()) {
                                        @Override
                                        public void success() {
                                            activeConversation.setCustomName("");
                                            adapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void error(String userDisplayableErrorMsg) {
                                            MiscUtils.genericLongToast("Unable to restore conversation name");
                                        }
                                    }.updateName("");
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            builder.show();
                            break;
                        }
                        case menuDeleteConv: {
                            LayoutInflater deleteInflater = getLayoutInflater();
                            CustomAlertBuilder deleteBuilder = new CustomAlertBuilder(RecentConversations.this);
                            View deleteDialog = deleteInflater.inflate(R.layout.dialog_warning_dnsa, null);
                            deleteBuilder.setView(deleteDialog);
                            deleteBuilder.setTitle("Confirm Delete");
                            deleteBuilder.setMessage("Are you sure you want to delete this conversation?\n\nYou can also optionally unsend every message you've sent in this conversation.");
                            deleteBuilder.setCancelable(false);
                            final CheckBox unsendOption = (CheckBox) deleteDialog.findViewById(R.id.do_not_show);
                            unsendOption.setText("Unsend all messages");
                            // The unsend choice is hidden in organization mode. When checked,
                            // unsending runs first and deletion follows only if it succeeds.
                            if(!MiscUtils.isEmpty(SessionManager.getActiveOrganizationID())) {
                                unsendOption.setVisibility(View.GONE);
                            }

                            deleteBuilder.setNegativeButton("Never mind", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            deleteBuilder.setPositiveButton(R.string._continue, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(unsendOption.isChecked()) {
                                        final ProgressDialogHandler progress = new ProgressDialogHandler(RecentConversations.this, "Unsending messages...");
                                        progress.showDialog();
                                        new ConversationUpdate(activeConversation.getConversationID()) {
                                            @Override
                                            public void success() {
                                                progress.dismissDialog();
                                                removeConversation();
                                            }

                                            @Override
                                            public void error(String error) {
                                                progress.dismissDialog();
                                                MiscUtils.genericLongToast(error);
                                            }
                                        }.unsendAllMessages();
                                    } else {
                                        removeConversation();
                                    }
                                }
                            });
                            deleteBuilder.create().show();
                            break;
                        }
                        case menuMarkSecret: {
                            if(activeConversation.isSecret()) {
                                // Unmarking as secret in the unclassified viewing state asks for
                                // the password; in other states, and when marking, no password is
                                // asked.
                                if (SessionManager.getViewingState() == "unclassified") {
                                    new PasswordCheck(RecentConversations.this, "Confirm Password", "You've marked this conversation as secret. To unmark it, please confirm your password.", new SudoCallback() {
                                        @Override
                                        public void success(String password) {
                                            markAsSecret(false);
                                        }

                                        @Override
                                        public void cancelled() {

                                        }
                                    });
                                } else {
                                    markAsSecret(false);
                                }
                            } else {
                                markAsSecret(true);
                            }
                            break;
                        }
                        case menuMarkTopSecret: {
                            // Unmarking top secret goes straight to the server; marking goes
                            // through the confirmation dialog in startTopSecretDialog.
                            if (activeConversation.isTopSecret()) {
                                new ConversationUpdate(activeConversation.getConversationID()) {
                                    @Override
                                    public void success() {
                                        activeConversation.setIsTopSecret(false);
                                        adapter.notifyDataSetChanged();
                                        MiscUtils.genericShortToast("Conversation unmarked as top secret");
                                    }
                                    @Override
                                    public void error(String errorMsg) {
                                        MiscUtils.genericLongToast("Unable to unmark conversation as top secret. Please check your network connection and try again later.");
                                    }
                                }.updateTopSecret(false);
                            } else {
                                startTopSecretDialog();
                            }
                            break;
                        }
                    }
                }
            });
            builder.show();
        }

        /**
         * Channel long-press menu; muting goes through ChannelUpdate.setMuted with the opposite of
         * the current flag and flips the local flag on success.
         */
        private void channelOptionsMenu() {
            BottomSheet.Builder builder = new BottomSheet.Builder(RecentConversations.this);
            builder.title("Channel Options");
            if(!activeConversation.isMuted()) {
                builder.sheet(menuMuteConv, new IconicsDrawable(RecentConversations.this, CommunityMaterial.Icon.cmd_volume_off).colorRes(R.color.black).paddingDp(0), "Mute Channel");
            } else {
                builder.sheet(menuMuteConv, new IconicsDrawable(RecentConversations.this, CommunityMaterial.Icon.cmd_volume_high).colorRes(R.color.conclave_accent).paddingDp(0), "Unmute Conversation");
            }

            builder.listener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case menuMuteConv: {
                            new ChannelUpdate(activeConversation.getConversationID()) {
                                @Override
                                public void success() {
                                    String status;
                                    if(!activeConversation.isMuted()) {
                                        status = "muted";
                                    } else {
                                        status = "unmuted";
                                    }
                                    activeConversation.setIsMuted(!activeConversation.isMuted());
                                    MiscUtils.genericShortToast("Channel " + status);
                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void error(String error) {
                                    MiscUtils.genericLongToast("Unable to change channel mute status. Please check your network connection and try again later.");
                                }
                            }.setMuted(!activeConversation.isMuted());
                            break;
                        }
                    }
                }
            });
            builder.show();
        }

        /**
         * Sets or clears the secret flag on the server; the two word fields pick marked or
         * unmarked for the messages, and the local flag changes only on success.
         */
        private void markAsSecret(final boolean secret) {
            new ConversationUpdate(activeConversation.getConversationID()) {
                String markedUnmarked = secret ? "marked" : "unmarked";
                String markUnmark = secret ? "mark" : "unmark";

                @Override
                public void success() {
                    activeConversation.setIsSecret(secret);
                    adapter.notifyDataSetChanged();
                    MiscUtils.genericShortToast("Conversation " + markedUnmarked + " as secret");
                }

                @Override
                public void error(String errorMsg) {
                    MiscUtils.genericLongToast("Unable to " + markUnmark + " conversation as secret. Please check your network connection and try again later.");
                }
            }.updateSecret(secret);
        }

        /**
         * Confirms and marks the conversation top secret. Outside the topSecret viewing state the
         * row is then removed from both the list and the map, matched by ID ignoring case.
         */
        private void startTopSecretDialog() {
            String message = "Marking this conversation as top secret will hide it when not in Top Secret mode.";
            AlertDialog.Builder builder = new AlertDialog.Builder(RecentConversations.this, R.style.AlertDialogCustom)
                    .setMessage(message)
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            new ConversationUpdate(activeConversation.getConversationID()) {
                                @Override
                                public void success() {
                                    activeConversation.setIsTopSecret(true);
                                    adapter.notifyDataSetChanged();
                                    MiscUtils.genericShortToast("Conversation marked as top secret");
                                    if(SessionManager.getViewingState() != "topSecret") {
                                        int index = -1;
                                        for(int i = 0; i < adapter.conversationList.size(); i++) {
                                            if(adapter.conversationList.get(i).getConversationID().equalsIgnoreCase(activeConversation.getConversationID())) {
                                                index = i;
                                                break;
                                            }
                                        }
                                        if(index >= 0) {
                                            ActiveConversation removed = adapter.conversationList.remove(index);
                                            adapter.conversationMap.remove(removed.getConversationID());
                                            // When the last row goes, getItemCount changes from
                                            // one real row to one placeholder row, so the whole
                                            // set is refreshed instead of reporting a single
                                            // removal.
                                            if(adapter.conversationMap.isEmpty()) {
                                                adapter.notifyDataSetChanged();
                                            } else {
                                                adapter.notifyItemRemoved(index);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void error(String errorMsg) {
                                    MiscUtils.genericLongToast("Unable to mark conversation as top secret. Please check your network connection and try again later.");
                                }
                            }.updateTopSecret(true);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            builder.show();
        }

        /**
         * Deletes the conversation on the server, then removes its row locally by case-insensitive
         * ID. Both conversationList and conversationMap are updated, since positions come from the
         * list and the row count from the map.
         */
        private void removeConversation() {
            final ProgressDialogHandler progress = new ProgressDialogHandler(RecentConversations.this, "Deleting conversation...");
            progress.showDialog();
            new DeleteConversation(activeConversation.getConversationID()) {
                @Override
                public void success() {
                    progress.dismissDialog();
                    int index = -1;
                    for(int i = 0; i < adapter.conversationList.size(); i++) {
                        if(adapter.conversationList.get(i).getConversationID().equalsIgnoreCase(activeConversation.getConversationID())) {
                            index = i;
                            break;
                        }
                    }
                    if(index >= 0) {
                        ActiveConversation removed = adapter.conversationList.remove(index);
                        adapter.conversationMap.remove(removed.getConversationID());
                        if(adapter.conversationMap.isEmpty()) {
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.notifyItemRemoved(index);
                        }
                    }
                }
                @Override
                public void error(String error) {
                    progress.dismissDialog();
                    MiscUtils.genericLongToast(error);
                }
            };
        }

        /**
         * SMS rows open the SMS screen with the conversation ID as address; the display name comes
         * from a contacts phone lookup and stays empty when the query fails or finds no row.
         * Secret conversations in the unclassified state need the password before opening.
         */
        @Override
        public void onClick(View v) {
            if(activeConversation.getIsSms()) {
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(activeConversation.getConversationID()));
                Cursor c = getContentResolver().query(lookupUri, new String[]{ContactsContract.Data.DISPLAY_NAME}, null, null, null);
                String displayName = "";
                try{
                    c.moveToFirst();
                    displayName = c.getString(0);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                Intent smsIntent = new Intent(RecentConversations.this, SMSConversation.class);
                smsIntent.putExtra("title", displayName);
                smsIntent.putExtra("sms_conversation_id", activeConversation.getThreadID());
                smsIntent.putExtra("address", activeConversation.getConversationID());
                startActivity(smsIntent);
            } else if (activeConversation.isSecret() && SessionManager.getViewingState() == "unclassified") {
                new PasswordCheck(RecentConversations.this, "Confirm Password", "You've marked this conversation as secret. Please confirm your password to continue.", new SudoCallback() {
                    public void success(String password) {
                        openConversation();
                    }

                    public void cancelled() {
                    }
                });
            } else {
                openConversation();
            }
        }

        /**
         * Picks the title for the conversation screen: Group Chat by default; with at most two
         * participants, the first other participant's full name, comparing usernames ignoring
         * case; a custom name overrides both. Channels use the custom name and also pass their
         * size and channel flag.
         */
        private void openConversation() {
            Intent conversationIntent = new Intent(RecentConversations.this, Conversation.class);
            String conversationTitle = "Group Chat";
            HashMap<String, ConclaveUser> participants = activeConversation.getParticipants();
            if(participants.size() <= 2) {
                Iterator<Map.Entry<String, ConclaveUser>> itr = participants.entrySet().iterator();
                while(itr.hasNext()) {
                    Map.Entry<String, ConclaveUser> pair = itr.next();
                    ConclaveUser user = pair.getValue();
                    if(!user.getUsername().toLowerCase().equals(SessionManager.getUsername().toLowerCase())) {
                        conversationTitle = user.getFirstName() + " " + user.getLastName();
                        break;
                    }
                }
            }
            if(!MiscUtils.isEmpty(activeConversation.getCustomName())) {
                conversationTitle = activeConversation.getCustomName();
            }
            if(activeConversation.getIsChannel()) {
                conversationTitle = activeConversation.getCustomName();
                conversationIntent.putExtra("channelSize", activeConversation.getParticipants().size());
                conversationIntent.putExtra("isChannel", activeConversation.getIsChannel());
            }
            conversationIntent.putExtra("conversationTitle", conversationTitle);
            conversationIntent.putExtra("conversation_id", activeConversation.getConversationID());
            startActivity(conversationIntent);
        }

        /**
         * Binds a conversation to the row. The icon is chosen in order: important mark, SMS icon,
         * incognito icon for secret rows in the unclassified state, then for non-channels a
         * participant count badge or an avatar or initial, and last a channel or RSS icon.
         */
        public void setItem(final ActiveConversation activeConversation) {
            this.activeConversation = activeConversation;
            String senderName = "";
            if(!activeConversation.getIsChannel()) {
                senderName = ViewUtilities.capitalizeString(activeConversation.getFromUser().getFirstName());
                // The sender shows as You when the last message came from the session's user;
                // channels show no sender.
                if(activeConversation.getFromUser().getUserID().equals(SessionManager.getUserIDBasedOnSession())) {
                    senderName = "You";
                }
            }

            boolean groupConvo = false;
            // Year, zero-based month and day are joined without padding, so the generated colors
            // below change daily; two different days can join to the same text, e.g. month 1 with
            // day 11 and month 11 with day 1.
            String date = String.valueOf(Calendar.getInstance().get(Calendar.YEAR)) + String.valueOf(Calendar.getInstance().get(Calendar.MONTH)) + String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            if(activeConversation.isImportant()) {
                picView.setImageDrawable(new IconicsDrawable(RecentConversations.this, CommunityMaterial.Icon.cmd_alert_octagram).colorRes(R.color.conclave_primary_old));
            } else if (activeConversation.getIsSms()) {
                picView.setImageDrawable(new IconicsDrawable(RecentConversations.this, CommunityMaterial.Icon.cmd_comment_text_outline).colorRes(getTextColor()));
            } else if (activeConversation.isSecret() && SessionManager.getViewingState() == "unclassified") {
                picView.setImageDrawable(new IconicsDrawable(RecentConversations.this, CommunityMaterial.Icon.cmd_incognito).colorRes(getTextColor()));
            } else if (!activeConversation.getIsChannel()) {
                // More than two participants makes a group row: the badge counts the other
                // participants, e.g. 4 participants show 3, colored from the joined first names
                // plus the date in the original and inverted themes.
                if (activeConversation.getParticipants().size() > 2) {
                    groupConvo = true;
                    List<String> nameList = activeConversation.getParticipantsFirstNameList();
                    String colorName = "";
                    for (String name : nameList) {
                        colorName = colorName + name;
                    }
                    int color;
                    if (originalTheme || invertedTheme) {
                        color = ColorGenerator.MATERIAL.getColor(colorName + date);
                    } else {
                        if (darkTheme || darkestTheme) {
                            color = getResources().getColor(R.color.black);
                        } else {
                            color = getResources().getColor(R.color.conclave_accent);
                        }
                    }
                    TextDrawable drawable = TextDrawable.builder().buildRound(String.valueOf(activeConversation.getParticipants().size() - 1), color);
                    picView.setImageDrawable(drawable);
                } else {
                    // When the current user sent the last message, the row shows the first other
                    // participant instead: cached avatar, downloaded avatar, or the first letter
                    // of their first name.
                    if (activeConversation.getFromUser().getUsername().toLowerCase().equals(SessionManager.getUsername().toLowerCase())) {
                        Iterator<Map.Entry<String, ConclaveUser>> itr = activeConversation.getParticipants().entrySet().iterator();
                        while (itr.hasNext()) {
                            ConclaveUser user = itr.next().getValue();
                            if (!user.getUsername().toLowerCase().equals(SessionManager.getUsername().toLowerCase())) {
                                if (!MiscUtils.isEmpty(user.getAvatarUrl())) {
                                    if (Cache.getAvatar(RecentConversations.this, user.getAvatarUrl()) != null) {
                                        picView.setImageDrawable(Cache.getAvatar(RecentConversations.this, user.getAvatarUrl()));
                                    } else {
                                        AsyncTask.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    URL url = new URL(user.getAvatarUrl());
                                                    Bitmap bmpImage = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                                                    bmpImage = MiscUtils.getCircleBitmap(bmpImage);
                                                    final Drawable image = new BitmapDrawable(getResources(), MiscUtils.getCircleBitmap(BitmapFactory.decodeStream(url.openConnection().getInputStream())));
                                                    Cache.addAvatar(RecentConversations.this, user.getAvatarUrl(), bmpImage);
                                                    RecentConversations.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            picView.setImageDrawable(image);
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    int color;
                                    if (originalTheme || invertedTheme) {
                                        color = ColorGenerator.MATERIAL.getColor(user.getUserID() + date);
                                    } else {
                                        if (darkTheme || darkestTheme) {
                                            color = getResources().getColor(R.color.black);
                                        } else {
                                            color = getResources().getColor(R.color.conclave_accent);
                                        }
                                    }
                                    TextDrawable drawable = TextDrawable.builder().buildRound(String.valueOf(user.getFirstName().charAt(0)), color);
                                    picView.setImageDrawable(drawable);
                                }
                                break;
                            }
                        }
                    } else {
                        // Otherwise the sender is shown; the color is worked out first because the
                        // initial fallback below uses it.
                        int color;
                        if (originalTheme || invertedTheme) {
                            color = ColorGenerator.MATERIAL.getColor(activeConversation.getFromUser().getUserID() + date);
                        } else {
                            if (darkTheme || darkestTheme) {
                                color = getResources().getColor(R.color.black);
                            } else {
                                color = getResources().getColor(R.color.conclave_accent);
                            }
                        }
                        if(!MiscUtils.isEmpty(activeConversation.getFromUser().getAvatarUrl())) {
                            if(Cache.getAvatar(RecentConversations.this, activeConversation.getFromUser().getAvatarUrl()) != null) {
                                picView.setImageDrawable(Cache.getAvatar(RecentConversations.this, activeConversation.getFromUser().getAvatarUrl()));
                            } else {
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        String avatarUrl = activeConversation.getFromUser().getAvatarUrl();
                                        try{
                                            URL url = new URL(avatarUrl);
                                            Bitmap bmpImage = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                                            bmpImage = MiscUtils.getCircleBitmap(bmpImage);
                                            final Drawable image = new BitmapDrawable(getResources(), bmpImage);
                                            Cache.addAvatar(RecentConversations.this, avatarUrl, bmpImage);
                                            RecentConversations.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    picView.setImageDrawable(image);
                                                }
                                            });
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            URL url = new URL(activeConversation.getFromUser().getAvatarUrl());
                                            Bitmap bmpImage = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                                            bmpImage = MiscUtils.getCircleBitmap(bmpImage);
                                            final Drawable image = new BitmapDrawable(getResources(), MiscUtils.getCircleBitmap(BitmapFactory.decodeStream(url.openConnection().getInputStream())));
                                            Cache.addAvatar(RecentConversations.this, activeConversation.getFromUser().getAvatarUrl(), bmpImage);
                                            RecentConversations.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    picView.setImageDrawable(image);
                                                }
                                            });
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } else {
                            TextDrawable drawable = TextDrawable.builder().buildRound(String.valueOf(senderName.charAt(0)), color);
                            picView.setImageDrawable(drawable);
                        }
                    }
                }
            } else if (!activeConversation.isRss() && (MiscUtils.isEmpty(activeConversation.getCustomName()) || !activeConversation.getCustomName().equals("New York Times"))){
                // Channels get the multi-hexagon icon unless they are RSS or carry the custom name
                // checked above, which get the RSS icon.
                picView.setImageDrawable(new IconicsDrawable(RecentConversations.this, CommunityMaterial.Icon.cmd_hexagon_multiple).colorRes(getChannelColor()));
            } else {
                picView.setImageDrawable(new IconicsDrawable(RecentConversations.this, CommunityMaterial.Icon.cmd_rss).colorRes(getChannelColor()));
            }

            if(activeConversation.isMuted()) {
                muteIcon.setVisibility(View.VISIBLE);
                muteIcon.setImageDrawable(new IconicsDrawable(RecentConversations.this, GoogleMaterial.Icon.gmd_volume_off).colorRes(R.color.icon_tint));
            } else {
                muteIcon.setVisibility(View.GONE);
            }
            // Unread rows get bold text and a highlighted timestamp; the else branch resets these,
            // which recycled holders need.
            if(activeConversation.containsUnread() && activeConversation.getNumberUnread() > 0) {
                message.setTypeface(Typeface.DEFAULT_BOLD);
                participants.setTypeface(Typeface.DEFAULT_BOLD);
                timestamp.setTypeface(Typeface.DEFAULT_BOLD);
                timestamp.setTextColor(ContextCompat.getColor(RecentConversations.this, R.color.generic_text_system_highlight));
            } else {
                message.setTypeface(Typeface.DEFAULT);
                participants.setTypeface(Typeface.DEFAULT);
                timestamp.setTypeface(Typeface.DEFAULT);
                timestamp.setTextColor(getResources().getColor(getTextColor()));
            }
            // Without attachments the preview is an event invitation, an RSS item title when the
            // message starts with <item, or the message itself, prefixed with the sender in group
            // rows. With attachments an empty message shows Attachment in italics.
            if(activeConversation.getAttachments().isEmpty() && activeConversation.getFolderAttachments().isEmpty() && activeConversation.getSentAttachments().isEmpty()) {
                attachmentIcon.setVisibility(View.GONE);
                previewLayout.setVisibility(View.GONE);
                if (!(activeConversation.getEventAttachments().isEmpty())) {
                    message.setText(Html.fromHtml("<i>New Event Invitation</i>"));
                } else if (activeConversation.getDecryptedMessage().startsWith("<item")) {
                    message.setText(Html.fromHtml("<i>" + MiscUtils.getRssItemTitle(activeConversation.getDecryptedMessage() + "</i>")));
                } else if (groupConvo) {
                    message.setText(senderName + ": " + activeConversation.getDecryptedMessage());
                } else {
                    message.setText(activeConversation.getDecryptedMessage());
                }
            } else {
                attachmentIcon.setVisibility(View.VISIBLE);
                attachmentIcon.setImageDrawable(new IconicsDrawable(RecentConversations.this, GoogleMaterial.Icon.gmd_attach_file).colorRes(R.color.icon_tint));
                if(MiscUtils.isEmpty(activeConversation.getDecryptedMessage())) {
                    if (groupConvo) {
                        message.setText(Html.fromHtml(senderName + ":  <i>Attachment</i>"));
                    } else {
                        message.setText(Html.fromHtml("<i>Attachment</i>"));
                    }
                } else if (groupConvo) {
                    message.setText(senderName + ": " + activeConversation.getDecryptedMessage());
                } else {
                    message.setText(activeConversation.getDecryptedMessage());
                }
            }
            // The SMS prefix goes only on names built from participants; a custom name is shown as
            // is.
            String smsQualifier = "";
            if(activeConversation.getIsSms()) {
                smsQualifier = "SMS: ";
            }
            // Without a custom name, more than two participants show first names and exactly two
            // show full names; with fewer, the custom name branch runs and may show empty text.
            if(MiscUtils.isEmpty(activeConversation.getCustomName()) && activeConversation.getParticipants().size() > 2) {
                participants.setText(smsQualifier + TextUtils.join(", ", activeConversation.getParticipantsFirstNameList()));
            } else if(MiscUtils.isEmpty(activeConversation.getCustomName()) && activeConversation.getParticipants().size() == 2) {
                participants.setText(smsQualifier + TextUtils.join(", ", activeConversation.getParticipantsFullNameList()));
            } else {
                participants.setText(activeConversation.getCustomName());
            }

            timestamp.setText(TimestampManager.getRelativeTimeString(RecentConversations.this, activeConversation.getMessageTimestamp()));
            // A positive unread count is put in front in parentheses, e.g. 3 unread gives (3)
            // followed by the relative time.
            if(activeConversation.getNumberUnread() > 0) {
                String convTimestamp = timestamp.getText().toString();
                String modifiedTimestamp = "(" + activeConversation.getNumberUnread() + ") " + convTimestamp;
                timestamp.setText(modifiedTimestamp);
            }
        }
    }

    /**
     * Holds rows in two structures: conversationMap keyed by conversation ID for duplicate checks
     * and the row count, and conversationList for order. With no conversations it shows one
     * placeholder row whose text depends on httpError and success.
     */
    private class ConversationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        /**
         * View type of the placeholder row; real rows use their position as view type.
         */
        private final int EMPTY_VIEW = 1000;
        private HashMap<String, ActiveConversation> conversationMap = new HashMap<>();
        private List<ActiveConversation> conversationList = new ArrayList<>();
        private List<String> numbersList = new ArrayList<>();
        /**
         * Last HTTP error code; above 299 the placeholder shows an error, with a login button for
         * 401.
         */
        private int httpError = 0;
        /**
         * False until a list arrives, so the placeholder shows Loading; afterward an empty list
         * shows the empty-state text.
         */
        private boolean success = false;

        /**
         * Replaces the contents with a new response. A null collection empties both structures,
         * the optional flag appends the device SMS threads from ConclaveSmsManager, and the list
         * is then sorted newest first.
         */
        public void setConversationList(Collection<ActiveConversation> activeConversationCollection, Boolean... sms) {
            success = true;
            if(activeConversationCollection == null) {
                conversationMap = new HashMap<>();
                conversationList = new ArrayList<>();
            } else {
                conversationMap.clear();
                conversationList = new ArrayList<ActiveConversation>(activeConversationCollection);
                for (ActiveConversation conv:activeConversationCollection) {
                    conversationMap.put(conv.getConversationID(), conv);
                }
            }
            if(sms.length > 0 && sms[0]) { // SMS mode: the phone's SMS threads join the list
                for (ActiveConversation conv:ConclaveSmsManager.getSmsConvs().values()) {
                    conversationMap.put(conv.getConversationID(), conv);
                    conversationList.add(conv);
                }
            }
            if(!conversationList.isEmpty()) {
                java.util.Collections.sort(conversationList, new Comparator<ActiveConversation>() {
                    @Override
                    public int compare(ActiveConversation lhs, ActiveConversation rhs) {
                        // Comparing rhs to lhs sorts newest first, e.g. timestamps 100 and 200 put
                        // 200 before 100. Below API 19 the difference is cast to int instead of
                        // using Long.compare.
                        return Build.VERSION.SDK_INT >= 19 ? Long.compare(rhs.getMessageTimestamp(), lhs.getMessageTimestamp()) : (int)(rhs.getMessageTimestamp() - lhs.getMessageTimestamp());
                    }
                });
            }
        }

        /**
         * Appends a further page: conversations whose ID is already present are skipped, so an
         * existing row keeps its old data, and the combined list is re-sorted newest first.
         */
        public void updateConversationList(Collection<ActiveConversation> conversations, Boolean... sms) {
            for (ActiveConversation conversation : conversations) {
                if (!conversationMap.keySet().contains(conversation.getConversationID())) {
                    conversationMap.put(conversation.getConversationID(), conversation);
                    conversationList.add(conversation);
                }
            }
            java.util.Collections.sort(conversationList, new Comparator<ActiveConversation>() {
                @Override
                public int compare(ActiveConversation lhs, ActiveConversation rhs) {
                    return Build.VERSION.SDK_INT >= 19 ? Long.compare(rhs.getMessageTimestamp(), lhs.getMessageTimestamp()) : (int)(rhs.getMessageTimestamp() - lhs.getMessageTimestamp());
                }
            });
        }

        public void setHttpError(int error) {
            httpError = error;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemLayoutView;
            RecyclerView.ViewHolder holder;
            if(viewType == EMPTY_VIEW) {
                itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_empty, viewGroup, false);
                holder = new EmptyViewHolder(itemLayoutView);
            } else {
                itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_active_conversations, viewGroup, false);
                holder = new ConversationViewHolder(itemLayoutView);
            }
            return holder;
        }

        /**
         * Real rows are bound through setItem; an exception while binding is printed and the row
         * keeps what it showed before.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int i) {
            if(viewHolder instanceof ConversationViewHolder) {
                try{
                    final ActiveConversation activeConversation = conversationList.get(i);
                    ((ConversationViewHolder)viewHolder).setItem(activeConversation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Error placeholder: Retry clears the error and success, refreshes to show Loading
                // and refetches; for 401 the button opens the login screen instead.
                if(httpError > 299) {
                    String title = "Error loading conversations";
                    String button = "Retry";
                    if(httpError == 401) {
                        title = title + ", not logged in";
                        button = "Go to Login";
                    }
                    ((EmptyViewHolder)viewHolder).emptyList.setText(title);
                    ((EmptyViewHolder)viewHolder).retryButton.setVisibility(View.VISIBLE);
                    ((EmptyViewHolder)viewHolder).retryButton.setText(button);
                    ((EmptyViewHolder)viewHolder).spinner.setVisibility(View.GONE);
                    ((EmptyViewHolder)viewHolder).retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (httpError == 401) {
                                Intent loginIntent = new Intent(RecentConversations.this, Login.class);
                                startActivity(loginIntent);
                            } else {
                                httpError = 0;
                                success = false;
                                notifyDataSetChanged();
                                fetchRecentConversations(true);
                            }
                        }
                    });
                } else {
                    // Without an error, the placeholder shows the empty-state text for broadcasts
                    // or conversations once a list has arrived, and a spinner with Loading before
                    // that.
                    if (success) {
                        if (isBroadcast) {
                            ((EmptyViewHolder) viewHolder).setEmptyIcon(new IconicsDrawable(RecentConversations.this, CommunityMaterial.Icon.cmd_rss).colorRes(R.color.icon_tint).sizeDp(75));
                            ((EmptyViewHolder) viewHolder).emptyList.setText("Broadcast channels that you follow will appear here");
                        } else {
                            ((EmptyViewHolder) viewHolder).setEmptyIcon(new IconicsDrawable(RecentConversations.this, CommunityMaterial.Icon.cmd_account_multiple).colorRes(R.color.icon_tint).sizeDp(75));
                            ((EmptyViewHolder) viewHolder).emptyList.setText("Your recent conversations will appear here");
                        }
                        ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.GONE);
                        ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
                    } else {
                        ((EmptyViewHolder) viewHolder).emptyList.setText("Loading...");
                        ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.GONE);
                        ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // An empty map makes every position the placeholder type.
            return  conversationMap.size() == 0 ? EMPTY_VIEW : position;
        }

        @Override
        public int getItemCount() {
            // Counts from the map, returning 1 for the placeholder when it is empty.
            return conversationMap.size() > 0 ? conversationMap.size() : 1;
        }
    }

    /**
     * After a mode switch, installs a fresh adapter, shows the cached list if one parses, then
     * fetches with organizations. The setting items are then swapped: with manage absent it is
     * added and create removed; with manage present in personal mode, manage is removed and create
     * added.
     */
    private void updateConversationAdapter() {
        adapter = new ConversationsAdapter();
        mRecyclerView.setAdapter(adapter);
        String cachedJSON = Cache.getRecentConvJSON(this);
        if(!MiscUtils.isEmpty(cachedJSON)) {
            try {
                JSONObject object = new JSONObject(cachedJSON);
                ActiveConversations cachedResponse = GetActiveConversations.createResponse(new ActiveConversations(), object);
                if(cachedResponse != null) {
                    addCacheToView(cachedResponse);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        fetchRecentConversations(true);
        if(!accountHeader.getProfiles().contains(manageOrganization)) {
            accountHeader.addProfiles(manageOrganization);
            accountHeader.removeProfile(createOrganization);
        } else if(MiscUtils.isEmpty(SessionManager.getActiveOrganizationID())) {
            accountHeader.removeProfile(manageOrganization);
            accountHeader.addProfiles(createOrganization);
        }
    }

    /**
     * Shows a cached response as if just fetched, keeping it as activeConvResponse so paging
     * continues from its link; tablets load the next page at once.
     */
    private void addCacheToView(ActiveConversations response) {
        activeConvResponse = response;
        swipeContainer.setRefreshing(false);
        adapter.setConversationList(response.getActiveConversations().values(), prefs.getBoolean("sms_mode", false) && MiscUtils.isEmpty(SessionManager.getActiveOrganizationID()));
        adapter.notifyDataSetChanged();
        if(getResources().getBoolean(R.bool.is_tablet)) {
            pageCollections();
        }
        initializePagingListener();
    }

    /**
     * Requests the first page of conversations or broadcasts and does nothing until the views
     * exist. Success replaces the list, optionally reloads organizations and the badge, and
     * enables paging; a 401 goes to attemptAuthentication, any other error shows the error
     * placeholder.
     */
    private void fetchRecentConversations(final boolean loadOrgs) {
        if (swipeContainer != null && adapter != null) {
            new GetActiveConversations(this, isBroadcast) {
                @Override
                public void success(ActiveConversations activeConversationsResponse) {
                    activeConvResponse = activeConversationsResponse;
                    swipeContainer.setRefreshing(false);
                    adapter.setConversationList(activeConversationsResponse.getActiveConversations().values(), prefs.getBoolean("sms_mode", false) && MiscUtils.isEmpty(SessionManager.getActiveOrganizationID()));
                    adapter.notifyDataSetChanged();
                    if (loadOrgs) {
                        loadOrganizations(false, true);
                    }
                    initializePagingListener();
                    // Tablets request the next page immediately instead of waiting for a scroll.
                    if (getResources().getBoolean(R.bool.is_tablet)) {
                        pageCollections();
                    }
                }

                @Override
                public void error(CurlHTTPResponseObject response) {
                    if (response.getHttpResponseCode() == 401) {
                        attemptAuthentication(loadOrgs);
                    } else {
                        swipeContainer.setRefreshing(false);
                        adapter.setHttpError(response.getHttpResponseCode());
                        adapter.notifyDataSetChanged();
                    }
                }
            };
        }
    }
    /**
     * Adds a scroll listener that requests the next page when the display height plus the scroll
     * delta reaches the list height, e.g. display 1920 with dy 10 gives 1930, which reaches an
     * 1800-pixel list.
     */
    private void initializePagingListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Display display = getWindowManager().getDefaultDisplay();
                int stageHeight = display.getHeight();
                int currentHeight = stageHeight + dy;
                int maximumHeight = mRecyclerView.getHeight();

                // Paging needs loading true and a non-empty paging link; setting loading false
                // right after the request keeps further scrolls from sending another one.
                if (currentHeight >= maximumHeight && loading && !activeConvResponse.getPagingLink().isEmpty()) {
                    pageCollections();
                    loading = false;
                }
            }
        });
    }

    /**
     * Fetches the page at the stored paging link and appends it; the new response replaces
     * activeConvResponse, so its link points to the next page. An empty link means no more pages,
     * and errors are ignored, leaving loading as it was.
     */
    private void pageCollections() {
        if(!activeConvResponse.getPagingLink().isEmpty()) {
            new GetActiveConversations(activeConvResponse.getPagingLink()) {
                @Override
                public void success(ActiveConversations response) {
                    activeConvResponse = response;
                    adapter.updateConversationList(activeConvResponse.getActiveConversations().values(), prefs.getBoolean("sms_mode", false) && MiscUtils.isEmpty(SessionManager.getActiveOrganizationID()));
                    adapter.notifyDataSetChanged();
                    loading = true;
                }
                @Override
                public void error(CurlHTTPResponseObject response) {}
            };
        }
    }

}
