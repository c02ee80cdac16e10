/*
 * Changes the user's password in several asynchronous stages that share static state.
 * beginChangePassword first confirms that this device belongs to every organization.
 * passwordDialog collects the passwords and checks them on a background thread, then
 * cryptoChangePassword has CCC re-encrypt the key set under the new password. cryptoReturn
 * decrypts the new password keys, saves and reloads the keys, and backs them up. It then starts a
 * server chain, removeOldDevices, then removeKeyBundle, then removePasswordBackup, where each step
 * starts the next on success and reports the first error instead. Because the fields are static,
 * passwordDialog must set progress before cryptoReturn runs, and only one change can be in flight
 * at a time.
 */
package com.belvivio.management;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belvivio.api.user.DeviceReset;
import com.belvivio.api.user.GetOrganizations;
import com.belvivio.api.user.KeyBundle;
import com.belvivio.api.user.PasswordBackup;
import com.belvivio.callbacks.GenericCallback;
import com.belvivio.callbacks.ProgressCallback;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.KeyRecovery;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.models.ConclaveOrganization;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.belvivio.utilities.CustomAlertBuilder;
import com.torvanix.library.CCC;
import com.sygnul.sygnul.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class handles password changes
 */
public class NewPassword {

    /**
     * Set by cryptoChangePassword so that cryptoReturn, which receives only the new encrypted
     * keys, can decrypt them with the new password.
     */
    private static String newPassword;
    /**
     * Starts empty, is filled by cryptoReturn, is installed into KeyManager before each server
     * step, and is set to null once removePasswordBackup finishes either way.
     */
    private static byte[] decryptedPPK = new byte[0];
    /**
     * Stored by passwordDialog because cryptoReturn is a shared static callback with no other way
     * to reach the caller's progress callback.
     */
    private static ProgressCallback progress;

