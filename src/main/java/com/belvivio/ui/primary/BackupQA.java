/*
 * Activity that collects three security questions with answers and uses them to back up either the
 * user's keys or the user's password to the server; exactly one boolean intent extra picks which.
 * onCreate reads the extras, sets up the toolbar and static views, then requests the question
 * list, and that request's success or error callback fills the three spinners. Each spinner has
 * its own list, which starts with a blank entry and ends with "Other...". Choosing "Other..."
 * opens a dialog whose text is added to that spinner's list only. The submit button first confirms
 * the password through PasswordCheck, then runs submitKeyBackup or submitPasswordBackup, and
 * confirmationDialog closes the activity only after a success.
 */
package com.belvivio.ui.primary;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvivio.ConclaveMainApp;
import com.belvivio.api.user.KeyBundle;
import com.belvivio.api.user.PasswordBackup;
import com.belvivio.api.user.SecurityQuestions;
import com.belvivio.callbacks.ObjectCallback;
import com.belvivio.callbacks.SudoCallback;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.PasswordCheck;
import com.belvivio.utilities.PiwikTracker;
import com.torvanix.library.CCC;
import com.sygnul.sygnul.R;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.piwik.sdk.Tracker;

public class BackupQA extends AppCompatActivity {
    /**
     * Exactly one of these two flags is expected to be true after getExtras. backupKeys also picks
     * the toolbar title, the description and which submit method runs.
     */
    private boolean backupKeys = false;
    private boolean backupPassword = false;

    private TextView submitKeys;
    private ScrollView scrollView;
    private EditText firstAnswer, secondAnswer, thirdAnswer;
    /**
     * Shared base list: the server's questions or the fallback array, with "Other..." appended as
     * the last entry.
     */
    private ArrayList<String> questionsSet = new ArrayList<>();
    /**
     * Each spinner gets its own list seeded with an empty string at index 0, so a blank entry
     * comes first. A custom question added to one spinner therefore does not appear in the other
     * two.
     */
    private ArrayList<String> questionsList1 = new ArrayList<String>() {{ add(""); }};
    private ArrayList<String> questionsList2 = new ArrayList<String>() {{ add(""); }};
    private ArrayList<String> questionsList3 = new ArrayList<String>() {{ add(""); }};
    private MaterialSpinner firstSpinner, secondSpinner, thirdSpinner;
    private Toolbar toolbar;

    private Tracker tracker;

    /**
     * Intent extra keys read by getExtras; callers set one of them to true.
     */
    public final static String BACKUP_KEYS = "backupKeys";
    public final static String BACKUP_PASSWORD = "backupPassword";

    // Fallback questions used when the server returns none or fails
    private String[] backupQuestions = { "What is the last name of your third grade teacher?",
                                      "What is the name of the person you had your second kiss with?",
                                      "Where were you when you had your first alcoholic beverage?",
                                      "What was the name of your second pet?",
                                      "When you were young, what did you want to be when you grew up?",
                                      "Where were you New Year's Eve 2000?",
                                      "Who was your childhood hero?",
                                      "What is the last name of the first teacher who gave you a failing grade?",
                                      "What was your favorite place to visit as a child?",
                                      "Which phone number do you remember from your childhood?",
                                      "Which is your favorite web browser?" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_backup_qa);
        // The tracker is fetched before getExtras because getExtras reports start events through
        // it. The layout is set before any findViewById call in the setup methods.
        this.tracker = ((ConclaveMainApp) getApplication()).getTracker();

        // getExtras has to run before setupToolbar and setupView, because both branch on
        // backupKeys.
        getExtras();
        setupToolbar();
        setupView();
        retrieveQuestions();

