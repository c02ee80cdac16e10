/*
 * Runs account registration: it reads an email, phone and token from the launching Intent, shows a
 * form for username, first and last name and a password typed twice, and checks each field as the
 * user types and leaves it. On submit, the values go to CreateNewUser. When creation succeeds, the
 * returned encrypted keys and certificates are stored through KeyManager and backed up. The same
 * username and password then drive a login: the password keys are decrypted, AuthenticateUser
 * runs, and the session is saved before RecentConversations opens. A failed creation keeps the
 * server's partial response in a field, so the next submit hands it back to CreateNewUser.
 */
package com.belvivio.ui.primary;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivio.ConclaveMainApp;
import com.belvivio.api.auth.Challenge;
import com.belvivio.api.org_account.GetDevice;
import com.belvivio.api.signup.PostRegistration;
import com.belvivio.callbacks.AuthenticationCallback;
import com.belvivio.callbacks.CreateUserCallback;
import com.belvivio.key_operations.AuthenticateUser;
import com.belvivio.key_operations.CreateNewUser;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.KeyRecovery;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.ui.layout_management.AnimationManager;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.ui.web_views.TermsOfService;
import com.belvivio.utilities.Constants;
import com.belvivio.utilities.CustomAlertBuilder;
import com.belvivio.utilities.FieldValidator;
import com.belvivio.utilities.MiscUtils;
import com.belvivio.utilities.PiwikTracker;
import com.torvanix.library.CCC;
import com.sygnul.sygnul.R;

import java.io.IOException;

import org.piwik.sdk.Tracker;
import org.piwik.sdk.extra.TrackHelper;

/**
 * Activity whose views and registration extras live in fields; the anonymous listeners and
 * callbacks below read those fields directly, so the fields must be assigned before any listener
 * can fire.
 */
