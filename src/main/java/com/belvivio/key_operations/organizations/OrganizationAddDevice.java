/*
 * Adds one device to an organization account in three stages, each started when the previous one
 * finishes. Building the object sends a PostDevice request for the device ID at once. On success,
 * a background task runs the native key derivation for each returned device record and gathers the
 * results in a shared set. On the UI thread it then either reports an error or sends the gathered
 * keys with PutDevice. Progress, errors and completion all reach the caller through the callback.
 */
package com.belvivio.key_operations.organizations;

import android.os.AsyncTask;

import com.belvivio.api.org_account.PostDevice;
import com.belvivio.api.org_account.PutDevice;
import com.belvivio.callbacks.OrganizationAddDeviceCallback;
import com.belvivio.key_operations.KeyManager;
import com.torvanix.library.CCC;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class represents an action to add a new device to an existing organization account.
 * The action takes the parameters [organizationID, deviceID].
 * Callback will be called on error or success
 */
public class OrganizationAddDevice {

    private String organizationID;

    // Temp info used for posting device keys
    private Set<SudoAddDeviceObject> sudoDeviceKeys = new HashSet<SudoAddDeviceObject>();
    /**
     * Overwritten for each processed record, so with several records only the last one's ID goes
     * to PutDevice.
     */
    private String addedDeviceID;
    /**
     * Volatile because it is written in doInBackground and read in onPostExecute on another
     * thread; it is never reset, so one failed record fails the whole action.
     */
    private volatile boolean keyGenerationFailed;

    private OrganizationAddDeviceCallback callback;
    private Set<String> deviceIDs;

    public OrganizationAddDevice(String organizationID, String deviceID, OrganizationAddDeviceCallback callback) {
        this.organizationID = organizationID;
        this.callback = callback;
        // Wrap the single device ID in a set
        Set<String> tempSet = new HashSet<>();
        tempSet.add(deviceID);
        this.deviceIDs = tempSet;
        // The request starts inside the constructor, so the callback must be ready to receive
        // progress before the constructor returns.
        postDevice();
    }

    private void postDevice() {
        callback.updateProgress("Gathering device info...");
        new PostDevice(organizationID, deviceIDs) {
            @Override
            public void success(Set<PostDevice.OrganizationDeviceCreationTemp> deviceInfo) {
                callback.updateProgress("Generating keys for device...");
                // Key derivation runs off the calling thread; putDevice is reached only through
                // this task's onPostExecute.
                new ProcessNewDeviceKeys(deviceInfo).execute();
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                callback.error(userDisplayableErrorMsg);
            }
        };
    }

    private void putDevice() {
        callback.updateProgress("Posting device keys...");
        // Sends every key set gathered by crypto_step1 along with the last recorded device ID.
        new PutDevice(organizationID, sudoDeviceKeys, addedDeviceID) {
            @Override
            public void success() {
                callback.deviceAdded();
            }
            @Override
            public void error(String userDisplayableErrorMsg) {
                callback.error(userDisplayableErrorMsg);
            }
        };
    }

    /**
     * Combines the current user's decrypted NPK and encrypted device key, the organization's
     * encrypted root, signing and media keys and its signing cert with the new device's base cert,
     * ID and challenge; the derived keys arrive through the anonymous return callback.
     */
    private void crypto_step1(PostDevice.OrganizationDeviceCreationTemp deviceInfo) {
        addedDeviceID = deviceInfo.getDeviceID();
        try {
            CCC.ccc_org_sudo_device_reg(KeyManager.getKeys().getDecryptedNPK(),
                    KeyManager.getKeys().getEncryptedDeviceKey(),
                    KeyManager.getOrgKeys().getEncryptedRootKey(),
                    KeyManager.getOrgKeys().getEncryptedSigningKey(),
                    KeyManager.getOrgKeys().getEncryptedMediaKey(),
                    KeyManager.getOrgKeys().getSigningCert().getBytes(),
                    deviceInfo.getBaseDeviceCert().getBytes(),
                    deviceInfo.getDeviceID(),
                    deviceInfo.getDeviceChallenge(),
                    new CCC.SudoOrganizationAccountRegisterReturn() {
                        @Override
                        public void callback(byte[] newDeviceCert, byte[] newRootKey, byte[] newSigningKey, byte[] newDeviceKey, byte[] newMediaKey, byte[] deviceSignature) {
                            // Turns the certificate bytes into a String with the platform default
                            // charset.
                            sudoDeviceKeys.add(new SudoAddDeviceObject(new String(newDeviceCert), newRootKey, newSigningKey, newDeviceKey, newMediaKey, deviceSignature));
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
            // The error is recorded, not thrown, so the remaining records are still processed and
            // a single error is reported afterwards.
            keyGenerationFailed = true;
        }

    }

    /**
     * Holds one device's derived certificate, keys and signature until PutDevice sends them.
     */
    public class SudoAddDeviceObject {

        private String newDeviceCert;
        private byte[] newRootKey;
        private byte[] newSigningKey;
        private byte[] newDeviceKey;
        private byte[] newMediaKey;
        private byte[] deviceSignature;

        public SudoAddDeviceObject(String newDeviceCert, byte[] newRootKey, byte[] newSigningKey, byte[] newDeviceKey, byte[] newMediaKey, byte[] deviceSignature) {
            this.newDeviceCert = newDeviceCert;
            this.newRootKey = newRootKey;
            this.newSigningKey = newSigningKey;
            this.newDeviceKey = newDeviceKey;
            this.newMediaKey = newMediaKey;
            this.deviceSignature = deviceSignature;
        }

        public String getNewDeviceCert() {
            return newDeviceCert;
        }

        public byte[] getNewSigningKey() {
            return newSigningKey;
        }

        public byte[] getNewDeviceKey() {
            return newDeviceKey;
        }

        public byte[] getNewMediaKey() {
            return newMediaKey;
        }

        public byte[] getNewRootKey() {
            return newRootKey;
        }

        public byte[] getDeviceSignature() {
            return deviceSignature;
        }

    }


    /**
     * Walks the device records in the background and then chooses between the error path and
     * putDevice.
     */
    private class ProcessNewDeviceKeys extends AsyncTask<Void, Integer, Void> {
        private Set<PostDevice.OrganizationDeviceCreationTemp> deviceInfo;

        public ProcessNewDeviceKeys(Set<PostDevice.OrganizationDeviceCreationTemp> deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Iterator<PostDevice.OrganizationDeviceCreationTemp> itr = deviceInfo.iterator();
            while (itr.hasNext()) {
                crypto_step1(itr.next());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // This check comes before putDevice, so a partly generated key set is never posted.
            if (keyGenerationFailed) {
                callback.error("Failed to generate device keys.");
                return;
            }
            putDevice();
        }
    }


}
