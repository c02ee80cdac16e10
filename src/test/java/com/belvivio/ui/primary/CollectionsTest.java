/*
 * Drives the vault screens end to end under Robolectric against the server rule, each test
 * starting from a signed-in home screen and walking the UI as a user would. Files reach the app
 * through the picker result or a share from outside, and the checks compare what comes back with
 * the text put in. Checks read either the screens, or another member's own server calls and opened
 * bytes. Private helpers wrap the recurring steps: feeding a device file in, waiting for and
 * acknowledging the upload dialog, refreshing, waiting for the next loaded folder and reading row
 * names. Most waits go through Screens so that background answers have landed before a list or
 * file is read.
 */
package com.belvivio.ui.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivio.Accounts;
import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.belvivio.api.collection.GetCollections;
import com.belvivio.api.user.Contact;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.models.ConclaveCollection;
import com.belvivio.models.ConclaveContentInfo;
import com.sygnul.sygnul.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The encrypted vault from the drawer: files and notes go up encrypted in chunks and open decrypted, get renamed,
 * moved, trashed and restored, come in from other apps and are shared with another user who opens them; photo sync.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

    /**
     * Each line is 30 ASCII characters, so 10000 lines make 300000 bytes; every comparison uses
     * the whole text, so a chunk lost or out of order fails the equality.
     */
    private static final String PLAN = "Meet at the old mill at nine.\n".repeat(10000); // 300 kB: two chunks

    /**
     * JUnit builds a new test object for each test method, so each test gets its own server
     * instance.
     */
    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * Clearing the map makes FileProvider build its roots again from the current application, so
     * this test's file URIs resolve against its own files and cache directories.
     */
    @Before
    public void clearFileProviderCache() throws Exception {
        // FileProvider keeps the roots of the first test's data directory in a static cache
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void filesAndNotesOpenDecrypted() throws Exception {
        // The vault returned here stays the target of later taps, options and pulls.
        Activity vault = Screens.drawer(Accounts.home("alice"), "My Stuff");
        upload(vault, "plan.txt", PLAN);
        Screens.tap(vault.findViewById(R.id.content), "plan.txt");
        // Tapping the row starts FileViewer, and opened() waits for the whole decrypted file in
        // the cache before the comparison.
        assertEquals(PLAN, opened());

        vault.findViewById(R.id.new_note).performClick();
        ((EditText) Screens.dialog().findViewById(R.id.edittext_field)).setText("Shopping");
        Screens.button("Create");
        // Creating a note ends in the same upload dialog, which must be dismissed before the note
        // screen is looked for.
        uploaded();
        Activity note = note();
        // A freshly created note opens with the default text.
        assertEquals("New note", text(note, R.id.note_text));
        ((EditText) note.findViewById(R.id.note_text)).setText("Milk, eggs");
        note.findViewById(R.id.note_save).performClick();
        // The wait for the toast comes before finish, so the reopen below reads the saved text
        // rather than racing the save.
        Screens.run(() -> "Note saved".equals(ShadowToast.getTextOfLatestToast()));
        note.finish();
        Screens.tap(vault.findViewById(R.id.content), "Shopping.md");
        assertEquals("Milk, eggs", text(note(), R.id.note_text));
        // Closes the reopened note so the vault is on top again for its options sheet.
        Screens.top().finish();

        // the note's first version, from its details
        option(vault, "Shopping.md", "Details");
        // Waits for a ContentInfo on top that already has its version row.
        Activity info = Screens.run(() -> Screens.top() instanceof ContentInfo && Screens.top().findViewById(R.id.version_row) != null);
        info.findViewById(R.id.version_row).performClick();
        Screens.run(() -> Screens.dialogShows("Version History"));
        ListView versions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Two versions: the created note and the saved edit.
        assertEquals(2, versions.getCount());
        // Row 0 is the earliest version, as the assertion below expects the default text.
        versions.performItemClick(versions.getChildAt(0), 0, 0);
        Screens.button("Confirm");
        // The screen is matched only once its text is filled, since it can be on top before the
        // content arrives.
        Activity first = Screens.run(() -> Screens.top() instanceof FileViewer && text(Screens.top(), R.id.file_text).length() > 0);
        assertEquals("New note", text(first, R.id.file_text));
    }

    @Test
    public void filesAreRenamedMovedTrashedAndRestored() throws Exception {
        Activity vault = Screens.drawer(Accounts.home("alice"), "My Stuff");
        upload(vault, "plan.txt", PLAN);
        // Creates the folder in the vault root.
        vault.findViewById(R.id.folder).performClick();
        ((EditText) Screens.dialog().findViewById(R.id.edittext_field)).setText("Plans");
        Screens.button("Create");
        option(vault, "plan.txt", "Rename");
        ((EditText) Screens.dialog().findViewById(R.id.edittext_field)).setText("mill.txt");
        Screens.button("Rename");
        // names() reads folders before files, so the root lists the new folder, then Trash, then
        // the renamed file.
        pull(vault);
        assertEquals(List.of("Plans", "Trash", "mill.txt"), names(vault));

        option(vault, "mill.txt", "Move");
        // Move opens a folder picker above the vault; tapping a folder opens the next picker level
        // above that.
        Activity moving = folder(vault);
        Screens.tap(moving.findViewById(R.id.folders), "Plans");
        Activity plans = folder(moving);
        Screens.tap(plans.getWindow().getDecorView(), "Move Here");
        // Move Here ends in yet another folder screen, the destination, which must differ from the
        // picker level before it.
        Activity moved = folder(plans);
        assertEquals(List.of("mill.txt"), names(moved));

        option(moved, "mill.txt", "Delete");
        Screens.button("Delete");
        // The row leaving the open folder marks the delete as done.
        Screens.run(() -> names(moved).isEmpty());
        pull(vault);
        Screens.tap(vault.findViewById(R.id.folders), "Trash");
        // Passing the previous screen means only a newly opened folder, the Trash, satisfies the
        // wait.
        Activity trash = folder(moved);
        assertEquals(List.of("mill.txt"), names(trash));
        // Restore is offered only inside the trash; folder() has already settled so the trash's ID
        // is known.
        option(trash, "mill.txt", "Restore");
        Screens.run(() -> names(trash).isEmpty());
        pull(vault);
        // The restored file is back in the root under its new name and still decrypts to the full
        // text.
        assertEquals(List.of("Plans", "Trash", "mill.txt"), names(vault));
        Screens.tap(vault.findViewById(R.id.content), "mill.txt");
        assertEquals(PLAN, opened());
    }

    @Test
    public void aFileFromAnotherAppIsSharedWithAnotherUser() throws Exception {
        // A second account that acts through its own server calls rather than screens.
        Accounts.Member bob = new Accounts.Member("bob");
        Accounts.home("alice");
        AtomicReference<String> added = new AtomicReference<>();
        // success stores an empty string and error stores the message, so the assertion passes
        // only when the contact was added.
        new Contact() {
            @Override
            public void success() {
                added.set("");
            }

            @Override
            public void error(String errorMsg) {
                added.set(errorMsg);
            }
        }.addByUserID(bob.id);
        assertEquals("", Screens.await(added));

        String report = "Quarterly numbers: up.";
        // The file comes in as a share from another app; the screen on top when the upload dialog
        // shows is used as the vault.
        Screens.share(file("report.pdf", report));
        Activity vault = uploaded();
        pull(vault);
        option(vault, "report.pdf", "Share");
        // Waits for SharedMediaView with its contact list loaded.
        Activity share = Screens.run(() -> Screens.top() instanceof SharedMediaView && Screens.loaded(Screens.top().findViewById(R.id.list)));
        Screens.search(share, "bob");
        Screens.settle(); // the search lists Bob among the contacts
        Screens.tap(share.findViewById(R.id.list), "bob Example");
        Screens.tap(share.getWindow().getDecorView(), "Share");
        // Share is confirmed twice: on the screen, then on the dialog's button.
        Screens.button("Share");
        Screens.run(() -> Screens.dialogShows("File Successfully Shared"));
        Screens.button("OK");

        // The other member lists what was shared with it and takes the first entry; the bytes it
        // opens must equal the original text.
        JSONObject shared = bob.call("GET", "/v2/media/sharedwithme/collections/", null).getJSONArray("body").getJSONObject(0);
        assertEquals("report.pdf", shared.getString("name"));
        assertEquals(report, new String(bob.open(shared.getString("id")), StandardCharsets.UTF_8));

        option(vault, "report.pdf", "Details");
        Activity info = Screens.run(() -> Screens.top() instanceof ContentInfo && Screens.loaded(Screens.top().findViewById(R.id.access_list)));
        // The details list the grantee with its Shared status.
        assertTrue(Screens.texts(info.findViewById(R.id.access_list)).containsAll(List.of("Bob Example", "Shared")));
        Screens.tap(info.getWindow().getDecorView(), "Capture History");
        Activity history = Screens.run(() -> Screens.top() instanceof History && Screens.loaded(Screens.top().findViewById(R.id.content)));
        // The history entry names the grantee as username and last name.
        assertTrue(Screens.texts(history.findViewById(R.id.content)).contains("You shared this file with bob Example"));
    }

    @Test
    public void aFileSharedWhileLoggedOutIsUploadedAfterLogin() throws Exception {
        Accounts.registerHere("alice");
        // After the restart only the preferences remain, so the shared file arrives with no one
        // logged in and Login is shown.
        Accounts.restartProcess();
        Screens.share(file("report.pdf", "Quarterly numbers: up."));
        Activity login = Screens.run(() -> Screens.top() instanceof Login && Screens.top().findViewById(R.id.username) != null);
        Screens.logIn(login, "alice", Accounts.PASSWORD);
        // Once logged in, the held file is uploaded; backing out of that screen must lead to a
        // home screen.
        uploaded().onBackPressed();
        Screens.home();
    }

    @Test
    public void aFileIsSentIntoAChat() throws Exception {
        Accounts.Member bob = new Accounts.Member("bob");
        Activity home = Accounts.home("alice");
        // The other member opens the chat and writes first, so it is listed on the home screen.
        bob.say(bob.chatWith(SessionManager.getUserIDBasedOnSession()), "Send me the plan?");
        Activity vault = Screens.drawer(home, "My Stuff");
        upload(vault, "plan.txt", PLAN);
        // Finishing the vault puts home back on top to refresh.
        vault.finish();
        Screens.tap(Screens.refresh(home).findViewById(R.id.list), "Bob Example");
        // Attach is clicked only once the chat has enabled it.
        Activity chat = Screens.run(() -> Screens.top() instanceof Conversation && Screens.top().findViewById(R.id.attach_media).isEnabled());

        // the chat's files, then a file picked from the vault
        chat.findViewById(R.id.attach_media).performClick();
        // Attach opens a folder screen of the chat's files.
        Activity files = folder(chat);
        ((View) ReflectionHelpers.getField(files.findViewById(R.id.single_tap_fab), "mMenuButton")).performClick();
        Screens.result(files, chat);
        Activity picker = folder(files);
        Screens.tap(picker.findViewById(R.id.content), "plan.txt");
        // Tapping a file finishes the picker; only then is its result relayed to the chat.
        Screens.run(picker::isFinishing);
        Screens.result(picker, chat);
        Screens.waitFor(() -> bob.received.stream().anyMatch(stanza -> "file".equals(stanza.get("type"))));
        // The first stanza of type file holds in its body the ID the member opens to get the plan
        // back.
        String sent = bob.received.stream().filter(stanza -> "file".equals(stanza.get("type"))).findFirst().get().get("body");
        assertEquals(PLAN, new String(bob.open(sent), StandardCharsets.UTF_8));

        chat.findViewById(R.id.attach_media).performClick();
        // Reopening attach now lists the sent file among the chat's files.
        assertEquals(List.of("plan.txt"), names(folder(files)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the rows decode the synced images' thumbnails
    public void photosSyncIntoTheirFolder() throws Exception {
        Activity home = Accounts.home("alice");
        Activity settings = Screens.drawer(home, "Settings");
        // Turning sync on makes a folder whose ID is stored under photoSyncID.
        settings.findViewById(R.id.photo_sync).performClick();
        Screens.settle(); // the sync folder is made in My Stuff
        settings.onBackPressed();
        String synced = PreferenceManager.getDefaultSharedPreferences(home).getString("photoSyncID", "");
        File dcim = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM);
        File pictures = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        // Both public directories exist for the scan, but only DCIM holds a photo in the first
        // round.
        pictures.mkdirs();
        dcim.mkdirs();
        // An 8 by 8 image, black by default, is enough for a thumbnail to decode.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(dcim, "IMG_0001.jpg"));

        Screens.start(new Intent(home, RecentConversations.class));
        // camera() reads the sync folder straight from the server until the photo is there.
        Screens.waitFor(() -> camera(synced).contains("IMG_0001.jpg"));
        Activity vault = Screens.drawer(Screens.home(), "My Stuff");
        Screens.tap(vault.findViewById(R.id.folders), "Photo Sync");
        Activity photos = folder(vault);
        assertEquals(List.of("IMG_0001.jpg"), names(photos));

        // a day later (photo sync runs once a day), a new photo: the synced one is not uploaded again
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(pictures, "IMG_0002.jpg"));
        // Removing photoSyncDay lets the next start run the sync as on a new day.
        PreferenceManager.getDefaultSharedPreferences(home).edit().remove("photoSyncDay").apply();
        Screens.start(new Intent(home, RecentConversations.class));
        Screens.waitFor(() -> camera(synced).contains("IMG_0002.jpg"));
        pull(photos);
        // Newest first, and only two rows, so the earlier photo was not uploaded twice.
        assertEquals(List.of("IMG_0002.jpg", "IMG_0001.jpg"), names(photos));
    }

    /**
     * Lists the item names of a folder on the server through GetCollections, answered through
     * success.
     */
    private static List<String> camera(String folderID) {
        AtomicReference<List<String>> names = new AtomicReference<>();
        // The object is neither kept nor called again, so the request goes out on construction.
        new GetCollections(folderID, false, false) {
            @Override
            public void success(ConclaveCollection collection) {
                List<String> found = new ArrayList<>();
                // Names follow the iteration order of the content map.
                collection.getContent().values().forEach(c -> found.add(c.getItemName()));
                names.set(found);
            }

            @Override
            public void error(String errorMessage) {
            }
        };
        try {
            return Screens.await(names);
        } catch (InterruptedException e) {
            // The interrupt becomes an unchecked AssertionError, so callers such as the waitFor
            // lambdas need not handle it.
            throw new AssertionError(e);
        }
    }

    /** A file of the device with the text. */
    private static Uri file(String name, String text) throws Exception {
        // Files.write truncates an existing file of the same name, so each call leaves exactly
        // this text.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /** Uploads the file picked from the upload button, and refreshes the folder. */
    private static void upload(Activity vault, String name, String text) throws Exception {
        vault.findViewById(R.id.upload).performClick();
        // The click starts a picker for result; the test answers it with RESULT_OK and the file
        // URI, as a user's pick would.
        ShadowActivity.IntentForResult pick = shadowOf(vault).getNextStartedActivityForResult();
        // The picker must be a GET_CONTENT request or the answer would go to the wrong request.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(vault).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file(name, text)));
        uploaded();
        pull(vault);
    }

    /** Runs the screens until the upload has finished; acknowledges it; returns the screen on top. */
    private static Activity uploaded() throws Exception {
        // The activity on top when the dialog shows is returned, which the share tests use as the
        // vault.
        Activity top = Screens.run(() -> Screens.dialogShows("Upload Successful"));
        Screens.button("OK");
        return top;
    }

    /** The decrypted file that FileViewer hands to a viewer app (through the cache). */
    private static String opened() throws Exception {
        Screens.run(() -> Screens.asked(FileViewer.class) != null);
        // FileViewer's request for a viewer carries the item info, whose media ID names the cache
        // file.
        ConclaveContentInfo info = (ConclaveContentInfo) Screens.asked(FileViewer.class).getSerializableExtra("collectionItemInfo");
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), info.getMediaID());
        // The cache file can exist before it is complete, so its length is compared with the
        // item's media size.
        Screens.waitFor(() -> cached.length() >= info.getMediaSize());
        // Clearing the recorded requests means a later opened() matches only a new FileViewer
        // request.
        Screens.asked().clear();
        return new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8);
    }

    /** The note on screen once loaded. */
    private static Activity note() throws Exception {
        // An enabled save button marks the note as loaded.
        return Screens.run(() -> Screens.top() instanceof NoteViewer && Screens.top().findViewById(R.id.note_save).isEnabled());
    }

    /** The next folder on screen once loaded. */
    private static Activity folder(Activity before) throws Exception {
        // Excluding the previous screen keeps an already-loaded folder below from satisfying the
        // wait; both lists must be loaded.
        Activity folder = Screens.run(() -> Screens.top() instanceof Collections && Screens.top() != before
                && Screens.loaded(Screens.top().findViewById(R.id.folders)) && Screens.loaded(Screens.top().findViewById(R.id.content)));
        Screens.settle(); // the trash's ID (which offers Restore) comes in its own answer
        return folder;
    }

    /** The names of the folders and files listed. */
    private static List<String> names(Activity folder) {
        List<String> names = new ArrayList<>();
        for (int list : new int[] {R.id.folders, R.id.content}) {
            ViewGroup rows = (ViewGroup) folder.findViewById(list);
            for (int i = 0; i < rows.getChildCount(); i++) {
                // Rows without a filename view are skipped.
                TextView name = rows.getChildAt(i).findViewById(R.id.filename);
                if (name != null) names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static void pull(Activity folder) throws Exception {
        // Pull-to-refresh on the whole window, so it reaches whichever list is scrollable.
        Screens.pull(folder.getWindow().getDecorView());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Picks the option from the item's options sheet. */
    private static void option(Activity folder, String item, String option) {
        // Opens the options sheet of the row named item; the option is then tapped in that dialog.
        Screens.info(folder.getWindow().getDecorView(), item);
        Screens.tap(Screens.dialog(), option);
    }
}
