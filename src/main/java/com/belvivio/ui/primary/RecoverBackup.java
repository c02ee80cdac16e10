package com.belvivio.ui.primary;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvivio.ConclaveMainApp;
import com.belvivio.api.user.KeyRetrieval;
import com.belvivio.callbacks.GenericCallback;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.KeyRecovery;
import com.belvivio.management.DeviceManager;
import com.belvivio.utilities.MiscUtils;
import com.belvivio.utilities.PiwikTracker;
import com.torvanix.library.CCC;
import com.sygnul.sygnul.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * In this activity, the user is asked to enter the answers to three security
 * questions. When recovering a password, the answers are used to decrypt the
 * backup password locally. Otherwise the answers are sent to the server; if
 * they match, a recovery device is sent back to the server.
 */
public class RecoverBackup extends AppCompatActivity {
    /***********************************************************************
     * Class Variables
     ***********************************************************************/

    /** The extras bundle KEY for passing a username into this activity. */
    public static final String USERNAME_KEY = "username";

    /** The extras bundle KEY for passing in a list of relevant sec questions */
    public static final String QUESTIONS_KEY = "securityQuestions";

    /** The extras bundle KEY for passing in the user's encrypted secret password */
    public static final String SEC_PASSWORD_KEY = "secPassword";


    /***********************************************************************
     * Instance Variables
     ***********************************************************************/

    /** True if password recovery, false if dev key recovery */
    private boolean recoverPassword = false;

    /** The user's username. */
    private String username;

    /** The base 64 encoded secret password (to be decrypted) */
    private String secPassword;

    /** List of three security questions */
    private ArrayList<String> questions;

    // GUI references

    private Toolbar toolbar;

    private ScrollView scrollView;
    
    private TextView firstQuestion;
    private TextView secondQuestion;
    private TextView thirdQuestion;

    private EditText firstAnswer;
    private EditText secondAnswer;
    private EditText thirdAnswer;

    private TextView submitAnswers;
    
    /***********************************************************************
     * Activity Lifecycle Methods
     ***********************************************************************/

    /**
     * Complete the inflation of the Activity instance.
     *
     * @param savedInstanceState Saved state of the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate activity view
        setContentView(R.layout.view_recover_keys);

        // Parse username, questions and secret password from extras
        this.username = getIntent().getStringExtra("username");
        this.questions = getIntent().getStringArrayListExtra("securityQuestions");
        this.secPassword = getIntent().getStringExtra("secPassword");
        this.recoverPassword = secPassword != null && secPassword.length() > 0;

        // Setup the action bar
        setupToolbar();
        // Setup the view
        setupView();
    }


    @Override
    public boolean onSupportNavigateUp() {
        super.onBackPressed();

        return true;
    }

    /***********************************************************************
     * Private API
     ***********************************************************************/

    /**
     * Setup the action-bar title and status.
     */
    private void setupToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Recovering password, or device keys
        if (recoverPassword) {
            getSupportActionBar().setTitle("Recover Password");
        }
        else {
            getSupportActionBar().setTitle("Recover Keys");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(com.wang.avi.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    /**
     * Setup references to GUI elements.
     */
    private void setupView() {
        this.scrollView = (ScrollView) findViewById(R.id.key_scrollview);

        // Set the backup description text, based on what we're recovering
        TextView backupDescr = (TextView) findViewById(R.id.backup_descr);
        if (recoverPassword) {
            backupDescr.setText("Please answer your three security questions to begin recovering your password.");
        }
        else {
            backupDescr.setText("Please answer your three security questions to begin recovering your backup keys.");
        }

        // Find and set the question labels
        this.firstQuestion = (TextView) findViewById(R.id.question1_label);
        this.secondQuestion = (TextView) findViewById(R.id.question2_label);
        this.thirdQuestion = (TextView) findViewById(R.id.question3_label);
        this.firstQuestion.setText(questions.get(0));
        this.secondQuestion.setText(questions.get(1));
        this.thirdQuestion.setText(questions.get(2));

        // Scroll and focus on the first answer when it's clicked
        this.firstAnswer = (EditText) findViewById(R.id.answer1);
        this.firstAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusView(firstAnswer);
            }
        });

