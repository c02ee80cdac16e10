package com.belvivio.ui.primary;

import static com.belvivio.Accounts.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.EditText;
import android.widget.Spinner;

import com.belvivio.Accounts;
import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.belvivio.key_operations.SessionManager;
import com.sygnul.sygnul.R;
import com.torvanix.library.CCC;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Key and password backups and the password change, from the home screen's drawer and its first-login prompt. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Used only once the change goes through; until then PASSWORD is alice's password.
     */
    private static final String NEW_PASSWORD = "a much longer horse";

    @Rule
    public final StandInServer server = new StandInServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void backUpKeysAndPasswordWithQuestionsThenChangeThePassword() throws Exception {
        Settings settings = openSettings();
        settings.findViewById(R.id.backup_keys_questions).performClick();
        String[] questions = backUpWithQuestions(new String[]{"Whiskers", "Oxford", "Ford"});
        // The retrieval answers differ from those saved in case and by a trailing space ("whiskers
        // " against "Whiskers"), and the server still answers 200.
        JSONObject retrieved = retrieveKeys(questions, new String[]{"whiskers ", "OXFORD", "Ford"});
        assertEquals(200, retrieved.getInt("status"));
        assertEquals("alice", new JSONObject(retrieved.getString("keyBundle")).getString("username"));

        settings.findViewById(R.id.backup_password).performClick();
        String[] passwordQuestions = backUpWithQuestions(new String[]{"Dinah", "Cheshire", "Tea"});
        JSONObject backup = passwordBackup();
        // The server keeps the questions in the order they were picked on screen.
        assertEquals(new JSONArray(passwordQuestions).toString(), backup.getJSONArray("securityQuestions").toString());
        // The answer string is rebuilt with CCC from the same questions and answers, and it must
        // recover PASSWORD from the stored securePassword, so the backup holds the password sealed
        // by the answers.
        byte[] answers = CCC.ccc_gen_security_str(passwordQuestions, new String[]{"Dinah", "Cheshire", "Tea"});
        assertEquals(PASSWORD, new String(CCC.ccc_recover_password(answers, Base64.getDecoder().decode(backup.getString("securePassword")))));

        // A wrong current password comes first; its error dialog is dismissed with OK before the
        // real change.
        changePassword(settings, "wrong horse", NEW_PASSWORD);
        assertTrue(Screens.texts(Screens.dialog()).contains("Current password was incorrect. Please try again."));
        Screens.tap(Screens.dialog(), "OK");
        changePassword(settings, PASSWORD, NEW_PASSWORD);
        assertTrue(Screens.texts(Screens.dialog()).toString(), Screens.texts(Screens.dialog()).contains("Password Changed"));
        // the backups were made with the old password: the change removed them
        assertEquals(404, retrieveKeys(questions, new String[]{"whiskers", "oxford", "ford"}).getInt("status"));
        // The password backup is gone as well, and a fetch with a fresh code answers 404.
        assertEquals(404, passwordBackup().getInt("status"));

        // after a restart without the session, only the new password opens the keys
        Accounts.endSession();
        // With the session ended, the restarted app must log in again, and that needs the password
        // to open the keys.
        Accounts.restartProcess();
        Login login = Screens.launchLogin();
        Screens.logIn(login, "alice", PASSWORD);
        // The old password is now refused with an "Invalid password" dialog.
        Screens.run(() -> Screens.dialogShows("Invalid password"));
        Screens.tap(Screens.dialog(), "OK");
        Screens.logIn(login, "alice", NEW_PASSWORD);
        Screens.home();
        assertEquals("alice", SessionManager.getUsername());
    }

    @Test
    public void backUpTheKeysFromTheFirstLoginPrompt() throws Exception {
        // A new account is signed up so the home screen shows the first-login welcome prompt.
        Signup signup = Screens.emailSignup("bobby@example.com");
        Screens.fillSignup(signup, "bobby", "Bobby", "Tables", PASSWORD);
        signup.findViewById(R.id.process).performClick();

        Screens.home();
        assertTrue(Screens.texts(Screens.dialog()).contains("Welcome to Conclave!"));
        Screens.tap(Screens.dialog(), "Submit"); // with the key backup to the server chosen
        Screens.waitFor(() -> "Key backup created".equals(ShadowToast.getTextOfLatestToast()));
        // a backup without questions: its recovery code opens it
        JSONObject sent = Accounts.callServer("PUT", "/v2/key-bundle/", null, new JSONObject().put("email", "bobby@example.com"));
        // Asking by email answers 200 and mails bobby a recovery code, which sentCode reads next.
        assertEquals(200, sent.getInt("status"));
        // The username and that code alone fetch the bundle, with no security answers.
        JSONObject retrieved = Accounts.callServer("PUT", "/v2/key-bundle/", null,
                new JSONObject().put("username", "bobby").put("secret", sentCode("bobby@example.com")));
        assertEquals("bobby", new JSONObject(retrieved.getString("keyBundle")).getString("username"));
    }

    @Test
    public void theOtherBackupsAndTheRemovals() throws Exception {
        Settings settings = openSettings();
        // This backup has no questions; a 200 to the email request shows it exists before the
        // removal.
        settings.findViewById(R.id.backup_keys).performClick();
        Screens.waitFor(() -> "Key backup created".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject requestKeys = new JSONObject().put("email", "alice@example.com");
        assertEquals(200, Accounts.callServer("PUT", "/v2/key-bundle/", null, requestKeys).getInt("status"));
        settings.findViewById(R.id.remove_key_backup).performClick();
        Screens.tap(Screens.dialog(), "OK");
        Screens.waitFor(() -> "Key backup removed".equals(ShadowToast.getTextOfLatestToast()));
        // After the removal is confirmed, the same request answers 404.
        assertEquals(404, Accounts.callServer("PUT", "/v2/key-bundle/", null, requestKeys).getInt("status"));

        // The password backup is made through Accounts, not the screens, so the removal button has
        // one to remove.
        Accounts.backUp(new String[]{"Q1", "Q2", "Q3"}, new String[]{"a", "b", "c"});
        settings.findViewById(R.id.remove_password_backup).performClick();
        Screens.tap(Screens.dialog(), "OK");
        Screens.waitFor(() -> "Password backup removed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(404, passwordBackup().getInt("status"));

        // The save button writes to external storage, so the permission is granted first; the
        // toast then starts with the saved path.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings.findViewById(R.id.save_keys_file).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Your keys have been saved to "));
    }

    /** The account "alice", logged in on this device from the launcher, up to the Settings screen of the drawer. */
    private static Settings openSettings() throws Exception {
        // Accounts.home brings alice to the home screen; the drawer entry "Settings" then opens
        // that screen.
        return (Settings) Screens.drawer(Accounts.home("alice"), "Settings");
    }

    /** Fills BackupQA with the first three questions and these answers, submits and confirms; returns the questions. */
    private String[] backUpWithQuestions(String[] answers) throws Exception {
        Screens.run(() -> Screens.top() instanceof BackupQA);
        BackupQA backupQA = (BackupQA) Screens.top();
        int[][] fields = {{R.id.question1, R.id.answer1}, {R.id.question2, R.id.answer2}, {R.id.question3, R.id.answer3}};
        // The test waits until the third spinner has its adapter before selecting anything in the
        // spinners.
        Screens.waitFor(() -> ((Spinner) backupQA.findViewById(R.id.question3)).getAdapter() != null);
        String[] questions = new String[3];
        for (int i = 0; i < 3; i++) {
            Spinner question = (Spinner) backupQA.findViewById(fields[i][0]);
            // Spinner i gets item i + 1, so the three spinners take positions 1, 2 and 3, and
            // position 0 is never used; false selects without animation.
            question.setSelection(i + 1, false);
            questions[i] = question.getSelectedItem().toString();
            ((EditText) backupQA.findViewById(fields[i][1])).setText(answers[i]);
        }
        backupQA.findViewById(R.id.submit_keys).performClick();
        // Submitting asks for the account password before the backup is sent.
        Screens.password(PASSWORD);
        Screens.run(() -> Screens.dialogShows("Success!"));
        Screens.tap(Screens.dialog(), "OK");
        // Tapping OK on the success dialog must also close BackupQA.
        assertTrue(backupQA.isFinishing());
        return questions;
    }

    /** Taps "Change password" and fills its dialog; runs until the answer shows. */
    private void changePassword(Settings settings, String current, String changed) throws Exception {
        settings.findViewById(R.id.change_password).performClick();
        Screens.run(() -> Screens.dialogShows("Change Password"));
        ((EditText) Screens.dialog().findViewById(R.id.current_password)).setText(current);
        ((EditText) Screens.dialog().findViewById(R.id.new_password)).setText(changed);
        ((EditText) Screens.dialog().findViewById(R.id.new_password_confirm)).setText(changed);
        Screens.tap(Screens.dialog(), "Confirm Password Change");
        // Runs until either outcome's dialog shows; the caller checks which one it was.
        Screens.run(() -> Screens.dialogShows("Error") || Screens.dialogShows("Password Changed"));
    }

    /** The server's answer to a key retrieval with these answers to the questions (as RecoverBackup sends it). */
    private JSONObject retrieveKeys(String[] questions, String[] answers) throws Exception {
        JSONArray given = new JSONArray();
        // Questions and answers are paired by index, so answers needs at least as many entries as
        // questions.
        for (int i = 0; i < questions.length; i++) {
            given.put(new JSONObject().put("question", questions[i]).put("answer", answers[i]));
        }
        return Accounts.callServer("PUT", "/v2/key-bundle/", null, new JSONObject().put("username", "alice").put("securityQuestionsAnswers", given));
    }

    /** The password backup on the server, fetched with a recovery code sent by email. */
    private JSONObject passwordBackup() throws Exception {
        // The first call makes the server mail a code; the second uses that code, and its status
        // is 404 once no backup exists.
        Accounts.callServer("PUT", "/v2/password/", null, new JSONObject().put("email", "alice@example.com"));
        return Accounts.callServer("GET", "/v2/password/?username=alice&secret=" + sentCode("alice@example.com"), null, null);
    }

    /** The recovery code in the last message the server sent to the address. */
    private String sentCode(String address) {
        String mail = server.lastSentTo(address);
        // Only six digits right after "recoverSecret=" match, so other six-digit numbers in the
        // mail are skipped, unlike StandInServer.codeSentTo.
        Matcher code = Pattern.compile("recoverSecret=(\\d{6})").matcher(mail);
        assertTrue(mail, code.find());
        return code.group(1);
    }
}
