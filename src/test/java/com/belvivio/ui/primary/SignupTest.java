/*
 * Tests account creation under Robolectric. One test goes from the Login screen through phone
 * verification to the Signup form, one starts from email signup, and one feeds in a wrong code and
 * invalid fields and checks each refusal. Dialogs are found through Robolectric's record of the
 * latest dialog and their buttons through AlertDialog, so each step acts on whatever dialog the
 * click before it opened. completeSignup holds the shared ending: the form is filled and
 * submitted, then the home request, the stored keys and the session cookie are checked.
 */
package com.belvivio.ui.primary;

import static com.belvivio.Accounts.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.ui.web_views.TermsOfService;
import com.sygnul.sygnul.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign up: by phone and by email from the Login screen through Signup to the home screen, and the refusals on the way. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    /**
     * Typed with spaces as a user would; the code lookup and the Signup intent use the compact
     * form.
     */
    private static final String PHONE = "+1 650 253 0000";

    @Rule
    public final StandInServer server = new StandInServer(false);

    @Test
    public void signUpByPhone() throws Exception {
        Login login = Screens.launchLogin();
        login.findViewById(R.id.signup).performClick();
        typePhoneNumber(PHONE);
        // The positive button sends the number for a code; a dialog with a code field then
        // follows.
        button(latestDialog(), DialogInterface.BUTTON_POSITIVE).performClick();
        // That dialog appears only after the request returns, so the test waits until the latest
        // dialog has a code field.
        Screens.run(() -> latestDialog().findViewById(R.id.code_entry) != null);
        String code = server.codeSentTo("+16502530000");
        enterCode(code);

        Screens.run(() -> Screens.top() instanceof Signup);
        Signup signup = (Signup) Screens.top();
        // The verified number and the SMS code reach Signup as intent extras, and the code doubles
        // as the registration token.
        assertEquals("+16502530000", signup.getIntent().getStringExtra("registrationPhone"));
        assertEquals(code, signup.getIntent().getStringExtra("registrationToken"));
        TextView terms = (TextView) signup.findViewById(R.id.terms_and_conditions);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        assertEquals(TermsOfService.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
        completeSignup(signup, "alice");
    }

    @Test
    public void signUpByEmail() throws Exception {
        Signup signup = Screens.emailSignup("bobby@example.com");
        assertEquals("bobby@example.com", signup.getIntent().getStringExtra("registrationEmail"));
        // Email signup passes an empty token, unlike the phone path, where the SMS code is the
        // token.
        assertEquals("", signup.getIntent().getStringExtra("registrationToken"));
        completeSignup(signup, "bobby");
    }

    @Test
    public void wrongCodesAndInvalidEntriesAreRefused() throws Exception {
        Login login = Screens.launchLogin();
        login.findViewById(R.id.signup).performClick();
        typePhoneNumber("650 253");
        // A partial number keeps the positive button disabled, so no code can be requested for it.
        assertFalse(button(latestDialog(), DialogInterface.BUTTON_POSITIVE).isEnabled());
        typePhoneNumber(PHONE);
        button(latestDialog(), DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.run(() -> latestDialog().findViewById(R.id.code_entry) != null);
        String code = server.codeSentTo("+16502530000");
        // Choosing between two fixed codes guarantees the wrong guess differs from the real code,
        // even when the real code is one of them.
        enterCode(code.equals("000000") ? "111111" : "000000");
        Screens.run(() -> message(latestDialog()).startsWith("There was a problem validating your code."));
        // A refused code leaves the user at the error dialog; Signup must not open.
        assertFalse(Screens.top() instanceof Signup);

        EmailSignup emailSignup = (EmailSignup) Screens.start(new Intent(login, EmailSignup.class));
        ((EditText) emailSignup.findViewById(R.id.email)).setText("bobby@");
        emailSignup.findViewById(R.id.process).performClick();
        assertEquals("Invalid email", message(latestDialog()).trim());

        // Signup is started directly with the verified number and real code, as the phone path
        // would pass them, so only the form's own checks are tested.
        Signup signup = (Signup) Screens.start(new Intent(login, Signup.class)
                .putExtra("registrationPhone", "+16502530000").putExtra("registrationToken", code));
        // Three faults at once: the username starts with a digit, the last name is empty, and the
        // second password then gets an extra character.
        Screens.fillSignup(signup, "9lives", "Carol", "", PASSWORD);
        ((EditText) signup.findViewById(R.id.password2)).setText(PASSWORD + "!");
        signup.findViewById(R.id.process).performClick();
        String reason = message(latestDialog());
        // All three reasons must appear together in the one dialog message.
        for (String expected : new String[]{"Username must start with a letter", "Last name required", "Passwords do not match"}) {
            assertTrue(reason, reason.contains(expected));
        }
    }

    private void typePhoneNumber(String number) {
        // The phone widget is a group whose first child is the text field.
        ViewGroup phoneInput = (ViewGroup) latestDialog().findViewById(R.id.phone_input);
        ((EditText) phoneInput.getChildAt(0)).setText(number);
    }

    private void enterCode(String code) {
        // Captured once, so the button clicked belongs to the dialog the code was typed into, even
        // if a newer one appears.
        Dialog codeDialog = latestDialog();
        ((EditText) codeDialog.findViewById(R.id.code_entry)).setText(code);
        button(codeDialog, DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Fills the form and submits it: the account is made, its keys stored, the user logged in and sent home. */
    private void completeSignup(Signup signup, String username) throws Exception {
        Screens.fillSignup(signup, username, "Alice", "Liddell", PASSWORD);
        signup.findViewById(R.id.process).performClick();
        // Screens.asked gives the intent that asked for the home screen; the signup path must set
        // cloudBackup on it.
        Screens.run(() -> Screens.asked(RecentConversations.class) != null);
        assertTrue(Screens.asked(RecentConversations.class).getBooleanExtra("cloudBackup", false));
        // The keys must load from storage and belong to the new username, so the login survives
        // beyond the in-memory session.
        assertTrue(KeyManager.loadDeviceKeys(signup));
        assertEquals(username, KeyManager.getKeys().getUsername());
        assertTrue(SessionManager.getSessionCookie().startsWith("session="));
    }

    private static Dialog latestDialog() {
        // Robolectric keeps the most recently shown dialog here, so every helper acts on the
        // dialog opened last.
        return ShadowDialog.getLatestDialog();
    }

    private static View button(Dialog dialog, int which) {
        // Only an AlertDialog gives its buttons by constant, so this cast fails if the latest
        // dialog is of another kind.
        return ((AlertDialog) dialog).getButton(which);
    }

    private static String message(Dialog dialog) {
        // Returning empty for no dialog or no message view lets the startsWith wait keep polling
        // instead of throwing.
        if (dialog == null) return "";
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
