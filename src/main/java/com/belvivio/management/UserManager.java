/*
 * Switches the signed-in user between a personal session and an organization session, and runs the
 * flows that invite people to Conclave or to the active organization. Each switch re-authenticates
 * the current SessionManager username, stores the returned identity through SessionManager, and
 * only then reports to the caller's GenericCallback. The invite dialogs check input locally and
 * pass it to inviteNewUser, which shows a blocking progress dialog and swaps it for a result alert
 * when UserInvite reports back. inviteOrgUser follows the same path with OrgInvite, and no state
 * is kept in this class between calls.
 */
package com.belvivio.management;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belvivio.api.auth.Challenge;
import com.belvivio.api.org_account.GetDevice;
import com.belvivio.api.organization.OrgInvite;
import com.belvivio.api.user.UserInvite;
import com.belvivio.callbacks.AuthenticationCallback;
import com.belvivio.callbacks.GenericCallback;
import com.belvivio.key_operations.AuthenticateUser;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.ui.dialogs.GenericAlertDialogProvider;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.belvivio.utilities.CustomAlertBuilder;
import com.belvivio.utilities.MiscUtils;
import com.sygnul.sygnul.R;

import net.rimoto.intlphoneinput.IntlPhoneInput;

/**
 * Holds only static helpers, so callers never create an instance and nothing is shared between
 * calls.
 */
public class UserManager {
    /**
     * Authenticates with the username alone, with no organization ID, and stores the result under
     * the "Personal Mode" label. The callback fires only after the details are stored, so code run
     * from triggerCallback sees the personal session. Errors pass the message on without the HTTP
     * code.
     */
    public static void switchToPersonal(final GenericCallback callback) {
        new AuthenticateUser(SessionManager.getUsername(), new AuthenticationCallback() {
            @Override
            public void userLoggedIn(Challenge.ChallengeResponse challengeResponse) {
                SessionManager.setSessionDetails(
                        ConclaveMainActivity.getAppContext(),
                        challengeResponse.getUsername(),
                        challengeResponse.getUserID(),
                        challengeResponse.getResourceID(),
                        challengeResponse.getFirstname(),
                        challengeResponse.getLastname(),
                        "Personal Mode");
                callback.triggerCallback();
            }
            @Override
            public void error(String userDisplayableErrorString, int httpCode) {
                callback.error(userDisplayableErrorString);
            }
            @Override
            public void updateProgress(String progressStatus) {
                // Progress text is only written to the debug log under a fixed tag and is never
                // shown to the user.
                LogManager.printDebug("TAG", progressStatus);
            }
            @Override
            public void orgKeysFetched(GetDevice.GetDeviceResponse getDevicesResponse) {
                // A personal session has no organization keys to keep, so a device-key response is
                // ignored here.
                return;
            }
        }, ConclaveMainActivity.getAppContext());
    }

    /**
     * Re-authenticates the same username against orgID and replaces the session's organization ID,
     * name, user ID and resource ID with the values the server returns.
     */
    public static void switchToOrg(final String orgID, final GenericCallback callback) {
        new AuthenticateUser(SessionManager.getUsername(), orgID, new AuthenticationCallback() {
            @Override
            public void userLoggedIn(Challenge.ChallengeResponse challengeResponse) {
                // Store the new session details
                SessionManager.setOrgSessionDetails(
                        ConclaveMainActivity.getAppContext(),
                        challengeResponse.getOrganizationID(),
                        challengeResponse.getOrganizationName(),
                        challengeResponse.getUserID(),
                        challengeResponse.getResourceID());
                callback.triggerCallback();
            }
            @Override
            public void error(String userDisplayableErrorString, int httpCode) {
                // The HTTP code is put in front of the message, so 403 with "Access denied"
                // reaches the callback as "403: Access denied".
                callback.error(httpCode + ": " + userDisplayableErrorString);
            }
            @Override
            public void updateProgress(String progressStatus) {
                LogManager.printDebug("TAG", progressStatus);
            }
            @Override
            public void orgKeysFetched(GetDevice.GetDeviceResponse getDevicesResponse) {
                // The keys are stored under the orgID passed to switchToOrg, not an ID from the
                // response. Storing happens before loadOrgKeys is called, so that load has this
                // organization's keys to work with.
                KeyManager.setOrganizationDeviceKeys(ConclaveMainActivity.getAppContext(),
                        orgID,
                        getDevicesResponse.getRoot_key(),
                        getDevicesResponse.getSigning_key(),
                        getDevicesResponse.getMedia_key(),
                        getDevicesResponse.getDevice_key(),
                        getDevicesResponse.getRoot_cert(),
                        getDevicesResponse.getSigning_cert(),
                        getDevicesResponse.getMedia_cert(),
                        getDevicesResponse.getDevice_cert(),
                        getDevicesResponse.getOrg_root_key(),
                        getDevicesResponse.getOrg_signing_key(),
                        getDevicesResponse.getOrg_escrow_key());
                // Load keys into memory
                KeyManager.loadOrgKeys(ConclaveMainActivity.getAppContext());
            }});
    }


