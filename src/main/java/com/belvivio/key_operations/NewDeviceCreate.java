/*
 * Registers this device for an existing account in a fixed chain of steps, reporting progress and
 * the outcome through the supplied NewDeviceCallback. The chain runs: check in with the server,
 * confirm the pin against a hash of the returned root certificate, build device key material in
 * the background, post it, poll until another device answers, finish the key exchange in the
 * background, fetch and sign a challenge, post the signature, and hand the assembled keys to
 * deviceAdded. Network steps hand over to the next step from their success callbacks. Background
 * work runs in AsyncTask subclasses whose onPostExecute starts the next step. Results pass between
 * steps through instance fields that each step writes and later steps read, so the steps must run
 * in this order.
 */
package com.belvivio.key_operations;

import android.os.AsyncTask;
import android.os.Handler;

import com.belvivio.api.device.Challenges;
import com.belvivio.api.device.CheckIn;
import com.belvivio.api.device.ClearedCertKey;
import com.belvivio.api.device.GetExCertsKey;
import com.belvivio.api.device.PostExNewCerts;
import com.belvivio.callbacks.NewDeviceCallback;
import com.torvanix.library.CCC;

import java.io.IOException;

/**
 * One instance drives one registration attempt, which starts from the constructor. Any failure
 * ends the chain with callback.error and no further step.
 */
public class NewDeviceCreate {

    /**
     * Counts 404 retries of getExCertsKeyMethod for this instance, and is compared against
     * addDeviceTimeout divided by 1000.
     */
    private int attempts = 0;
    private static final int addDeviceTimeout = 120000; // 2mins
    private static final int attemptDelay = 1000; // 1 sec

    private String username;
    private String pin;
    private String secpad;
    private String deviceNickname;
    private String password;
    /**
     * While true, getExCertsKeyMethod drops errors silently, with no retry and no callback.
     */
    private boolean cancelAddDevice;

    private NewDeviceCallback callback;

    /**
     * Stores the arguments and starts check-in at once, so the caller only needs to construct the
     * object and handle the callbacks.
     */
    public NewDeviceCreate(String username, String pin, String deviceNickname,
                    String password, NewDeviceCallback callback) {

        this.username = username;
        this.callback = callback;

        try {

            // The pin's first six characters are checked later against the certificate hash, and
            // the rest becomes secpad. For a 10-character pin, chars 0–5 form hashSplit and chars
            // 6–9 form secpad. A pin shorter than six throws here, before any network call.
            this.secpad = pin.substring(6, pin.length());

            this.pin = pin;
            this.deviceNickname = deviceNickname;
            this.password = password;

            // Runs only if the substring succeeded, so a malformed pin ends with the single error
            // below.
            deviceCheckinMethod();

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            callback.error("Malformed Pin. Please try again.");
        }
    }

    /**
     * Written once the pin check passes, and read by every later step for the session id, names
     * and certificates.
     */
    CheckIn.CheckinResponseObject checkinResponseObject;