public class Signup extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView usernameFieldValidation;
    private EditText usernameField;
    private TextView firstnameFieldValidation;
    private EditText firstnameField;
    private TextView lastnameFieldValidation;
    private EditText lastnameField;
    private TextView passwordFieldValidation;
    private EditText passwordField;
    private EditText passwordField2;
    private TextView termsAndConditions;
    private TextView processButton;
    /**
     * Contact values come from the Intent extras and are passed to CreateNewUser unchanged; either
     * may be null, but gatherExtras ends the activity when both are empty.
     */
    private String registrationEmail;
    private String registrationPhone;
    private String registrationToken;
    /**
     * Set only when the Intent carries the "overwriteUsername" extra; the deletion dialog compares
     * the typed text against it exactly.
     */
    private String overwriteUsername;

    /**
     * Stays null until CreateUserCallback.error supplies a partial response; every later
     * CreateNewUser call receives the current value, so a retry can build on the earlier attempt.
     */
    private PostRegistration.PostRegistrationResponse partialRegistrationObject = null;

    /**
     * Taken from the application in onCreate and used by proceedAsLoggedInUser to report the
     * completed signup.
     */
    Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before the layout exists; finish() here only schedules the activity's
        // end, so the rest of onCreate still runs and the views are still built.
        gatherExtras();
        setContentView(R.layout.view_signup);
        setupToolbar();
        // setupInputFields must run before the next two calls, because they attach listeners to
        // the views it looks up; reversing the order would dereference null fields.
        setupInputFields();
        setupEditTextFields();
        signupMode();
        // The cast requires the application class to be ConclaveMainApp.
        tracker = ((ConclaveMainApp) getApplication()).getTracker();
        TrackHelper.track().screen("/hearthline-intro/signup/").title("Signup").with(tracker);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void gatherExtras() {
        try {
            registrationEmail = getIntent().getStringExtra("registrationEmail");
            registrationPhone = getIntent().getStringExtra("registrationPhone");
            registrationToken = getIntent().getStringExtra("registrationToken");
            // At least one contact is required: when both the phone and the email are empty, the
            // user sees an alert and the activity finishes. With only a phone, for example, the
            // email stays null and is passed on that way.
            if (MiscUtils.isEmpty(registrationPhone) && MiscUtils.isEmpty(registrationEmail)) {
                MiscUtils.simpleAlert(this, "Must provide either a phone number or email to register.");
                finish();
            }
            // hasExtra tests only that the key is present, so the confirmation dialog opens even
            // if the extra's value is null.
            if (getIntent().hasExtra("overwriteUsername")) {
                overwriteUsername = getIntent().getStringExtra("overwriteUsername");
                launchConfirmDeletionDialog();
            }
        } catch (NullPointerException n) {
            CustomAlertBuilder alertBuilder = new CustomAlertBuilder(Signup.this);
            alertBuilder.setTitle("User Registration Error");
            alertBuilder.setMessage("Improper access of registration view");
            alertBuilder.setPositiveButton("OK", null);
            alertBuilder.create().show();
        }
    }

    /**
     * Builds a modal dialog the user must satisfy by typing the existing username exactly. The
     * positive button stays disabled until the text matches, and Exit calls finishAffinity, which
     * closes this activity and those below it in the task that share its affinity.
     */
    private void launchConfirmDeletionDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Signup.this);
        dialogBuilder.setTitle("Confirm Account Deletion");
        dialogBuilder.setMessage("The email you are registering with has already been used to sign up for a Hearthline account, with the username \"" + overwriteUsername + "\".\n\n" +
                "By continuing with registration, the aforementioned account will be removed and all data associated with the account will be deleted.\n\n" +
                "Enter the username \"" + overwriteUsername + "\" to confirm deleting this account.");
        // Back presses and taps outside cannot dismiss it, so the user must either confirm or
        // exit.
        dialogBuilder.setCancelable(false);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_single_entry, null);
        final EditText usernameInput = (EditText) dialogView.findViewById(R.id.single_entry);
        usernameInput.setHint("Username");
        dialogBuilder.setView(dialogView);
        // With a null listener, tapping confirm only dismisses the dialog and returns the user to
        // the registration form.
        dialogBuilder.setPositiveButton(R.string.confirm, null);
        dialogBuilder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishAffinity();
            }
        });
        final AlertDialog deleteUsernameDialog = dialogBuilder.create();
        deleteUsernameDialog.show();
        // AlertDialog buttons exist only once the dialog is shown, so this lookup has to follow
        // show().
        final Button eraseUsernameButton = deleteUsernameDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Sets the starting state from the current text, so the button is disabled until a match
        // is typed.
        if (usernameInput.getText().toString().equals(overwriteUsername)) {
            eraseUsernameButton.setEnabled(true);
        } else {
            eraseUsernameButton.setEnabled(false);
        }
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit and uses a case-sensitive comparison: with a stored name of
                // "bob", typing "Bob" keeps the button disabled, and deleting one character from a
                // match disables it again.
                if (s.toString().equals(overwriteUsername)) {
                    eraseUsernameButton.setEnabled(true);
                } else {
                    eraseUsernameButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * setSupportActionBar has to come first; getSupportActionBar only returns the toolbar after
     * that call.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Register for Hearthline");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(com.wang.avi.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    private void setupInputFields() {
        usernameFieldValidation = (TextView) findViewById(R.id.username_field_validation_error);
        usernameField = (EditText) findViewById(R.id.username);
        firstnameFieldValidation = (TextView) findViewById(R.id.firstname_field_validation_error);
        firstnameField = (EditText) findViewById(R.id.firstname);
        lastnameFieldValidation = (TextView) findViewById(R.id.lastname_field_validation_error);
        lastnameField = (EditText) findViewById(R.id.lastname);
        passwordFieldValidation = (TextView) findViewById(R.id.password_field_validation_error);
        passwordField = (EditText) findViewById(R.id.password);
        passwordField2 = (EditText) findViewById(R.id.password2);
        processButton = (TextView) findViewById(R.id.process);
        termsAndConditions = (TextView) findViewById(R.id.terms_and_conditions);
        String termsText = "Terms and Conditions";
        String termsString = "I have read and agree to Hearthline's\n";
        // Only the link text becomes clickable. The span starts at the prefix length and ends
        // after the 20-character link text, so with a 38-character prefix it covers indices 38 to
        // 58 and leaves the final '.' at index 58 plain.
        SpannableString termsLink = new SpannableString(termsString + termsText + '.');
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent i = new Intent(Signup.this, TermsOfService.class);
                startActivity(i);
            }
        };
        termsLink.setSpan(clickableSpan, termsString.length(), termsString.length() + termsText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A ClickableSpan receives taps only when the TextView uses LinkMovementMethod; without
        // it, the Terms screen would never open.
        termsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
        termsAndConditions.setText(termsLink);
    }

    /**
     * Each field gets two listeners. Losing focus with invalid text sets the reason, animates the
     * label in and shakes it, and valid text animates it away. During typing, valid text hides the
     * label, while invalid text only refreshes the label's wording without animating it in. The
     * error label therefore appears only on blur or on submit, and disappears as soon as the text
     * becomes valid.
     */
    private void setupEditTextFields() {
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!FieldValidator.validUsername(usernameField.getText().toString())) {
                        usernameFieldValidation.setText(FieldValidator.getInvalidUsernameReason(usernameField.getText().toString()));
                        AnimationManager.animateViewBack(usernameFieldValidation);
                        AnimationManager.shakeView(Signup.this, usernameFieldValidation);
                    } else {
                        AnimationManager.animateViewAway(usernameFieldValidation);
                    }
                }
            }
        });
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The editor's current text is read instead of the CharSequence argument; both
                // hold the same content at this point.
                if (FieldValidator.validUsername(usernameField.getText().toString())) {
                    AnimationManager.animateViewAway(usernameFieldValidation);
                } else {
                    usernameFieldValidation.setText(FieldValidator.getInvalidUsernameReason(usernameField.getText().toString()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        firstnameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!FieldValidator.validFirstname(firstnameField.getText().toString())) {
                        firstnameFieldValidation.setText(FieldValidator.getInvalidFirstnameReason(firstnameField.getText().toString()));
                        AnimationManager.animateViewBack(firstnameFieldValidation);
                        AnimationManager.shakeView(Signup.this, firstnameFieldValidation);
                    } else {
                        AnimationManager.animateViewAway(firstnameFieldValidation);
                    }
                }
            }
        });
        firstnameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (FieldValidator.validFirstname(firstnameField.getText().toString())) {
                    AnimationManager.animateViewAway(firstnameFieldValidation);
                } else {
                    firstnameFieldValidation.setText(FieldValidator.getInvalidFirstnameReason(firstnameField.getText().toString()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        lastnameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!FieldValidator.validLastname(lastnameField.getText().toString())) {
                        lastnameFieldValidation.setText(FieldValidator.getInvalidLastnameReason(lastnameField.getText().toString()));
                        AnimationManager.animateViewBack(lastnameFieldValidation);
                        AnimationManager.shakeView(Signup.this, lastnameFieldValidation);
                    } else {
                        AnimationManager.animateViewAway(lastnameFieldValidation);
                    }
                }
            }
        });
        lastnameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (FieldValidator.validLastname(lastnameField.getText().toString())) {
                    AnimationManager.animateViewAway(lastnameFieldValidation);
                } else {
                    lastnameFieldValidation.setText(FieldValidator.getInvalidLastnameReason(lastnameField.getText().toString()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The password and its confirmation share one error label, passwordFieldValidation.
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!FieldValidator.validPassword(passwordField.getText().toString())) {
                        passwordFieldValidation.setText(FieldValidator.getInvalidPasswordReason(passwordField.getText().toString()));
                        AnimationManager.animateViewBack(passwordFieldValidation);
                        AnimationManager.shakeView(Signup.this, passwordFieldValidation);
                    } else {
                        AnimationManager.animateViewAway(passwordFieldValidation);
                    }
                }
            }
        });
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (FieldValidator.validPassword(passwordField.getText().toString())) {
                    AnimationManager.animateViewAway(passwordFieldValidation);
                } else {
                    passwordFieldValidation.setText(FieldValidator.getInvalidPasswordReason(passwordField.getText().toString()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Leaving the confirmation field re-checks the text of the first password field and shows
        // the result in the shared password label; the two entries are not compared here.
        passwordField2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!FieldValidator.validPassword(passwordField.getText().toString())) {
                        passwordFieldValidation.setText(FieldValidator.getInvalidPasswordReason(passwordField.getText().toString()));
                        AnimationManager.animateViewBack(passwordFieldValidation);
                        AnimationManager.shakeView(Signup.this, passwordFieldValidation);
                    } else {
                        AnimationManager.animateViewAway(passwordFieldValidation);
                    }
                }
            }
        });
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (FieldValidator.validPassword(passwordField.getText().toString())) {
                    AnimationManager.animateViewAway(passwordFieldValidation);
                } else {
                    passwordFieldValidation.setText(FieldValidator.getInvalidPasswordReason(passwordField.getText().toString()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Wires the submit button. Registration starts only when all four validators pass and both
     * password entries are exactly equal; otherwise each invalid field's label is animated in and
     * one dialog lists the reasons.
     */
    private void signupMode() {
        processButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so it does not cover the dialogs that follow.
                ViewUtilities.tryToHideKeyboard(Signup.this);
                String username = usernameField.getText().toString();
                String firstname = firstnameField.getText().toString();
                String lastname = lastnameField.getText().toString();
                String password = passwordField.getText().toString();
                String passwordConfirm = passwordField2.getText().toString();
                if (FieldValidator.validPassword(password) &&
                        FieldValidator.validFirstname(firstname) &&
                        FieldValidator.validLastname(lastname) &&
                        FieldValidator.validUsername(username) &&
                        password.equals(passwordConfirm)) {
                    processUserCreation(username, firstname, lastname, password);
                } else {
                    // Each failing field is handled on its own, so several labels can shake at
                    // once. A password mismatch has no label of its own and appears only in the
                    // dialog.
                    if (!FieldValidator.validUsername(username)) {
                        usernameFieldValidation.setText(FieldValidator.getInvalidUsernameReason(username));
                        AnimationManager.animateViewBack(usernameFieldValidation);
                        AnimationManager.shakeView(Signup.this, usernameFieldValidation);
                    }
                    if (!FieldValidator.validFirstname(firstname)) {
                        firstnameFieldValidation.setText(FieldValidator.getInvalidFirstnameReason(firstname));
                        AnimationManager.animateViewBack(firstnameFieldValidation);
                        AnimationManager.shakeView(Signup.this, firstnameFieldValidation);
                    }
                    if (!FieldValidator.validLastname(lastname)) {
                        lastnameFieldValidation.setText(FieldValidator.getInvalidLastnameReason(lastname));
                        AnimationManager.animateViewBack(lastnameFieldValidation);
                        AnimationManager.shakeView(Signup.this, lastnameFieldValidation);
                    }
                    if (!FieldValidator.validPassword(password)) {
                        passwordFieldValidation.setText(FieldValidator.getInvalidPasswordReason(password));
                        AnimationManager.animateViewBack(passwordFieldValidation);
                        AnimationManager.shakeView(Signup.this, passwordFieldValidation);
                    }
                    // Reasons are concatenated in the order username, first name, last name,
                    // mismatch, password, with a newline added after each unless the text already
                    // ends with one. For example, a reason R becomes "R\n", and when the passwords
                    // differ the text gains "Passwords do not match\n" before the password reason,
                    // which comes last with no newline after it.
                    String reason = "";
                    reason += FieldValidator.getInvalidUsernameReason(username);
                    if (!reason.endsWith("\n")) {
                        reason += "\n";
                    }
                    reason += FieldValidator.getInvalidFirstnameReason(firstname);
                    if (!reason.endsWith("\n")) {
                        reason += "\n";
                    }
                    reason += FieldValidator.getInvalidLastnameReason(lastname);
                    if (!reason.endsWith("\n")) {
                        reason += "\n";
                    }
                    if (!password.equals(passwordConfirm)) {
                        reason += "Passwords do not match";
                    }
                    if (!reason.endsWith("\n")) {
                        reason += "\n";
                    }
                    reason += FieldValidator.getInvalidPasswordReason(password);

                    // The dialog is shown in addition to the per-field labels, so the user sees
                    // every problem even for fields whose labels are off screen.
                    new AlertDialog.Builder(Signup.this)
                            .setMessage(reason)
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
        });
    }

    /**
     * Logs in right after creation. It continues only if the device keys load and the stored
     * username equals the given one ignoring case, so "Alice" matches "alice". Both password keys
     * are then decrypted with the typed password and processAuthentication is called.
     */
    private void processUserLogin(final String username, final String password) {
        final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(Signup.this, "Attempting Login", "Spooling the turboencabulator...");
        progressDialogHandler.setNotCancelable();
        progressDialogHandler.showDialog();
        if (KeyManager.loadDeviceKeys(getApplicationContext()) && KeyManager.getKeys().getUsername().equalsIgnoreCase(username)) {
            try {
                // Both decrypted keys must be in KeyManager before authentication starts. An
                // IOException from either call skips processAuthentication.
                KeyManager.setNormalDecryptedPasswordKey(CCC.ccc_decrypt_passwordkey(KeyManager.getKeys().getNormalPasswordKey(), password));
                KeyManager.setDecryptedPasswordKey(CCC.ccc_decrypt_passwordkey(KeyManager.getKeys().getPrivatePasswordKey(), password));
                processAuthentication(username);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void proceedAsLoggedInUser() {
        // The static dismiss closes the progress dialog opened by the earlier steps before the
        // next screen starts.
        ProgressDialogHandler.dismissDialog();
        Intent mainViewIntent = new Intent(Signup.this, RecentConversations.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so pressing back on
        // RecentConversations cannot return to the signup form.
        mainViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mainViewIntent.putExtra("cloudBackup", true);
        /* Analytics Tracking */
        try {
            PiwikTracker.trackGoal(tracker, Constants.NEW_USER_GOAL);
            if (!MiscUtils.isEmpty(registrationPhone)) {
                PiwikTracker.trackEvent(tracker, "Signup", "Completed", "Via Phone");
            } else {
                PiwikTracker.trackEvent(tracker, "Signup", "Completed", "Via Email");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        startActivity(mainViewIntent);
        // Finishing here removes this activity even if the flags above did not clear it.
        finish();
    }

    /**
     * Shows another non-cancelable progress dialog and runs AuthenticateUser for the username.
     * Only userLoggedIn and error act; orgKeysFetched and updateProgress do nothing in this
     * screen.
     */
    private void processAuthentication(String username) {
        final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(Signup.this, "Attempting Login", "Processing Authentication...");
        progressDialogHandler.setNotCancelable();
        progressDialogHandler.showDialog();
        new AuthenticateUser(username, new AuthenticationCallback() {
            @Override
            public void orgKeysFetched(GetDevice.GetDeviceResponse getDeviceResponse) {

            }

            @Override
            public void userLoggedIn(Challenge.ChallengeResponse challengeResponse) {
                // The session is written from the challenge response and then loaded back, so
                // SessionManager holds the new user's details before RecentConversations opens.
                SessionManager.setSessionDetails(getApplicationContext(),
                        challengeResponse.getUsername(),
                        challengeResponse.getUserID(),
                        challengeResponse.getResourceID(),
                        challengeResponse.getFirstname(),
                        challengeResponse.getLastname(),
                        challengeResponse.getEmail());
                SessionManager.loadSessionDetails(getApplicationContext());
                proceedAsLoggedInUser();
            }

            @Override
            public void updateProgress(String progressStatus) {

            }


            @Override
            public void error(String userDisplayableErrorString, int httpCode) {
                // On failure the progress dialog is closed and the server's message shown; the
                // user remains on the form with the keys already stored.
                ProgressDialogHandler.dismissDialog();
                CustomAlertBuilder alertBuilder = new CustomAlertBuilder(Signup.this);
                alertBuilder.setTitle("User Login Error");
                alertBuilder.setMessage(userDisplayableErrorString);
                alertBuilder.setPositiveButton("OK", null);
                alertBuilder.create().show();
            }
        }, getApplicationContext());
    }

    /**
     * Starts account creation with the form values, the Intent extras and the partial response
     * from any earlier failed attempt. On success, the returned keys are decrypted with the same
     * password, stored, backed up, and then used to log in; on error, the partial response is kept
     * for the next try.
     */
    private void processUserCreation(final String username, String firstname, String lastname, final String password) {
        final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(Signup.this, "Processing Registration", "Bifurcating the ambiplasmic discharge node...");
        progressDialogHandler.setNotCancelable();
        progressDialogHandler.showDialog();
        new CreateNewUser(username, password, firstname, lastname, registrationEmail, registrationPhone, registrationToken, new CreateUserCallback() {
            @Override
            public void userCreated(CreateNewUser.UserRegistrationCryptoReturn userRegistrationCryptoReturn) {
                ProgressDialogHandler.dismissDialog();
                // Empty arrays are the fallback values, so setDeviceKeys never receives null. If
                // the first decryption throws, the second is skipped and both arrays stay empty.
                byte[] decryptedPPK = new byte[]{};
                byte[] decryptedNPK = new byte[]{};
                try {
                    // The PPK comes from the encrypted password key and the NPK from the normal
                    // password key; setDeviceKeys takes them in that same order, after the two
                    // encrypted forms.
                    decryptedPPK = CCC.ccc_decrypt_passwordkey(userRegistrationCryptoReturn.getEncryptedPasswordKey(), password);
                    decryptedNPK = CCC.ccc_decrypt_passwordkey(userRegistrationCryptoReturn.getNormalPasswordKey(), password);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                KeyManager.setDeviceKeys(getApplicationContext(),
                        userRegistrationCryptoReturn.getEncryptedRootKey(),
                        userRegistrationCryptoReturn.getEncryptedSigningKey(),
                        userRegistrationCryptoReturn.getEncryptedMediaKey(),
                        userRegistrationCryptoReturn.getEncryptedDeviceKey(),
                        userRegistrationCryptoReturn.getEncryptedPasswordKey(),
                        userRegistrationCryptoReturn.getNormalPasswordKey(),
                        decryptedPPK, decryptedNPK,
                        userRegistrationCryptoReturn.getRootCertificate(),
                        userRegistrationCryptoReturn.getSigningCertificate(),
                        userRegistrationCryptoReturn.getMediaCertificate(),
                        userRegistrationCryptoReturn.getDeviceCertificate(),
                        username);
                // The stored keys are reloaded before the backup and the login, because
                // KeyManager.getKeys and processUserLogin's username check both read the loaded
                // copy.
                KeyManager.loadDeviceKeys(getApplicationContext());
                KeyRecovery.systemKeyBackup(KeyManager.getKeys(), username, true);
                // The login reuses the username and password that were just registered, so no
                // second prompt appears.
                processUserLogin(username, password);
            }

            @Override
            public void error(String userDisplayableErrorString, PostRegistration.PostRegistrationResponse partialResponseObject) {
                // Saving the partial response here means the next submit passes it into the new
                // CreateNewUser call.
                partialRegistrationObject = partialResponseObject;
                ProgressDialogHandler.dismissDialog();
                CustomAlertBuilder alertBuilder = new CustomAlertBuilder(Signup.this);
                alertBuilder.setTitle("User Creation Error");
                alertBuilder.setMessage(userDisplayableErrorString);
                alertBuilder.setPositiveButton("OK", null);
                alertBuilder.create().show();
            }

            @Override
            public void updateProgress(String progressStatus) {
                // Progress text goes to this call's handler instance, while dismissal uses the
                // static ProgressDialogHandler.dismissDialog.
                progressDialogHandler.updateProgressDialog("Processing Registration", progressStatus);
            }
        }, partialRegistrationObject);
    }
}
