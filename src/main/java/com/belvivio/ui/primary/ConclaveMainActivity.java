/*
 * Entry activity. It stores the application context, waits for NativeLibraryManager to report that
 * the native libraries are loaded, then merges the intent's extras with any link's query
 * parameters and routes. A start carrying orgid, with a logged-in user and stored device keys,
 * first joins that organization and continues whether or not the join succeeds. open starts the
 * screen chosen by screenFor, stacks the welcome screen on top while its preference is still true,
 * and finishes this activity.
 */
package com.belvivio.ui.primary;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;


import com.belvivio.callbacks.GenericCallback;
import com.belvivio.callbacks.JoinOrganizationCallback;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.key_operations.organizations.JoinOrganization;
import com.belvivio.management.LogManager;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.utilities.MiscUtils;
import com.sygnul.sygnul.BuildConfig;
import com.torvanix.library.NativeLibraryManager;

public class ConclaveMainActivity extends AppCompatActivity {

    //Server mode ("local", "dev" or "prod"): picks the server in SessionManager
    public static String mode = BuildConfig.SERVER_MODE;

    //Application wide context (null until the app has been started through this activity)
    private static Context appContext;

    /**
     * KeyManager reads this to store the decrypted normal password key.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so that code reached from route can find the context.
        setAppContext(getApplicationContext());

        //Start-up continues once the native libraries (crypto, curl, XMPP) are loaded
        new NativeLibraryManager(this, new GenericCallback() {
            @Override
            public void triggerCallback() {
                // route starts activities and shows dialogs, so it is run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        route();
                    }
                });
            }

            @Override
            public void error(final String errMsg) {
                LogManager.printError("ConclaveMainActivity", errMsg);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MiscUtils.simpleAlertWithTitle(ConclaveMainActivity.this, "Error", errMsg);
                    }
                });
            }
        });
    }

    private void route() {
        // The extras are copied, so the query parameters added below change the copy and not the
        // intent's own bundle.
        Bundle extras = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        //Email links (registration, recovery) carry their values as query parameters
        Uri link = getIntent().getData();
        // Only a hierarchical URI has query parameters; getQueryParameterNames would throw on an
        // opaque one.
        if (link != null && link.isHierarchical()) {
            // A query parameter overwrites an extra of the same name. Example:
            // ?recoverPassword=true&email=x gives a boolean recoverPassword of true and a string
            // email of x.
            for (String key : link.getQueryParameterNames()) {
                String value = link.getQueryParameter(key);
                //Flags (e.g. recoverPassword=true) are read as booleans
                if ("true".equals(value) || "false".equals(value))
                    extras.putBoolean(key, Boolean.parseBoolean(value));
                else
                    extras.putString(key, value);
            }
        }

        // The session must be loaded before getUserIDBasedOnSession is read here and in screenFor.
        // loadDeviceKeys runs only when the first two conditions hold, and it also loads the keys
        // into memory.
        SessionManager.loadSessionDetails(getApplicationContext());
        //An organization's invitation link: the logged-in user joins it before going on
        if (extras.containsKey("orgid") && !SessionManager.getUserIDBasedOnSession().isEmpty()
                && KeyManager.loadDeviceKeys(getApplicationContext())) {
            joinOrganization(extras);
        } else {
            open(extras);
        }
    }

    private void joinOrganization(final Bundle extras) {
        // The dialog cannot be cancelled, so the user waits for the join result before anything
        // else opens.
        final ProgressDialogHandler progress = new ProgressDialogHandler(this, "Joining organization...");
        progress.setNotCancelable();
        progress.showDialog();
        // getString returns null for ehash or email when the link did not carry them.
        new JoinOrganization(extras.getString("orgid"), extras.getString("ehash"), extras.getString("email"), new JoinOrganizationCallback() {
            @Override
            public void updateProgress(String msg) {
                progress.updateProgressDialog(msg);
            }

            @Override
            public void organizationJoined(JoinOrganization.GeneratedOrganizationKeyBundle generatedOrganizationKeyBundle) {
                progress.dismissDialog();
                open(extras);
            }

            @Override
            public void error(String errMsg) {
                progress.dismissDialog();
                // On failure the user dismisses the message, and the requested screen still opens.
                MiscUtils.onClickMessageWithTitle(ConclaveMainActivity.this, "Unable to join organization", errMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        open(extras);
                    }
                });
            }
        });
    }

    private void open(Bundle extras) {
        Intent next = new Intent(this, screenFor(extras));
        next.putExtras(extras);
        startActivity(next);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Started after the target screen, so it sits on top of it. The default of true shows it
        // until the preference has been set false.
        if (prefs.getBoolean(WelcomeScreen.KEY_WELCOME_SCREEN, true)) {
            startActivity(new Intent(this, WelcomeScreen.class));
        }
        // Finishing removes this activity, so Back does not return to it.
        finish();
    }

    //The screen that reads the extras this start came with; Login reads the rest (conversation, upload, recovery)
    private Class<?> screenFor(Bundle extras) {
        // The checks run in order. A registration token wins even for a logged-in user, and
        // without a session only Signup or Login can be chosen. Example: a logged-in start with
        // both sendUri and userID goes to GroupChatList.
        if (extras.containsKey("registrationToken")) {
            return Signup.class;
        } else if (SessionManager.getUserIDBasedOnSession().isEmpty()) {
            return Login.class;
        } else if (extras.containsKey("sendLink") || extras.containsKey("sendUri")) {
            return GroupChatList.class;
        } else if (extras.containsKey("userID")) {
            return UserProfile.class;
        } else if (extras.containsKey("deviceName")) {
            return Devices.class;
        } else if (extras.containsKey("sms_conversation_id")) {
            return SMSConversation.class;
        }
        // Also reached by a logged-in start with none of the extras above.
        return Login.class;
    }
}
