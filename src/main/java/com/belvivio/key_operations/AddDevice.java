/*
 * Adds a device to the account through a chain of server calls and one cryptographic step,
 * reporting progress and the outcome to an AddDeviceCallback. NewAccount success leads to
 * getExNewCerts, which polls while the server answers 404. Its request bytes go to a background
 * ProcessDeviceRegistration task, whose stored results postExCertsKey sends before deviceAdded is
 * reported. The cancel flag is state shared across these steps.
 */
package com.belvivio.key_operations;

import android.os.AsyncTask;
import android.os.Handler;

import com.belvivio.api.device.GetExNewCerts;
import com.belvivio.api.device.NewAccount;
import com.belvivio.api.device.PostExCertsKey;
import com.belvivio.callbacks.AddDeviceCallback;
import com.torvanix.library.CCC;

import java.io.IOException;

public class AddDevice {


    /**
     * Once true, the polling callbacks and onPostExecute return without calling the callback;
     * NewAccount and PostExCertsKey callbacks do not check it.
     */
    private boolean cancelAddDevice;

    /**
     * Retry interval in milliseconds; 120000 / 1000 gives a limit of 120 retries.
     */
    private static final int attemptDelay = 1000;
    private static final int addDeviceTimeout = 120000;
    private String randomPin ="";
    private String password ="";
    private AddDeviceCallback callback;

    /**
     * Counts 404 replies for this instance and is never reset.
     */
    private int attempts = 0;

    //Callback
    private SudoDeviceRegistrationProcessReturn sudoDeviceRegistrationProcessReturn;

    /**
     * Fields are assigned before startNewAccount, whose callbacks read them.
     */
    public AddDevice(String randomPin, String password, AddDeviceCallback callback) {
        this.randomPin = randomPin;
        this.callback = callback;
        this.password = password;
        startNewAccount();
    }

    private void startNewAccount(){
        callback.updateProgress("Waiting for other device...", false);
       // The object is not kept; the flow continues only through these two overrides.
       NewAccount newAccount = new NewAccount(randomPin) {
           @Override
           public void success(int timeToAdd) {
               getExNewCerts();
           }

           @Override
           public void error(String userDisplayableErrorMsg) {
                callback.error(userDisplayableErrorMsg);
           }
       };
    }




    private void getExNewCerts(){
        GetExNewCerts getExNewCerts = new GetExNewCerts() {
            @Override
            public void success(byte[] DC2CSR) {
                // Checked before key generation so a cancelled flow starts no further work.
                if(cancelAddDevice){
                    return;
                }
                callback.updateProgress("Generating new device keys...", true);
                // The crypto step runs in an AsyncTask; its result returns in onPostExecute.
                new ProcessDeviceRegistration(DC2CSR).execute();
            }

            @Override
            public void error(String userDisplayableErrorMsg, int httpCode) {
                if(!cancelAddDevice){
                    // Only a 404 triggers a retry; any other code ends the flow with the server's
                    // message.
                    if(httpCode == 404) {
                        attempts ++;
                        // Example: the 120th 404 still retries, but the 121st makes attempts 121 >
                        // 120 and reports the error.
                        if (attempts > (addDeviceTimeout / attemptDelay)) {
                            callback.error("Exceeded max attempts. Please be quicker next time.");
                        } else {
                            // Handler() binds to the Looper of the thread running this callback,
                            // and getExNewCerts then runs again there after attemptDelay ms.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    getExNewCerts();
                                }
                            }, attemptDelay);
                        }
                    }else {
                        callback.error(userDisplayableErrorMsg);
                    }
                }
            }
        };
    }

    private void postExCertsKey(){
        callback.updateProgress("Posting new device keys...", false);
        // This reads the result stored by deviceRegistrationProcess, so it runs only after that
        // step reported success.
        PostExCertsKey postExCertsKey = new PostExCertsKey(sudoDeviceRegistrationProcessReturn.getNewDeviceCert(),
                sudoDeviceRegistrationProcessReturn.getDeviceEncryptedRootKey(),
                sudoDeviceRegistrationProcessReturn.getDeviceEncryptedSigningKey(),
                sudoDeviceRegistrationProcessReturn.getDeviceEncryptedMediaKey()) {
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

    private void addDeviceToOrg(){

    }

    public void cancelAddDevice(){
        cancelAddDevice = true;
    }

    private class ProcessDeviceRegistration extends AsyncTask<Void, Integer, Boolean> {

        private byte[] DC2CSR;

        public ProcessDeviceRegistration(byte[] DC2CSR) {
            this.DC2CSR = DC2CSR;
        }

        /**
         * This runs on a worker thread, and an IOException reaches it as false.
         */
        protected Boolean doInBackground(Void...params) {
            return deviceRegistrationProcess(DC2CSR);
        }

        /**
         * This runs on the UI thread; cancellation is checked again because it may have been set
         * during the crypto work.
         */
        protected void onPostExecute(Boolean success) {
            if(cancelAddDevice){
                return;
            }
            if(success){
                postExCertsKey();
            }else {
                callback.error("Cryptographic operation failed (ccc_account_reg_start)");
            }
        }
    }

    private boolean deviceRegistrationProcess(byte[] DC2CSR){
        // This starts as true, so a call that returns without throwing counts as success.
        boolean result = true;
        try {
            // The results arrive through the callback argument and not as a return value.
            CCC.ccc_sudo_device_reg_process(password, KeyManager.getKeys().getSigningCert().getBytes(),KeyManager.getKeys().getPrivatePasswordKey(),
                    KeyManager.getKeys().getNormalPasswordKey(), KeyManager.getKeys().getEncryptedRootKey(), KeyManager.getKeys().getEncryptedSigningKey(),
                    KeyManager.getKeys().getEncryptedMediaKey(), DC2CSR, new CCC.SudoDeviceRegistrationProcessReturn() {
                        @Override
                        public void callback(byte[] newDeviceCert, byte[] deviceEncryptedRootKey, byte[] deviceEncryptedSigningKey, byte[] deviceEncryptedMediaKey) {
                            // The certificate bytes are decoded with the platform default charset.
                            sudoDeviceRegistrationProcessReturn = new SudoDeviceRegistrationProcessReturn(new String(newDeviceCert), deviceEncryptedRootKey, deviceEncryptedSigningKey, deviceEncryptedMediaKey);
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }


    /**
     * Carries the four registration outputs from the worker thread to postExCertsKey.
     */
    private class SudoDeviceRegistrationProcessReturn{

        private String newDeviceCert = "";
        private byte[] deviceEncryptedRootKey;
        private byte[] deviceEncryptedSigningKey;
        private byte[] deviceEncryptedMediaKey;

        public SudoDeviceRegistrationProcessReturn(String newDeviceCert, byte[] deviceEncryptedRootKey, byte[] deviceEncryptedSigningKey, byte[] deviceEncryptedMediaKey) {
            this.newDeviceCert = newDeviceCert;
            this.deviceEncryptedRootKey = deviceEncryptedRootKey;
            this.deviceEncryptedSigningKey = deviceEncryptedSigningKey;
            this.deviceEncryptedMediaKey = deviceEncryptedMediaKey;
        }

        public String getNewDeviceCert() {
            return newDeviceCert;
        }

        public byte[] getDeviceEncryptedRootKey() {
            return deviceEncryptedRootKey;
        }

        public byte[] getDeviceEncryptedSigningKey() {
            return deviceEncryptedSigningKey;
        }

        public byte[] getDeviceEncryptedMediaKey() {
            return deviceEncryptedMediaKey;
        }
    }


}
