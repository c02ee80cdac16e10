package com.belvivio.ui.primary;

import static com.belvivio.Accounts.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivio.Accounts;
import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.belvivio.key_operations.SessionManager;
import com.sygnul.sygnul.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Recovery on a new install: the password, then the keys, from the answers to the security questions given when they
 * were backed up; each recovery starts from Login's dialogs and goes on through the link the server emails.
 */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

    /**
     * QUESTIONS and ANSWERS are parallel: ANSWERS[i] answers QUESTIONS[i].
     */
    private static final String[] QUESTIONS = {"What was the name of your first pet?", "Which street did you grow up on?",
            "What was the make of your first car?"};
    private static final String[] ANSWERS = {"Dinah", "Rabbit Hole Lane", "Ford"};

    @Rule
    public final StandInServer server = new StandInServer();

    /**
     * Each test starts on a fresh install, after alice registered, logged in and backed up her
     * keys under the three questions.
     */
    @Before
    public void backUpThenReinstall() throws Exception {
        Accounts.logIn(Accounts.register("alice"), "alice");
        Accounts.backUp(QUESTIONS, ANSWERS);
        Accounts.freshInstall();
    }

    @Test
    public void recoverThePasswordThenTheKeysAndLogIn() throws Exception {
        Login login = Screens.launchLogin();
        login.findViewById(R.id.forgot_something).performClick();
        Screens.tap(Screens.dialog(), "Password");
        Screens.tap(Screens.dialog(), "Confirm");
        Screens.dialog().findViewById(R.id.email_option).performClick();
        Screens.tap(Screens.dialog(), "Continue");
        ((EditText) Screens.dialog().findViewById(R.id.single_entry)).setText("alice@example.com");
        Screens.tap(Screens.dialog(), "Send");
        Screens.run(() -> Screens.dialogShows("Success!"));

        RecoverBackup recoverPassword = openEmailedLink();
        assertEquals("Recover Password", recoverPassword.getSupportActionBar().getTitle());
        answer(recoverPassword, ANSWERS);
        Screens.run(() -> Screens.dialogShows("Your Recovered Password"));
        assertEquals(PASSWORD, ((TextView) Screens.dialog().findViewById(R.id.password_entry)).getText().toString());
        Screens.tap(Screens.dialog(), "Return to Login");

        // no keys on this device: Login offers to recover them
        Screens.logIn(Screens.top(), "alice", PASSWORD);
        Screens.run(() -> Screens.dialogShows("Cancel"));
        Screens.tap(Screens.dialog(), "Cancel"); // no search of the external storage
        Screens.run(() -> Screens.dialogShows("New Device?"));
        Screens.tap(Screens.dialog(), "Recover");
        Screens.dialog().findViewById(R.id.email_option).performClick();
        Screens.tap(Screens.dialog(), "Continue");
        ((EditText) ((ViewGroup) Screens.dialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText("alice@example.com");
        Screens.tap(Screens.dialog(), "Send");
        Screens.run(() -> Screens.dialogShows("Success!"));

        RecoverBackup recoverKeys = openEmailedLink();
        assertEquals("Recover Keys", recoverKeys.getSupportActionBar().getTitle());
        // One wrong answer out of three is enough for the server to refuse with 403.
        answer(recoverKeys, new String[]{"Dinah", "Rabbit Hole Lane", "Toyota"});
        Screens.run(() -> Screens.dialogShows("Error"));
        assertTrue(Screens.texts(Screens.dialog()).contains("403: The answers do not match the security questions of the key backup"));
        Screens.tap(Screens.dialog(), "OK");
        // The match ignores case and a trailing space: "dinah", "Rabbit Hole Lane " and "FORD"
        // pass.
        answer(recoverKeys, new String[]{"dinah", "Rabbit Hole Lane ", "FORD"});
        Screens.run(() -> Screens.dialogShows("Confirm Password"));
        Screens.password(PASSWORD);
        Screens.run(() -> Screens.dialogShows("Success"));
        Screens.tap(Screens.dialog(), "OK");

        // the recovered keys, with a new device key registered for this device, log in
        Screens.logIn(Screens.top(), "alice", PASSWORD);
        Screens.home();
        assertEquals("alice", SessionManager.getUsername());
        // Dividing by 100 accepts any 2xx status.
        assertEquals(2, Accounts.whoami(SessionManager.getSessionCookie()).getInt("status") / 100);
    }

    @Test
    public void recoverKeysBackedUpWithoutQuestionsFromTheLinkAfterThePassword() throws Exception {
        Screens.launchLogin(); // the app runs again after the fresh install
        // Bob is created on this install after alice's data was wiped.
        Settings settings = (Settings) Screens.drawer(Accounts.home("bob"), "Settings");
        settings.findViewById(R.id.backup_keys).performClick(); // a backup without questions
        Screens.waitFor(() -> "Key backup created".equals(ShadowToast.getTextOfLatestToast()));
        Accounts.freshInstall();
        // The key-bundle link is requested from the server directly, not through Login's dialogs.
        // The server mails it to the address.
        assertEquals(200, Accounts.callServer("PUT", "/v2/key-bundle/", null, new JSONObject().put("email", "bob@example.com")).getInt("status"));

        // the link opens Login, whose password field is still empty: the password is asked for before the keys open
        openEmailedLink("bob@example.com");
        Screens.run(() -> Screens.dialogShows("Enter password"));
        ((EditText) Screens.dialog().findViewById(R.id.single_entry)).setText(PASSWORD);
        Screens.tap(Screens.dialog(), "Confirm");
        Screens.run(() -> Screens.dialogShows("Your key bundle has been successfully recovered. You may now re-attempt to log in."));
        Screens.tap(Screens.dialog(), "OK");
        Screens.logIn(Screens.top(), "bob", PASSWORD);
        Screens.home();
        assertEquals("bob", SessionManager.getUsername());
    }

    /** Opens the link in the last email the server sent, as the mail app would; runs until RecoverBackup shows. */
    private RecoverBackup openEmailedLink() throws Exception {
        openEmailedLink("alice@example.com");
        // The cast on the next line relies on this loop having run until RecoverBackup is on top.
        Screens.run(() -> Screens.top() instanceof RecoverBackup);
        return (RecoverBackup) Screens.top();
    }

    /** Opens the link in the last email the server sent to the address, as the mail app would. */
    private void openEmailedLink(String address) throws Exception {
        String mail = server.lastSentTo(address);
        // Takes the first https URL, up to the next whitespace.
        Matcher link = Pattern.compile("https://\\S+").matcher(mail);
        // The mail is the failure message, so a missing link shows what was sent.
        assertTrue(mail, link.find());
        // setClass makes the VIEW intent explicit, so it reaches ConclaveMainActivity without
        // intent resolution.
        Screens.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link.group())).setClass(RuntimeEnvironment.getApplication(), ConclaveMainActivity.class));
    }

    /** Answers each question RecoverBackup shows with the answer of that question in QUESTIONS, and submits. */
    private static void answer(RecoverBackup recovery, String[] answers) {
        // Each pair is a question label and the answer field below it.
        int[][] fields = {{R.id.question1_label, R.id.answer1}, {R.id.question2_label, R.id.answer2}, {R.id.question3_label, R.id.answer3}};
        for (int[] field : fields) {
            String question = ((TextView) recovery.findViewById(field[0])).getText().toString();
            ((EditText) recovery.findViewById(field[1])).setText(answers[List.of(QUESTIONS).indexOf(question)]);
        }
        recovery.findViewById(R.id.submit_answers).performClick();
    }
}