        // Scroll and focus on the second answer when it's clicked
        this.secondAnswer = (EditText) findViewById(R.id.answer2);
        this.secondAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusView(secondAnswer);
            }
        });

        // Scroll and focus on the third answer when it's clicked
        this.thirdAnswer = (EditText) findViewById(R.id.answer3);
        this.thirdAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusView(thirdAnswer);
            }
        });

        // When clicked, submit the answers provided by the user.
        this.submitAnswers = (TextView) findViewById(R.id.submit_answers);
        this.submitAnswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAnswers();
            }
        });
    }

    /**
     * Focus on the given view (essentially scroll if necessary).
     */
    private void focusView(final EditText editText) {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, editText.getTop());
            }
        });
    }

    /**
     * Use the provided answers either to decrypt the secret password locally,
     * or to request a recovery device from the server.
     */
    private void submitAnswers() {
        // Show loading dialog
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle("Processing");
        progress.setMessage("Verifying security question answers...");
        progress.show();

        // If we're recovering a password, decrypt it locally
        if (recoverPassword) {
            // First, collect the security questions
            String[] secQs = {
                firstQuestion.getText().toString(),
                secondQuestion.getText().toString(),
                thirdQuestion.getText().toString()
            };

            // Second, collect the security answers
            String[] secAs = {
                firstAnswer.getText().toString(),
                secondAnswer.getText().toString(),
                thirdAnswer.getText().toString()
            };

            // Third, recover the password with the crypto library
            try {
                byte[] secStr = CCC.ccc_gen_security_str(secQs, secAs);
                byte[] recoveredPassword = CCC.ccc_recover_password(secStr, Base64.decode(secPassword, Base64.NO_WRAP));
                String recoveredPasswordString = new String(recoveredPassword);

                // Fourth, if successful, show the recovered password to the user
                displayPasswordToUser(recoveredPasswordString);

            } catch (IOException e) {
                e.printStackTrace();
            }
            progress.dismiss();
        }

        // Otherwise, recover a device key
        else {
            // Generate a map from question to answer
            final Map<String, String> securityQA = new HashMap<>();
            securityQA.put(firstQuestion.getText().toString(), firstAnswer.getText().toString());
            securityQA.put(secondQuestion.getText().toString(), secondAnswer.getText().toString());
            securityQA.put(thirdQuestion.getText().toString(), thirdAnswer.getText().toString());

            // Submit key recovery request
            new KeyRetrieval(username, null, securityQA) {
                @Override
                public void success(Response recoveryDevice) {
                    progress.dismiss();
                    generateRecoveryDevice(recoveryDevice);
                }

                // Display error message to user and dismiss progress-dialog
                @Override
                public void error(CurlHTTPResponseObject response) {
                    progress.dismiss();

                    // Display error
                    confirmationDialog("Error", response.getHttpResponseCode() + ": " + response.getServerProvidedErrorMsg(), false);
                }
            };
        }
    }

    /**
     * Save the retrieved key bundle, ask the user to confirm their password and
     * post the recovery device.
     */
    private void generateRecoveryDevice(final KeyRetrieval.Response recoveryDevice) {
        // Save the key bundle to the filesystem
        if (!recoveryDevice.saveKeyBundle()) {
            MiscUtils.simpleAlert(this, "Unable to save key bundle. Please manage your device storage and try again later.");
        }

        // Display password confirm dialog
        else {
            // Prompt users for password
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Set title and message
            builder.setTitle("Confirm Password");
            builder.setMessage("Confirm your password to finish the key recovery process.");

            // Get the layout inflater
            LayoutInflater inflater = getLayoutInflater();

            // Inflate layout and give it a reference to the UI
            View passwordDialog = inflater.inflate(R.layout.dialog_enter_password, null);
            final EditText passwordInput = (EditText) passwordDialog.findViewById(R.id.password_entry);

            // Set the view
            builder.setView(passwordDialog);

            // Submit button
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                // On click,
                public void onClick(DialogInterface dialog, int which) {

                    // Get the entered password
                    String userPassword = passwordInput.getText().toString();

                    try {
                        // first, load the device keys
                        KeyManager.loadDeviceKeys(ConclaveMainActivity.getAppContext());
                        byte[] decryptedNPK = CCC.ccc_decrypt_passwordkey(
                                KeyManager.getKeys().getNormalPasswordKey(),
                                userPassword
                        );

                        byte[] decryptedPPK = CCC.ccc_decrypt_passwordkey(
                                KeyManager.getKeys().getPrivatePasswordKey(),
                                userPassword
                        );

                        // second, store the decrypted password keys
                        KeyManager.getKeys().setUserDecryptedPrivatePasswordKey(decryptedPPK);
                        KeyManager.getKeys().setUserDecryptedNormalPasswordKey(decryptedNPK);


                        // if the normal password key is empty, then we have an incorrect password.
                        // delete the saved files.
                        if (decryptedNPK == null || decryptedNPK.length == 0) {
                            MiscUtils.simpleAlert(RecoverBackup.this, "Incorrect password");
                            MiscUtils.deleteRecursive(getFilesDir());
                        }

                        // otherwise proceed to send this device up
                        else {
                            KeyManager.setNormalDecryptedPasswordKey(decryptedNPK);

                            // third, send the recovery device to the server
                            new DeviceManager().postRecoveryDevice(recoveryDevice, userPassword, new GenericCallback() {
                                // Display success dialog.
                                public void triggerCallback() {
                                    // save a brand new system keys backup
                                    KeyManager.clearDeviceKeys(RecoverBackup.this);
                                    KeyRecovery.systemKeyBackup(KeyManager.getKeys(), username, false);

                                    // display success and allow calling function to reattempt login.
                                    confirmationDialog("Success", "Your key bundle has successfully been recovered. You may now reattempt to log in.", true);
                                    PiwikTracker.trackEvent(((ConclaveMainApp) getApplication()).getTracker(),
                                            "Key Recovery", "Completed");
                                }

                                // Display an error.
                                @Override
                                public void error(String errorReason) {
                                    MiscUtils.simpleAlert(RecoverBackup.this, errorReason);
                                }
                            });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Set negative response
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            // Show the dialog
            builder.show();
        }
    }

    /**
     * Given a plaintext password, display it to the user in an AlertDialog.
     * @param password The plaintext password to display.
     */
    private void displayPasswordToUser(String password) {
        // Show the recovered password
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set title and message
        builder.setTitle("Your Recovered Password");
        builder.setMessage("Your decrypted backup password is shown below. Select the eyeball icon to unmask the password.\n\nWe recommend changing your password to something you will remember once you're logged in again. When you are ready, click \"Return to Login\" to be taken back to the login page.\n");

        PiwikTracker.trackEvent(((ConclaveMainApp) getApplication()).getTracker(),
                "Password Recovery", "Completed");


        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();

        // Inflate layout and give it a reference to the UI
        View passwordDialog = inflater.inflate(R.layout.dialog_enter_password, null);
        final EditText passwordInput = (EditText) passwordDialog.findViewById(R.id.password_entry);

        // Set the password & disable editing
        passwordInput.setText(password);
        passwordInput.setFocusable(false);

        // Set the view
        builder.setView(passwordDialog);

        // Submit button
        builder.setPositiveButton("Return to Login", new DialogInterface.OnClickListener() {

            // On click, simply return to the login page
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                RecoverBackup.super.onBackPressed();
            }
        });

        // Show the dialog
        builder.show();
    }

    /**
     * Show a message dialog; on success, close this activity when it is confirmed.
     */
    private void confirmationDialog(String title, String message, final boolean success) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set title and message
        builder.setTitle(title);
        builder.setMessage(message);


        // OK button
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // If success
                if (success) {
                    finish();
                }
            }
        });

        // Show the dialog
        builder.show();
    }

}