        PiwikTracker.trackView(tracker, "/conclave/backup-qa/", "Backup QA");
    }

    /**
     * Reads the two flags and finishes the activity when there are no extras, when neither flag is
     * set or when both are, e.g. backupKeys=true with backupPassword=true. finish() only schedules
     * closing, so the method still goes on to log start events for whichever flags are true.
     */
    private void getExtras() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            this.backupKeys = extras.getBoolean(BACKUP_KEYS);
            this.backupPassword = extras.getBoolean(BACKUP_PASSWORD);

            if ((!backupKeys && !backupPassword) || (backupKeys && backupPassword)) {
                finish();
            }

            if (backupKeys) {
                PiwikTracker.trackEvent(tracker, "Key Backup", "Started");
            }
            if (backupPassword) {
                PiwikTracker.trackEvent(tracker, "Password Backup", "Started");
            }
        }
        else {
            finish();
        }
    }

    /**
     * The toolbar's Up arrow behaves like the back button, and returning true marks the navigation
     * as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        super.onBackPressed();
        return true;
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Any state other than backupKeys, including the password case, gets the password title.
        String title;
        if (backupKeys) {
            title = "Backup Keys to Conclave";
        }
        else {
            title = "Backup Password to Conclave";
        }

        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(com.wang.avi.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    private void setupView() {
        TextView backupDescr = (TextView) findViewById(R.id.backup_descr);
        if (backupKeys) {
            backupDescr.setText("These questions will be used to encrypt your keys and store them on our server. In the event that you are unable to access your account, you will have the option of answering the questions you chose in order to recover your keys.");
        }
        else {
            backupDescr.setText("The answers to these questions will be used to encrypt your password and store them on our server. In the event that you are unable to access your account, you will have the option of answering the questions you chose in order to recover your password.");
        }

        scrollView = (ScrollView) findViewById(R.id.key_scrollview);
        firstAnswer = (EditText)findViewById(R.id.answer1);
        // Tapping an answer field scrolls it into view inside the scroll view through focusView.
        // The three answer fields share this pattern.
        firstAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusView(firstAnswer);
            }
        });
        secondAnswer = (EditText)findViewById(R.id.answer2);
        secondAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusView(secondAnswer);
            }
        });
        thirdAnswer = (EditText)findViewById(R.id.answer3);
        thirdAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusView(thirdAnswer);
            }
        });

        submitKeys = (TextView) findViewById(R.id.submit_keys);
        submitKeys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is asked for first, and a backup runs only when PasswordCheck
                // reports success; cancelling does nothing. The confirmed password is passed on
                // only for the password backup, because the key backup does not take it.
                new PasswordCheck(BackupQA.this, "Enter Password", "Please confirm your password to submit your backup:", new SudoCallback() {
                    @Override
                    public void success(String password) {
                        if (backupKeys) {
                            submitKeyBackup();
                        }
                        else {
                            submitPasswordBackup(password);
                        }
                    }

                    @Override
                    public void cancelled() { }
                });
            }
        });
    }

    /**
     * The scroll is posted to the ScrollView's queue, so it runs later on the UI thread rather
     * than inside the click handler. It then scrolls smoothly and vertically to the field's top
     * offset, keeping x at 0.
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
     * Builds a SecurityQuestions request whose callbacks decide the question set. Both paths end
     * by appending "Other..." and calling resumeSpinnerSetup, so the spinners are filled only once
     * a callback runs.
     */
    private void retrieveQuestions() {
        SecurityQuestions securityQuestions = new SecurityQuestions() {
            @Override
            public void success(ArrayList<String> questions) {
                // A null or empty server list falls back to the eleven built-in questions. A
                // non-empty list is used as is, and "Other..." is appended to that same list.
                if (questions != null && questions.size() > 0) {
                    questionsSet = questions;
                }
                else {
                    questionsSet = new ArrayList<>(Arrays.asList(backupQuestions));
                }
                questionsSet.add("Other...");
                resumeSpinnerSetup(questionsSet);
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                // On error the message is only logged and the same fallback list is used, so the
                // screen still offers questions.
                Log.e("Error", userDisplayableErrorMsg);
                questionsSet = new ArrayList<>(Arrays.asList(backupQuestions));
                questionsSet.add("Other...");
                resumeSpinnerSetup(questionsSet);
            }
        };
    }

    /**
     * The spinners are looked up here rather than in setupView. Each private list receives the
     * shared questions after its blank entry: with five server questions, each list becomes the
     * blank entry, the five questions and "Other...", seven entries in all.
     */
    private void resumeSpinnerSetup(ArrayList<String> questions) {
        firstSpinner = (MaterialSpinner) findViewById(R.id.question1);
        secondSpinner = (MaterialSpinner) findViewById(R.id.question2);
        thirdSpinner = (MaterialSpinner) findViewById(R.id.question3);

        questionsList1.addAll(questions);
        questionsList2.addAll(questions);
        questionsList3.addAll(questions);

        setupSpinner(firstSpinner, questionsList1);
        setupSpinner(secondSpinner, questionsList2);
        setupSpinner(thirdSpinner, questionsList3);
    }

    /**
     * Sets a fresh adapter on the spinner from its current list and reattaches the listeners.
     * promptUserForQuestion calls this again after adding an entry, so the new item shows up.
     */
    private void setupSpinner(final MaterialSpinner spinner, final ArrayList<String> questions) {
        spinner.setAdapter(constructAdapter(questions));
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the spinner still handles it and
                // opens as usual.
                return false;
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The match ignores case, so a custom question typed as "other..." would also
                // reopen the dialog when selected.
                if (parent.getItemAtPosition(position).toString().equalsIgnoreCase("Other...")) {
                    promptUserForQuestion(spinner, questions);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * The list is copied into an array, so later additions to the list are seen only through a new
     * adapter, which setupSpinner builds.
     */
    private ArrayAdapter<String> constructAdapter(ArrayList<String> questions) {
        String[] questionsArray = new String[questions.size()];
        for (int i = 0; i < questions.size(); i++) {
            questionsArray[i] = questions.get(i);
        }

        ArrayAdapter<String> adapter = new WrapAdapter(this, questionsArray);
        adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);

        return adapter;
    }

    /**
     * The entered text is appended to this spinner's list only, the adapter is rebuilt and the new
     * entry is selected through indexOf, which returns the first match. An empty entry therefore
     * selects index 0, the blank row, and text equal to an existing question selects that earlier
     * row.
     */
    private void promptUserForQuestion(final MaterialSpinner spinner, final ArrayList<String> questions) {
        customQuestionDialog(new ObjectCallback() {
            @Override
            public void success(Object returnedObj) {
                questions.add(returnedObj.toString());
                setupSpinner(spinner, questions);
                spinner.setSelection(questions.indexOf(returnedObj.toString()));
            }

            @Override
            public void error(String reason) { }
        });
    }

    /**
     * Shows a one-line text dialog. OK passes the raw text, possibly empty, to the callback, while
     * Cancel just closes the dialog without calling back, leaving "Other..." selected.
     */
    private void customQuestionDialog(final ObjectCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Custom Question");
        builder.setMessage("Enter your desired question below:");

        final EditText questionInput = new EditText(this);
        questionInput.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(questionInput);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String customQuestion = questionInput.getText().toString();
                callback.success(customQuestion);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void submitPasswordBackup(String password) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Processing");
        progressDialog.setMessage("Encrypting password...");
        progressDialog.show();

        // Questions and answers are read row by row in the same order, so question i pairs with
        // answer i.
        String[] questions = { firstSpinner.getSelectedItem().toString(),
                secondSpinner.getSelectedItem().toString(),
                thirdSpinner.getSelectedItem().toString() };
        String[] answers = { firstAnswer.getText().toString(),
                secondAnswer.getText().toString(),
                thirdAnswer.getText().toString() };
        List<String> qList = Arrays.asList(questions);

        try {
            // The library builds a byte string from the question and answer arrays, then combines
            // it with the confirmed password. The result is sent Base64-encoded without line
            // breaks, together with the question texts but not the answers.
            byte[] secStr = CCC.ccc_gen_security_str(questions, answers);
            byte[] secPassword = CCC.ccc_secure_password(secStr, password);

            // The progress text changes before the request object is created; its callbacks
            // dismiss the dialog and show the outcome.
            progressDialog.setMessage("Sending encrypted password to the server...");

            PasswordBackup passBackup = new PasswordBackup("POST", qList, Base64.encodeToString(secPassword, Base64.NO_WRAP), null, null, null) {
                @Override
                public void success(PasswordBackupResponse response) {
                    progressDialog.dismiss();
                    PiwikTracker.trackEvent(tracker, "Password Backup", "Completed");
                    confirmationDialog("Success!", "Your password has successfully been encrypted with your security questions, and stored on the server.", true);
                }

                @Override
                public void error(String userDisplayableErrorMsg) {
                    progressDialog.dismiss();
                    confirmationDialog("Error", "We were unable to backup your password to the server. Error: " + userDisplayableErrorMsg, false);
                }
            };

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void submitKeyBackup() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Processing");
        progressDialog.setMessage("Submitting security questions...");
        progressDialog.show();

        // Questions map to their answers, and the keys are question texts. Picking the same
        // question in two rows therefore keeps one entry with the later answer, e.g. equal rows
        // one and three send two pairs.
        Map<String, String> securityQA = new HashMap<>();
        securityQA.put(firstSpinner.getSelectedItem().toString(), firstAnswer.getText().toString());
        securityQA.put(secondSpinner.getSelectedItem().toString(), secondAnswer.getText().toString());
        securityQA.put(thirdSpinner.getSelectedItem().toString(), thirdAnswer.getText().toString());

        KeyBundle keyBundle = new KeyBundle(securityQA, "POST", true, SessionManager.getUsername(), null) {
            @Override
            public void success(ArrayList<String> keys) {
                // On success a "cloudBackup" value of 1 is stored with commit, which writes
                // synchronously, before the progress dialog closes.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BackupQA.this);
                prefs.edit().putLong("cloudBackup", 1).commit();

                progressDialog.dismiss();

                confirmationDialog("Success!", "Your keys have successfully been backed up to the server with your security questions.", true);
                PiwikTracker.trackEvent(tracker, "Key Backup", "Completed");
            }

            @Override
            public void error(CurlHTTPResponseObject errorResponse) {
                progressDialog.dismiss();
                // The error dialog shows the HTTP status code and the server's message and does
                // not finish the activity, so the user can submit again.
                confirmationDialog("Error", "There was a problem backing up your keys: " + errorResponse.getHttpResponseCode() + ": " + errorResponse.getServerProvidedErrorMsg(), false);
            }
        };
    }

    /**
     * Pressing OK closes the activity only for a success dialog; an error dialog just closes
     * itself.
     */
    private void confirmationDialog(String title, String message, final boolean success) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (success) {
                    finish();
                }
            }
        });

        builder.show();
    }

    /**
     * Spinner adapter that inflates spinner_item for every row, ignoring convertView, and sets
     * each row's text from its own array. Passing 0 as the resource to the superclass works
     * because both view methods are overridden.
     */
    class WrapAdapter extends ArrayAdapter<String> {
        private Context mContext;
        private String[] mItems;

        public WrapAdapter(Context context, String[] items) {
            super(context, 0, items);
            this.mContext = context;
            this.mItems = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TextView textView = (TextView)LayoutInflater.from(mContext).inflate(R.layout.spinner_item, parent, false);
            textView.setText(mItems[position]);

            return textView;
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            final TextView textView = (TextView)LayoutInflater.from(mContext).inflate(R.layout.spinner_item, parent, false);
            textView.setText(mItems[position]);
            // Turning off single-line mode is posted so it runs after the view is returned,
            // letting long questions wrap across several lines in the drop-down. The closed
            // spinner's view keeps the layout's own setting.
            textView.post(new Runnable() {
                @Override
                public void run() {
                    textView.setSingleLine(false);
                }
            });

            return textView;
        }
    }
}
