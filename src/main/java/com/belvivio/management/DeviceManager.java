/*
 * Runs two device flows and reports each outcome through a callback. In recovery,
 * postRecoveryDevice saves the server's bundle in a field and asks CCC to create a new encrypted
 * device key and certificate; CCC's callback passes them to finishDeviceRecovery, which stores
 * them in KeyManager, signs the bundle's challenge and sends the result with RecoveryDevice. In
 * addNewDevice, a QR string made from the root certificate hash and a random device ID is shown in
 * an AddDeviceDialog, while AddDevice's callbacks update that dialog and show alerts. Both flows
 * use instance fields that a later asynchronous callback reads.
 */
package com.belvivio.management;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import com.belvivio.api.device.RecoveryDevice;
import com.belvivio.api.user.KeyRetrieval;
import com.belvivio.callbacks.AddDeviceCallback;
import com.belvivio.callbacks.GenericCallback;
import com.belvivio.key_operations.AddDevice;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.ui.dialogs.AddDeviceDialog;
import com.belvivio.utilities.Constants;
import com.belvivio.utilities.CustomAlertBuilder;
import com.belvivio.utilities.MiscUtils;
import com.torvanix.library.CCC;

import java.io.IOException;

/**
 * This class implements a bunch of device tasks like add and recovery.
 */
public class DeviceManager {

    /**
     * Assigned only at the end of addNewDevice, after AddDevice already exists, so every AddDevice
     * callback checks it for null first.
     */
    private AddDeviceDialog addDeviceDialog;
    /**
     * Written by postRecoveryDevice and read later by finishDeviceRecovery for the device ID,
     * challenge and user ID.
     */
    private KeyRetrieval.Response deviceBundle;

    /**
     * This method is used to add a new device to the user's device collection after they've successfully completed the "forgot password" operations
     */
    public void postRecoveryDevice(KeyRetrieval.Response deviceBundle, String newPassword, final GenericCallback callback) {
        // Must be stored before the CCC call, because finishDeviceRecovery runs from its callback
        // and reads only this field.
        this.deviceBundle = deviceBundle;

        //Generate a new encrypted device key and certificate
        try {
            // Builds the new device key from the new password plus the current password keys,
            // encrypted signing key and signing certificate; the result arrives through the
            // callback, not as a return value.
            CCC.ccc_sudo_device_create(deviceBundle.getDeviceID(), newPassword, KeyManager.getKeys().getPrivatePasswordKey(), KeyManager.getKeys().getNormalPasswordKey(), KeyManager.getKeys().getEncryptedSigningKey(), KeyManager.getKeys().getSigningCert().getBytes(), new CCC.SudoDeviceCreateReturn() {
                @Override
                public void callback(byte[] newDeviceKey, byte[] newDeviceCert) {
                    finishDeviceRecovery(newDeviceKey, newDeviceCert, callback);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            callback.error("Error generating new device key and certificate");
        }
    }

    private void finishDeviceRecovery(byte[] newEncDeviceKey, byte[] newEncDeviceCert, final GenericCallback callback) {
        try {
            // KeyManager is updated before the challenge is signed, so the stored keys already
            // hold the new device key and certificate when the server replies.
            KeyManager.getKeys().setEncryptedDeviceKey(newEncDeviceKey);
            KeyManager.getKeys().setDeviceCert(new String(newEncDeviceCert));

            // The challenge is Base64 without line breaks; its decoded bytes are signed with the
            // decrypted NPK and the new encrypted device key, and the signature is sent as the
            // recovery response.
            byte[] response = CCC.signDeviceRecoveryChallenge(Base64.decode(deviceBundle.getChallenge(), Base64.NO_WRAP), KeyManager.getKeys().getDecryptedNPK(), newEncDeviceKey);

            // No reference to the request is kept; its success and error overrides pass the
            // server's outcome straight to the caller's callback.
            new RecoveryDevice(deviceBundle.getDeviceID(), new String(newEncDeviceCert), response, deviceBundle.getUserID()) {
                @Override
                public void success() {
                        callback.triggerCallback();
                }

                @Override
                public void error(String userDisplayableErrorMsg) {
                    callback.error(userDisplayableErrorMsg);
                }
            };
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used to handle adding a new device via the QR code method
     */
    public void addNewDevice(final Context context, String password, final GenericCallback genericCallback) {
        try {
            String deviceID = MiscUtils.randomHEXString(4);
            String rootCertHash = CCC.ccc_hash_cert(KeyManager.getKeys().getRootCert().getBytes());
            // Hash first, then device ID, with no separator; this one string is what the dialog
            // shows as the QR code.
            final String qrString = rootCertHash + deviceID;

            final AddDevice addDevice = new AddDevice(deviceID, password, new AddDeviceCallback() {
                @Override
                public void deviceAdded() {
                    // Null while AddDevice calls back before the dialog below has been assigned.
                    if (addDeviceDialog != null) {
                        addDeviceDialog.cancelAddDeviceDialog();
                    }
                    CustomAlertBuilder builder = new CustomAlertBuilder(context);
                    // Add the buttons
                    builder.setTitle("Success!");
                    builder.setMessage(Constants.DEV_ADD_SUCCESS);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The caller hears of success only once the user presses OK.
                            genericCallback.triggerCallback();
                        }
                    }

                    );
                    AlertDialog alert = builder.create();
                    alert.show();

                }

                @Override
                public void error(String userDisplayableErrorString) {
                    if (addDeviceDialog != null) {
                        addDeviceDialog.cancelAddDeviceDialog();
                    }
                    CustomAlertBuilder builder = new CustomAlertBuilder(context);
                    // Add the buttons
                    builder.setTitle("Adding Device");
                    builder.setMessage(userDisplayableErrorString);
                    // On error the caller's genericCallback is never called; only an alert is
                    // shown.
                    builder.setPositiveButton("OK", null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                @Override
                public void updateProgress(String progressStatus, boolean dismissQRCode) {
                    if (addDeviceDialog != null) {
                        addDeviceDialog.updateProgress(progressStatus, dismissQRCode);
                    }
                }
            });

            // The context must be an Activity or the cast throws; cancelling this dialog cancels
            // the pending AddDevice.
            addDeviceDialog = new AddDeviceDialog((Activity)context, qrString) {
                @Override
                public void cancelAddListener() {
                    addDevice.cancelAddDevice();
                }
            };

        } catch (IOException e) {
            // Only hashing the root certificate can throw here, so neither AddDevice nor the
            // dialog has been created.
            e.printStackTrace();
            CustomAlertBuilder builder = new CustomAlertBuilder(context);
            // Add the buttons
            builder.setTitle("Error");
            builder.setMessage("There was an error generating a secure hash for adding your device. Please contact Brightline Technical Support.");
            builder.setPositiveButton("OK", null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