    /**
     * Checks in with username, secpad and nickname. On success it compares the server's root
     * certificate against the pin before any key work.
     */
    private void deviceCheckinMethod() {

        callback.updateProgress("Verifying Credentials...");

            // The anonymous subclass is only constructed and is not kept or called further. Its
            // success and error overrides carry the chain forward.
            new CheckIn(username, secpad, deviceNickname) {

                @Override
                public void success(CheckIn.CheckinResponseObject response) {

                    try {
                        // Hashes the root certificate returned by check-in. An IOException from
                        // hashing is reported as the same pin-mismatch error.
                        String hashConfirm = CCC.ccc_hash_cert(response.getRootCertificate());
                        String hashSplit = pin.substring(0,6);

                        // The comparison ignores case, so hex digits typed in upper or lower case
                        // both match.
                        if(!hashConfirm.equalsIgnoreCase(hashSplit)) {
                            callback.error("Failed to match security pin");
                        } else {

                            // Stored before the background task starts, because
                            // postExNewCertsMethod and later steps read this field rather than the
                            // task's copy.
                            checkinResponseObject = response;
                            callback.updateProgress("Generating IDs...");

                            // Key generation runs off the calling thread. onPostExecute then
                            // continues with postExNewCertsMethod.
                            new StartDeviceRegistation(checkinResponseObject)
                                    .execute();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.error("Failed to match security pin");
                    }
                }

                @Override
                public void error(String userDisplayableErrorMsg) {
                    callback.error(userDisplayableErrorMsg);
                }
            };
    }

    /**
     * Needs both checkinResponseObject and sudoDeviceRegistrationStartReturn to be set, which
     * holds only after StartDeviceRegistation reports success.
     */
    private void postExNewCertsMethod()
    {
        callback.updateProgress("Posting keys to server...");

        new PostExNewCerts(username, checkinResponseObject.getTsessionid(), sudoDeviceRegistrationStartReturn.getEncryptedDeviceKeyCSR()) {

            @Override
            public void success() {

                // The upload succeeded, so polling for the reply from the other device begins.
                getExCertsKeyMethod();
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                callback.error(userDisplayableErrorMsg);
            }
        };
    }

    /**
     * Kept for crypto_step2, clearedCertKeyMethod and the final ConclaveKeyAccess, which all read
     * the device certificate or keys from it.
     */
    GetExCertsKey.GetExCertsKeyResponse getExCertsKeyResponse;

    /**
     * Polls for the certificate and keys produced by the other device. A 404 schedules another
     * call after attemptDelay. Any other error ends the chain.
     */
    private void getExCertsKeyMethod() {

        callback.updateProgress("Waiting on master device...");

        new GetExCertsKey(username, checkinResponseObject.getTsessionid()) {

            @Override
            public void success(GetExCertsKey.GetExCertsKeyResponse response) {

                // Stored in the field as well as passed to the task, because clearedCertKeyMethod
                // and challengesMethod read it later.
                getExCertsKeyResponse = response;
                callback.updateProgress("Finishing up registration...");

                new FinishDeviceRegistation(checkinResponseObject, getExCertsKeyResponse)
                        .execute();

            }

            @Override
            public void error(String userDisplayableErrorMsg, int httpCode) {

                if (!cancelAddDevice) {

                    // Only a 404 is retried, treated as the reply not being ready yet. Every other
                    // HTTP code goes straight to callback.error.
                    if (httpCode == 404) {

                        // The limit is 120000/1000 = 120. Retries happen while attempts is 0
                        // through 120, and the 404 that arrives with attempts at 121 ends the
                        // chain. That gives one first request plus 121 retries, each at least one
                        // second apart.
                        if (attempts > (addDeviceTimeout/1000)) {
                            callback.error("Exceeded max attempts. Please be quicker next time.");
                        } else {

                            attempts++;
                            // A Handler built with no arguments uses the current thread's Looper,
                            // so this error callback must run on a thread that has one.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getExCertsKeyMethod();
                                }
                            }, attemptDelay);

                        }

                    } else {
                        callback.error(userDisplayableErrorMsg);
                    }

                }
            }
        };
    }

    /**
     * Filled only by the ccc_sudo_device_reg_start callback. The CSR is read by
     * postExNewCertsMethod and the unencrypted device key by crypto_step2.
     */
    SudoDeviceRegistrationStartReturn sudoDeviceRegistrationStartReturn;

    /**
     * Holds the two byte arrays from the start callback so they can outlive the background task.
     */
    private class SudoDeviceRegistrationStartReturn {
        private byte[] unencryptedDeviceKey;
        private byte[] encryptedDeviceKeyCSR;

        public SudoDeviceRegistrationStartReturn(byte[] unencryptedDeviceKey, byte[] encryptedDeviceKeyCSR) {
            this.unencryptedDeviceKey = unencryptedDeviceKey;
            this.encryptedDeviceKeyCSR = encryptedDeviceKeyCSR;
        }

        public byte[] getUnencryptedDeviceKey() { return unencryptedDeviceKey; }

        public byte[] getEncryptedDeviceKeyCSR() {
            return encryptedDeviceKeyCSR;
        }
    }


    /**
     * Returns true whenever no IOException is thrown. The result arrays reach
     * sudoDeviceRegistrationStartReturn only through the callback passed below.
     */
    private boolean crypto_step1(CheckIn.CheckinResponseObject checkinResponseObject) {
        try {
            CCC.ccc_sudo_device_reg_start(checkinResponseObject.getFirstname(),
                    checkinResponseObject.getLastname(),
                    username,
                    checkinResponseObject.getUserID(),
                    checkinResponseObject.getSigningID(),
                    checkinResponseObject.getRootCertificate(),
                    checkinResponseObject.getSigningCertificateOldDevice(),
                    checkinResponseObject.getMediaCertificate(),
                    new CCC.SudoDeviceRegistrationStartReturn() {
                        @Override
                        public void callback(byte[] unencryptedDeviceKey, byte[] encryptedDeviceKeyCSR) {
                            // Replaces any earlier value, so the last callback invocation wins.
                            sudoDeviceRegistrationStartReturn = new SudoDeviceRegistrationStartReturn(unencryptedDeviceKey, encryptedDeviceKeyCSR);
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * doInBackground runs crypto_step1 on a worker thread. onPostExecute runs on the main thread,
     * where the next network step is started.
     */
    private class StartDeviceRegistation extends AsyncTask<Void, Integer, Boolean> {

        private CheckIn.CheckinResponseObject checkinResponseObject;

        public StartDeviceRegistation(CheckIn.CheckinResponseObject checkinResponseObject) {
            this.checkinResponseObject = checkinResponseObject;
        }

        @Override
        protected Boolean doInBackground(Void... props) {
            return crypto_step1(this.checkinResponseObject);
        }

        @Override
        protected void onPostExecute(Boolean wentOkay) {
            if (wentOkay) {

                postExNewCertsMethod();

            } else {
                callback.error("Cryptographic operation failed (ccc_account_reg_start)");
            }
        }
    }

    /**
     * Combines the password, the unencrypted device key from step one and the keys sent by the
     * other device. An IOException yields false, which the task reports as a possibly wrong
     * password.
     */
    private boolean crypto_step2(CheckIn.CheckinResponseObject checkinResponseObject,
                                 GetExCertsKey.GetExCertsKeyResponse getExCertsKeyResponse) {
        try {
            CCC.ccc_sudo_device_reg_finish(checkinResponseObject.getFirstname(),
                    checkinResponseObject.getLastname(),
                    username,
                    checkinResponseObject.getUserID(),
                    password,
                    sudoDeviceRegistrationStartReturn.getUnencryptedDeviceKey(),
                    getExCertsKeyResponse.getDeviceCertificate(),
                    checkinResponseObject.getRootCertificate(),
                    checkinResponseObject.getSigningCertificateOldDevice(),
                    checkinResponseObject.getMediaCertificate(),
                    getExCertsKeyResponse.getEncryptedRootKey(),
                    getExCertsKeyResponse.getEncryptedSigningKey(),
                    getExCertsKeyResponse.getEncryptedMediaKey(),
                    new CCC.SudoDeviceRegistrationFinishReturn() {
                        @Override
                        public void callback(byte[] encryptedRootKey, byte[] encryptedSigningKey,
                                             byte[] encryptedDeviceKey, byte[] encryptedMediaKey,
                                             byte[] encryptedPasswordKey, byte[] normalPasswordKey) {

                            sudoDeviceRegistrationFinishReturn = new SudoDeviceRegistrationFinishReturn(
                                    encryptedRootKey, encryptedSigningKey,
                                    encryptedDeviceKey, encryptedMediaKey,
                                    encryptedPasswordKey, normalPasswordKey);
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Written by the crypto_step2 callback, then read by signChallenges and by challengesMethod to
     * build the final key set.
     */
    SudoDeviceRegistrationFinishReturn sudoDeviceRegistrationFinishReturn;

    /**
     * Carries the six arrays from the finish callback. normalPasswordKey is later decrypted with
     * the password both for signing and for the result.
     */
    private class SudoDeviceRegistrationFinishReturn {

        private byte[] encryptedRootKey;
        private byte[] encryptedSigningKey;
        private byte[] encryptedDeviceKey;
        private byte[] encryptedMediaKey;
        private byte[] encryptedPasswordKey;
        private byte[] normalPasswordKey;

        public SudoDeviceRegistrationFinishReturn(byte[] encryptedRootKey,
                                           byte[] encryptedSigningKey,
                                           byte[] encryptedDeviceKey,
                                           byte[] encryptedMediaKey,
                                           byte[] encryptedPasswordKey,
                                           byte[] normalPasswordKey) {
            this.encryptedRootKey = encryptedRootKey;
            this.encryptedSigningKey = encryptedSigningKey;
            this.encryptedDeviceKey = encryptedDeviceKey;
            this.encryptedMediaKey = encryptedMediaKey;
            this.encryptedPasswordKey = encryptedPasswordKey;
            this.normalPasswordKey = normalPasswordKey;
        }

        public byte[] getEncryptedRootKey() { return encryptedRootKey; }

        public byte[] getEncryptedSigningKey() {
            return encryptedSigningKey;
        }

        public byte[] getEncryptedDeviceKey() { return encryptedDeviceKey; }

        public byte[] getEncryptedMediaKey() {
            return encryptedMediaKey;
        }

        public byte[] getEncryptedPasswordKey() {
            return encryptedPasswordKey;
        }

        public byte[] getNormalPasswordKey() {
            return normalPasswordKey;
        }
    }


    /**
     * Same pattern as StartDeviceRegistation: crypto_step2 runs off the main thread, and success
     * continues with clearedCertKeyMethod.
     */
    private class FinishDeviceRegistation extends AsyncTask<Void, Integer, Boolean> {

        private CheckIn.CheckinResponseObject checkinResponseObject;
        private GetExCertsKey.GetExCertsKeyResponse getExCertsKeyResponse;

        public FinishDeviceRegistation(CheckIn.CheckinResponseObject checkinResponseObject,
                             GetExCertsKey.GetExCertsKeyResponse getExCertsKeyResponse) {
            this.checkinResponseObject = checkinResponseObject;
            this.getExCertsKeyResponse = getExCertsKeyResponse;
        }

        @Override
        protected Boolean doInBackground(Void... props) {
            return crypto_step2(this.checkinResponseObject, this.getExCertsKeyResponse);
        }

        @Override
        protected void onPostExecute(Boolean wentOkay) {
            if (wentOkay) {

                clearedCertKeyMethod();

            } else {
                callback.error("Cryptographic operation failed (ccc_account_reg_finish). " +
                        "Its possible your password was incorrect. Please check password and try again.");
            }
        }
    }

    /**
     * Sends the device certificate, decoded as a string, with the session id. The response carries
     * the challenge that SignChallenges signs.
     */
    private void clearedCertKeyMethod() {

        callback.updateProgress("Reqesting challenges...");

        // new String uses the platform default charset to turn the certificate bytes into text.
        new ClearedCertKey(username, new String(
                getExCertsKeyResponse.getDeviceCertificate()), checkinResponseObject.getTsessionid()) {

            @Override
            public void success(ClearedCertKey.ClearedCertKeyResponse response) {

                callback.updateProgress("Signing challenges...");
                new SignChallenges(response).execute();
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                callback.error(userDisplayableErrorMsg);
            }
        };
    }

    /**
     * Runs signChallenges in the background, then posts the signature through challengesMethod
     * when it succeeds.
     */
    private class SignChallenges extends AsyncTask<Void, Integer, Boolean> {

        private ClearedCertKey.ClearedCertKeyResponse clearedCertKeyResponse;

        public SignChallenges(ClearedCertKey.ClearedCertKeyResponse clearedCertKeyResponse) {
            this.clearedCertKeyResponse = clearedCertKeyResponse;
        }

        @Override
        protected Boolean doInBackground(Void... props) {
            return signChallenges(this.clearedCertKeyResponse);
        }

        @Override
        protected void onPostExecute(Boolean wentOkay) {
            if (wentOkay) {

                challengesMethod();

            } else {
                callback.error("Cryptographic operation failed (signing challenges)");
            }
        }
    }

    /**
     * Decrypts normalPasswordKey with the password and uses the result and the encrypted device
     * key to sign the device challenge. Any IOException turns into false.
     */
    private boolean signChallenges(ClearedCertKey.ClearedCertKeyResponse clearedCertKeyResponse) {

        try {
            byte[] decryptedPasswordKey = CCC.ccc_decrypt_passwordkey(
                    sudoDeviceRegistrationFinishReturn.getNormalPasswordKey(),
                    password);

            byte[] deviceSignature = CCC.createUserSignChallenge(
                    clearedCertKeyResponse.getDevi_challenge(),
                    decryptedPasswordKey,
                    sudoDeviceRegistrationFinishReturn.getEncryptedDeviceKey());

            // Stored in a field because challengesMethod runs later, from onPostExecute, and reads
            // the signature from there.
            signedChallengesReturn = new SignedChallengesReturn(deviceSignature);

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Set only by signChallenges and read only by challengesMethod.
     */
    SignedChallengesReturn signedChallengesReturn;

    private class SignedChallengesReturn {

        private byte[] signedDeviceChallenge;

        public SignedChallengesReturn(byte[] signedDeviceChallenge) {
            this.signedDeviceChallenge = signedDeviceChallenge;
        }

        public byte[] getSignedDeviceChallenge() {
            return signedDeviceChallenge;
        }
    }


    /**
     * Last network step. On success it collects every key and certificate gathered along the chain
     * into one ConclaveKeyAccess and passes it to deviceAdded.
     */
    private void challengesMethod() {

        callback.updateProgress("Posting signed challenges...");

        new Challenges(username,
                signedChallengesReturn.getSignedDeviceChallenge(),
                checkinResponseObject.getTsessionid()) {

            @Override
            public void success() {

                // Starts as an empty array. If decryption below throws, the trace is printed and
                // this empty array is passed on, so deviceAdded still runs.
                byte[] decryptedNPK = new byte[]{};

                try {
                    decryptedNPK = CCC.ccc_decrypt_passwordkey(sudoDeviceRegistrationFinishReturn.getNormalPasswordKey(),
                                                                                   password);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Certificates are converted from bytes with the default charset. The root,
                // signing and media certificates come from check-in, and the device certificate
                // comes from the other device's reply.
                ConclaveKeyAccess conclaveKeyAccess = new ConclaveKeyAccess(
                        sudoDeviceRegistrationFinishReturn.getEncryptedRootKey(),
                        sudoDeviceRegistrationFinishReturn.getEncryptedSigningKey(),
                        sudoDeviceRegistrationFinishReturn.getEncryptedDeviceKey(),
                        sudoDeviceRegistrationFinishReturn.getEncryptedMediaKey(),
                        sudoDeviceRegistrationFinishReturn.getEncryptedPasswordKey(),
                        sudoDeviceRegistrationFinishReturn.getNormalPasswordKey(),
                        decryptedNPK,
                        new byte[]{},
                        new String(checkinResponseObject.getRootCertificate()),
                        new String(checkinResponseObject.getSigningCertificateOldDevice()),
                        new String(checkinResponseObject.getMediaCertificate()),
                        new String(getExCertsKeyResponse.getDeviceCertificate()),
                        username);

                // This is the only success exit, and it is reached only after every earlier step
                // has succeeded.
                callback.deviceAdded(conclaveKeyAccess);
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                callback.error(userDisplayableErrorMsg);
            }
        };
    }

}