    /**
     * Casts context to Activity to get a layout inflater, so any other Context type throws
     * ClassCastException before the dialog opens.
     */
    public static void inviteViaEmail(final Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Invite to Conclave");
        alert.setMessage("Enter an email below to send an invitation to join Conclave:");
        LayoutInflater li = ((Activity) context).getLayoutInflater();
        // Inflated with a null parent because setView below attaches the view to the dialog.
        View promptsView = li.inflate(R.layout.dialog_single_entry, null);
        final EditText emailInput = (EditText) promptsView.findViewById(R.id.single_entry);
        emailInput.setHint("Email");
        alert.setView(promptsView);
        alert.setPositiveButton("Send Invite", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String email = emailInput.getText().toString();
                // The address is checked only when Send Invite is pressed, and the button closes
                // the dialog either way. A bad address therefore shows a separate alert, and the
                // user has to open the invite dialog again.
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    // The phone number is null, so the invite is sent by email only.
                    inviteNewUser(context, email, null);
                } else {
                    GenericAlertDialogProvider.getAlertBuilder(context)
                            .setMessage("Invalid email address.")
                            .setPositiveButton("OK", null)
                            .show();
                }
            }});
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * If myExtras has entries, the first one pre-fills the number and the rest are ignored. If it
     * is empty, the field starts blank.
     */
    public static void inviteViaPhoneNumber(final Context context, String... myExtras) {
        final LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        CustomAlertBuilder phoneNumberDialog = new CustomAlertBuilder(context);
        View dialog = inflater.inflate(R.layout.dialog_phone_number, null);

        phoneNumberDialog.setView(dialog);
        phoneNumberDialog.setTitle("Invite to Conclave");
        phoneNumberDialog.setMessage("Enter the recipient's phone number to invite them to Conclave:");
        // Not cancelable, so a back press or an outside tap won't close it; only the two buttons
        // do.
        phoneNumberDialog.setCancelable(false);
        final IntlPhoneInput phoneInputView = (IntlPhoneInput) dialog.findViewById(R.id.phone_input);

        // Exceptions from setNumber are swallowed, so a pre-fill value that can't be used won't
        // stop the dialog from opening.
        try {
            if (myExtras.length > 0) {
                phoneInputView.setNumber(myExtras[0]);
            }
        } catch (Exception e) {

        }

        phoneNumberDialog.setPositiveButton("Send Invite", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface di, final int id) {
                // Validity is checked again at click time instead of relying only on the button's
                // enabled state.
                if (phoneInputView.isValid()) {
                    String phoneNumber = phoneInputView.getNumber();
                    // The email is null, so the invite goes to the phone number only.
                    inviteNewUser(context, null, phoneNumber);
                } else {
                    MiscUtils.genericLongToast("Invalid phone number");
                }
            }
        });

        // A null listener makes Cancel just close the dialog.
        phoneNumberDialog.setNegativeButton(R.string.cancel, null);

        final AlertDialog phoneNumberAlert = phoneNumberDialog.create();
        phoneNumberAlert.show();
        // enable the positive button initially only if the number is valid
        phoneNumberAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(phoneInputView.isValid());
        // Keeps Send Invite enabled only while the number is valid, updating on each validity
        // change as the user edits.
        phoneInputView.setOnValidityChange(new IntlPhoneInput.IntlPhoneInputListener() {
            @Override
            public void done(View view, boolean isValid) {
                if (isValid) {
                    phoneNumberAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    phoneNumberAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
    }

    /**
     * Callers here pass either an email or a phone number and leave the other null. The progress
     * dialog can't be cancelled, so it stays up until success or error runs.
     */
    public static void inviteNewUser(final Context context, String email, String phoneNumber) {
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage("Sending invitation...");
        progress.setCancelable(false);
        progress.show();

        new UserInvite(email, phoneNumber) {
            @Override
            public void success () {
                // Dismisses the progress dialog only if it is still showing, so a dialog that has
                // already closed is left alone.
                if ( (progress != null) && progress.isShowing() ){
                    progress.dismiss();
                }
                // The result alert uses the same context as the progress dialog and only needs an
                // OK button to close.
                new CustomAlertBuilder(context)
                        .setTitle("Invite to Conclave")
                        .setMessage("Invitation sent!")
                        .setPositiveButton("OK", null)
                        .show();
            }

            @Override
            public void error(String error) {
                if ( (progress != null) && progress.isShowing() ){
                    progress.dismiss();
                }
                new CustomAlertBuilder(context)
                        .setTitle("Invite to Conclave")
                        .setMessage("Invitation failed to send: " + error)
                        .setPositiveButton("Close", null)
                        .show();
            }
        };
    }

    /**
     * Same progress-then-alert pattern as inviteNewUser, but it sends an email and a user ID
     * through OrgInvite.
     */
    public static void inviteOrgUser(final Context context, String email, String userID) {
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage("Sending invitation...");
        progress.setCancelable(false);
        progress.show();

        new OrgInvite(email, userID) {
            @Override
            public void success() {
                if ( (progress != null) && progress.isShowing() ){
                    progress.dismiss();
                }
                // The title reads the active organization name when the response arrives, so it
                // names whichever organization is active at that moment.
                new CustomAlertBuilder(context)
                        .setTitle("Invitation to " + SessionManager.getActiveOrganizationName())
                        .setMessage("Invitation sent! The recipient will now be able to join your organization using the link in their email.")
                        .setPositiveButton("OK", null)
                        .show();
            }
            @Override
            public void error(String error) {
                if ( (progress != null) && progress.isShowing() ){
                    progress.dismiss();
                }
                // The failure alert uses the same organization-name title as the success alert and
                // shows the error text after a fixed prefix.
                new CustomAlertBuilder(context)
                        .setTitle("Invitation to " + SessionManager.getActiveOrganizationName())
                        .setMessage("Invitation failed to send: " + error)
                        .setPositiveButton("Close", null)
                        .show();
            }
        };
    }
}
