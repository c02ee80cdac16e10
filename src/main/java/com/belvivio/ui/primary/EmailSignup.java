/*
 * Collects an email address, checks it locally, and asks the backend to send a registration email
 * to it. onCreate inflates the layout and binds the three views before it attaches the text
 * watcher and the click handler, because both of those read the bound fields. Typing a valid
 * address hides the inline validation message. Pressing the process button either sends the
 * registration request behind a blocking progress dialog, or, for an invalid address, shows the
 * reason both inline and in a dialog.
 */
package com.belvivio.ui.primary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivio.ConclaveMainApp;
import com.belvivio.api.signup.PostRegistrationToken;
import com.belvivio.ui.dialogs.GenericAlertDialogProvider;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.ui.layout_management.AnimationManager;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.utilities.FieldValidator;
import com.sygnul.sygnul.R;

import org.piwik.sdk.Tracker;
import org.piwik.sdk.extra.TrackHelper;

public class EmailSignup extends AppCompatActivity {

    private Toolbar toolbar;
    private EditText emailField;
    private TextView emailFieldValidation;
    private TextView processButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_email_signup);
        setupToolbar();
        setupInputFields();
        setupEditTextFields();
        signupMode();

        // Records a screen view with the application's tracker every time onCreate runs, which
        // includes recreation after a configuration change.
        Tracker tracker = ((ConclaveMainApp) this.getApplication()).getTracker();
        TrackHelper.track().screen("/conclave-intro/signup-email/").title("Email Signup").with(tracker);
    }

    /**
     * The toolbar's up arrow does the same as the system back button.
     */
    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Register for Conclave");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    private void setupInputFields() {
        emailFieldValidation = (TextView) findViewById(R.id.email_field_validation_error);
        emailField = (EditText) findViewById(R.id.email);
        processButton = (TextView) findViewById(R.id.process);
    }

    private void setupEditTextFields() {
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This only hides the message once the text becomes valid and never shows it again
                // while typing. An invalid edit made after a valid one leaves the message hidden
                // until the next button press.
                if (FieldValidator.validEmail(s.toString())) {
                    AnimationManager.animateViewAway(emailFieldValidation);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    private void signupMode() {
        processButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtilities.tryToHideKeyboard(EmailSignup.this);
                final String email = emailField.getText().toString();

                if (FieldValidator.validEmail(email)) {
                    // email looks good
                    final ProgressDialogHandler dialog = new ProgressDialogHandler(EmailSignup.this, "Register for Conclave", "Sending email...");
                    // Not cancelable, so the dialog stays up until the success or error callback
                    // below dismisses it.
                    dialog.setNotCancelable();
                    dialog.showDialog();

                    // Creating the anonymous request with the email and a null second argument is
                    // the only call made here. Its two overrides are the callbacks, and each
                    // dismisses the progress dialog before showing its own alert.
                    new PostRegistrationToken(email, null) {
                        @Override
                        public void success(PostRegistrationTokenResponse response) {
                            dialog.dismissDialog();
                            GenericAlertDialogProvider.getAlertBuilder(EmailSignup.this)
                                    .setTitle("Email Sent!")
                                    .setMessage("You should be receiving an email shortly that can be used to register for Conclave. " +
                                            "Once you've received the email, click the link inside and select \"Open with Conclave\" to finish registration.")
                                    .setPositiveButton("OK", null).show();

                            // In the dev and local modes, a successful request also opens Signup
                            // straight away, passing the typed email and an empty token instead of
                            // one from the email link.
                            if (ConclaveMainActivity.mode.contentEquals("dev") || ConclaveMainActivity.mode.contentEquals("local")) {
                                Intent signupIntent = new Intent(EmailSignup.this, Signup.class);
                                signupIntent.putExtra("registrationEmail", email);
                                signupIntent.putExtra("registrationToken", "");
                                startActivity(signupIntent);
                            }
                        }

                        @Override
                        public void error(String userDisplayableErrorMsg) {
                            dialog.dismissDialog();
                            GenericAlertDialogProvider.getAlertBuilder(EmailSignup.this)
                                    .setMessage(userDisplayableErrorMsg).setPositiveButton("OK", null).show();
                        }
                    };
                } else {
                    // show the validation message and shake it
                    if (!FieldValidator.validEmail(email)) {
                        // The reason text is set before the view animates back in, so the message
                        // never reappears showing stale text.
                        emailFieldValidation.setText(FieldValidator.getInvalidEmailReason(email));
                        AnimationManager.animateViewBack(emailFieldValidation);
                        AnimationManager.shakeView(EmailSignup.this, emailFieldValidation);
                    }
                    // Wraps the reason in newlines. For a reason R, the empty string first gains
                    // "\n", then R, then a final "\n", giving "\nR\n". If R already ends in a
                    // newline, no second one is added.
                    String errorMsg = "";
                    if (!FieldValidator.validEmail(email)) {
                        if (!errorMsg.endsWith("\n")) {
                            errorMsg += "\n";
                        }
                        errorMsg += FieldValidator.getInvalidEmailReason(email);
                    }
                    if (!errorMsg.endsWith("\n")) {
                        errorMsg += "\n";
                    }
                    // display error message dialog for user
                    new AlertDialog.Builder(EmailSignup.this)
                            .setMessage(errorMsg).setPositiveButton("OK", null).show();
                }
            }
        });
    }
}
