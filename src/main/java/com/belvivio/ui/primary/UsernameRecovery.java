/*
 * Lets a user request an email containing their username. onCreate inflates the shared email form,
 * relabels it through setupToolbar and setupInputFields, attaches live validation in
 * setupEditTextFields and wires the submit button in signupMode. A valid address starts a
 * ForgotUsername request whose success and error overrides close the progress dialog and report
 * the outcome. An invalid address shows the reason inline and in a popup. The analytics tracker is
 * fetched at the end of onCreate and read only inside the success callback.
 */
package com.belvivio.ui.primary;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.belvivio.api.auth.ForgotUsername;
import com.belvivio.ui.dialogs.GenericAlertDialogProvider;
import com.belvivio.ui.layout_management.AnimationManager;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.utilities.FieldValidator;
import com.belvivio.utilities.PiwikTracker;
import com.sygnul.sygnul.R;

import org.piwik.sdk.Tracker;

public class UsernameRecovery extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView emailFieldValidation, processButton, emailTextView;
    private EditText emailField;

    /**
     * Obtained from the application object in onCreate and used only by the success callback,
     * which runs after a later click, so it is assigned by then.
     */
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same layout serves the email sign-up screen; setupInputFields overwrites its prompt
        // text for this use.
        setContentView(com.sygnul.sygnul.R.layout.view_email_signup);

        setupToolbar();
        setupInputFields();
        setupEditTextFields();
        signupMode();

        tracker = ((ConclaveMainApp) getApplication()).getTracker();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button; returning true reports the
        // navigation as handled.
        onBackPressed();
        return true;
    }

    private void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Forgot Username");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up indicator is a back-arrow drawable taken from a library's resource class rather
        // than this app's R.
        getSupportActionBar().setHomeAsUpIndicator(com.wang.avi.R.drawable.abc_ic_ab_back_mtrl_am_alpha);

    }

    private void setupInputFields(){
        emailFieldValidation = (TextView) findViewById(R.id.email_field_validation_error);

        emailTextView = (TextView) findViewById(R.id.email_textview);
        emailTextView.setText("Enter your email below to retrieve your username:");

        emailField = (EditText) findViewById(R.id.email);

        processButton = (TextView) findViewById(R.id.process);
    }

    private void setupEditTextFields(){
        // Only hides the error line once the typed address becomes valid; it never shows it again,
        // which happens only when the submit button is pressed with an invalid address.
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (FieldValidator.validEmail(s.toString())) {
                    AnimationManager.animateViewAway(emailFieldValidation);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void signupMode(){
        processButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so the progress dialog or error popup is not
                // covered by it.
                ViewUtilities.tryToHideKeyboard(UsernameRecovery.this);
                final String email = emailField.getText().toString();

                if (FieldValidator.validEmail(email)) {
                    // Non-cancelable, so the user cannot dismiss it while the request is pending;
                    // each of the two callbacks below dismisses it before showing its own dialog.
                    final ProgressDialog progressDialog = new ProgressDialog(UsernameRecovery.this);
                    progressDialog.setMessage("Sending email...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // The request is created as an anonymous subclass; no reference to it is kept,
                    // and its success or error override handles the outcome.
                    new ForgotUsername(email, null) {
                        @Override
                        public void success() {
                            progressDialog.dismiss();
                            // The event is tracked only after the server accepts the request, not
                            // when the button is pressed.
                            PiwikTracker.trackEvent(tracker, "Forgot Username", "Started", "Via Email");
                            GenericAlertDialogProvider.getAlertBuilder(UsernameRecovery.this)
                                    .setTitle("Email Sent!")
                                    .setMessage("In just a moment, you should receive an email containing your username. \n\nSelect \"OK\" to be redirected to the login page.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent loginIntent = new Intent(UsernameRecovery.this, Login.class);
                                            startActivity(loginIntent);
                                        }
                                    })
                                    .setNegativeButton("Close", null)
                                    .show();
                        }

                        @Override
                        public void error(String userDisplayableErrorMsg) {
                            progressDialog.dismiss();
                            GenericAlertDialogProvider.getAlertBuilder(UsernameRecovery.this)
                                    .setTitle("Error")
                                    .setMessage(userDisplayableErrorMsg)
                                    .setPositiveButton("Close", null)
                                    .show();
                        }
                    };
                } else {
                    // Shows the reason on the inline error line, brings that line back into view
                    // and shakes it to draw attention.
                    if (!FieldValidator.validEmail(email)) {
                        emailFieldValidation.setText(FieldValidator.getInvalidEmailReason(email));
                        AnimationManager.animateViewBack(emailFieldValidation);
                        AnimationManager.shakeView(UsernameRecovery.this, emailFieldValidation);
                    }

                    // Builds the popup text so that the reason sits between newlines. For a reason
                    // "Invalid email", the empty message first gets "\n", then the reason, and the
                    // final check adds a trailing "\n", giving "\nInvalid email\n".
                    String message = "";

                    if (!FieldValidator.validEmail(email)) {
                        if (!message.endsWith("\n")) message += "\n";
                        message += FieldValidator.getInvalidEmailReason(email);
                    }
                    if (!message.endsWith("\n")) message += "\n";

                    // Uses a plain AlertDialog builder rather than GenericAlertDialogProvider, so
                    // this popup may look different from the success and error dialogs.
                    AlertDialog.Builder popup = new AlertDialog.Builder(UsernameRecovery.this)
                            .setMessage(message)
                            .setPositiveButton("Close", null);
                    popup.show();
                }
            }
        });
    }
}