    public static void beginChangePassword(Context context, final GenericCallback callback) {
        // This local dialog is separate from the static progress field of the same name.
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage("Verifying eligibility to change password...");
        progress.show();
        //Check to ensure that all organizations that this user is in are on this device
        new GetOrganizations(false) {
            @Override
            public void success(GetOrganizationsResponse getOrganizationsResponse) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                // If the list is empty, the loop is skipped and the check passes; the first
                // organization without this device ends the check with an error.
                List<ConclaveOrganization> organizations = new ArrayList<>(getOrganizationsResponse.getSygnulOrganizations().values());
                for (ConclaveOrganization org : organizations) {
                    if (! org.isDeviceInOrg()) {
                        callback.error("This device does not have access to all of the organizations in which you are a member. Please add this device to all available organizations before " +
                                "re-attempting to change your password");
                        return;
                    }
                }
                // Reached only when every organization includes this device.
                callback.triggerCallback();
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                callback.error("Unable to complete verification of device: " + userDisplayableErrorMsg);
            }
        };
    }

    public static void passwordDialog(Context context, final ProgressCallback callback) {
        final Activity activity = (Activity) context;
        // Must be set here before cryptoReturn can run, because cryptoReturn reports only through
        // this field.
        progress = callback;
        //get dialog box layout template
        CustomAlertBuilder builder = new CustomAlertBuilder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View changePasswordDialog = inflater.inflate(R.layout.dialog_change_password, null);

        final EditText currentPassword = (EditText) changePasswordDialog.findViewById(R.id.current_password);
        final EditText newPassword = (EditText) changePasswordDialog.findViewById(R.id.new_password);
        final EditText newPasswordConfirm = (EditText) changePasswordDialog.findViewById(R.id.new_password_confirm);

        //apply layout to dialog
        builder.setView(changePasswordDialog);
        //set title
        builder.setTitle("Change Password");

        // Add the buttons
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel passes no message and true, the same flag the final success message in
                // removePasswordBackup uses.
                callback.trigger(null, true);
            }
        });
        builder.setPositiveButton("Confirm Password Change", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                callback.trigger("Encrypting keys with new password...", false);
                // The password checks and key operations run on this thread, so callback.error and
                // cryptoChangePassword are called off the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            //Verify that current password is correct
                            byte[] decryptedPassword = CCC.ccc_decrypt_passwordkey(KeyManager.getKeys().getPrivatePasswordKey(), currentPassword.getText().toString());
                            String newPW = newPassword.getText().toString();
                            String newPWConfirm = newPasswordConfirm.getText().toString();
                            // Checks run in this order: wrong current password, then a mismatch,
                            // then length. Example: a correct current password with "abc" typed in
                            // both new fields gives the 8-character error.
                            if (decryptedPassword == null || decryptedPassword.length == 0) {
                                callback.error("Current password was incorrect. Please try again.");
                            } else if (!newPW.equals(newPWConfirm)) {
                                callback.error("New password entries did not match. Please try again.");
                            } else if (newPW.length() < 8 || newPWConfirm.length() < 8) {
                                callback.error("New password must be at least 8 characters long.");
                            } else {
                                cryptoChangePassword(currentPassword.getText().toString(), newPW, callback);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        }
        );
        //dialog is not cancel-able
        builder.setCancelable(false);
        //create dialog
        AlertDialog editDialog = builder.create();
        //show dialog
        editDialog.show();
    }

    private static void cryptoChangePassword(String oldPassword, String newPassword, final ProgressCallback progress) {
        // Saved for cryptoReturn, which runs from CCC's callback.
        NewPassword.newPassword = newPassword;
        try {
            // Passes the old and new passwords, both password keys and all four encrypted keys;
            // CCC delivers the re-encrypted set to cryptoReturn.
            CCC.ccc_sudo_change_password(oldPassword, newPassword, KeyManager.getKeys().getPrivatePasswordKey(), KeyManager.getKeys().getNormalPasswordKey(), KeyManager.getKeys().getEncryptedRootKey(), KeyManager.getKeys().getEncryptedSigningKey(), KeyManager.getKeys().getEncryptedDeviceKey(), KeyManager.getKeys().getEncryptedMediaKey(), cryptoReturn);
        } catch (IOException e) {
            e.printStackTrace();
            progress.error("Unable to perform crypto operation.");
        }
    }

    private static CCC.SudoChangePasswordReturn cryptoReturn = new CCC.SudoChangePasswordReturn() {
        @Override
        public void callback(byte[] newEncPW, byte[] newEncNPK, byte[] newEncRK, byte[] newEncSigKey, byte[] newEncDevKey, byte[] newEncMedKey) {
            // The certificates stay the same; they are read only so they can be saved again with
            // the new keys.
            String signingCert = KeyManager.getKeys().getSigningCert();
            String mediaCert = KeyManager.getKeys().getMediaCert();
            String deviceCert = KeyManager.getKeys().getDeviceCert();
            String rootCert = KeyManager.getKeys().getRootCert();

            progress.trigger("Updating key bundle...", false);

            byte[] decryptedNPK;
            try {
                // Both keys are decrypted with the new password before anything is saved, so a
                // failure here leaves the stored keys unchanged.
                decryptedNPK = CCC.ccc_decrypt_passwordkey(newEncNPK, newPassword);
                decryptedPPK = CCC.ccc_decrypt_passwordkey(newEncPW, newPassword);
            } catch (IOException e) {
                e.printStackTrace();
                progress.error("Unable to decrypt password keys with new password");
                return;
            }

            // Replaces the stored key set with the newly encrypted keys, the decrypted NPK, the
            // unchanged certificates and the current username.
            KeyManager.setDeviceKeys(ConclaveMainActivity.getAppContext(), newEncRK, newEncSigKey, newEncMedKey, newEncDevKey, newEncPW, newEncNPK, new byte[0], decryptedNPK, rootCert, signingCert, mediaCert, deviceCert, SessionManager.getUsername());
            // The keys are reloaded from storage to confirm that they were saved; if this fails,
            // no server changes are made.
            if (!KeyManager.loadDeviceKeys(ConclaveMainActivity.getAppContext())) {
                progress.error("Unable to save new keys");
            } else {
                // After the backup, server cleanup runs in a fixed order: other devices, then the
                // key bundle, then the password backup.
                KeyRecovery.systemKeyBackup(KeyManager.getKeys(), SessionManager.getUsername(), false);
                //Remove the other devices from the account
                removeOldDevices(progress);
            }
        }
    };

    private static void removeKeyBundle(final ProgressCallback progress) {
        // Each server step installs decryptedPPK into KeyManager before it sends its request.
        KeyManager.setDecryptedPasswordKey(decryptedPPK);
        //Delete the key bundle from the server
        new KeyBundle(null, "DELETE", true, SessionManager.getUsername(), null) {
            @Override
            public void success(ArrayList<String> questions) {
                //Remove your password backup
                progress.trigger("Removing backup password...", false);
                removePasswordBackup(progress);
            }

            @Override
            public void error(CurlHTTPResponseObject response) {
                progress.error("Error removing key backup. " + response.getServerProvidedErrorMsg() + "\n\nSince we were unable to remove your key backup, we recommend removing the key backup manually and creating " +
                        "a new one with your new password.");
            }
        };
    }

    private static void removePasswordBackup(final ProgressCallback progress) {
        KeyManager.setDecryptedPasswordKey(decryptedPPK);
        new PasswordBackup("DELETE", null, null, null, null, null) {
            @Override
            public void success(PasswordBackupResponse response) {
                // Cleared on both outcomes because this is the last step of the chain.
                decryptedPPK = null;
                // The true flag marks the change as finished, matching the cancel path.
                progress.trigger("Your password was successfully changed! All other devices have been removed from your account. You will need to backup your password to the Brightline " +
                        "server again manually if you wish to re-enable that feature.", true);
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                decryptedPPK = null;
                progress.error("Your password was successfully changed, but we were unable to remove your backup password from the server. We recommend disabling " +
                        "this feature and then re-enabling it in order to update the backup with your new password.");
            }
        };
    }

    private static void removeOldDevices(final ProgressCallback progress) {
        //Remove all other devices
        KeyManager.setDecryptedPasswordKey(decryptedPPK);
        // On success the chain moves on to the key bundle; on error it stops, and the new keys are
        // already saved on this device.
        new DeviceReset() {
            @Override
            public void success() {
                progress.trigger("Removing backup keys...", false);
                removeKeyBundle(progress);
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                progress.error("Error removing other devices. " + userDisplayableErrorMsg + "\n\nSince removing " +
                        "your other devices was not able to be completed, these devices will still " +
                        "use your old password until you remove them manually.");
            }
        };
    }

}
