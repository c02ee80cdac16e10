/*
 * Registers a new user in a chain of steps, each started from the success callback of the one
 * before. First it gets a secret (or uses the supplied token). Next it posts the registration to
 * obtain IDs and challenges. Then, off the main thread, it generates keys and certificates through
 * CCC and signs the four challenges. Finally it puts all the encrypted keys, certificates and
 * signatures to the server. Any failure goes to CreateUserCallback.error and ends the chain, and
 * the steps share their results through the instance fields.
 */
package com.belvivio.key_operations;

import android.os.AsyncTask;
import android.util.Log;

import com.belvivio.api.signup.PostRegistration;
import com.belvivio.api.signup.PostRegistrationToken;
import com.belvivio.api.signup.PutRegistration;
import com.belvivio.callbacks.CreateUserCallback;
import com.torvanix.library.CCC;

import java.io.IOException;

public class CreateNewUser {
    /**
     * Set only in the token request's success handler; holds the response whose secret feeds the
     * registration post.
     */
    private PostRegistrationToken.PostRegistrationTokenResponse postRegistrationTokenResponse;
    /**
     * When non-null, it supplies the username, IDs and challenges for key generation and signing,
     * and its presence skips the registration post.
     */
    private PostRegistration.PostRegistrationResponse postRegistrationResponse;
    private CreateUserCallback callback;
    private String firstname;
    private String lastname;
    private String email;
    private String phone;
    /**
     * Filled inside the CCC registration callback and completed by signChallenges; later handed to
     * callback.userCreated.
     */
    private UserRegistrationCryptoReturn userRegistrationCryptoReturn;
    private String password;

    /**
     * The whole registration starts from here, so callback receives updateProgress before the
     * constructor returns. A previous PostRegistrationResponse is kept only if its username equals
     * username ignoring case, e.g. "Alice" matches "alice"; any other name clears it so a fresh
     * post is made.
     */
    public CreateNewUser(String username, String password, String firstname, String lastname, String email, String phone, String token, CreateUserCallback callback, PostRegistration.PostRegistrationResponse postRegistrationResponse) {
        this.password = password;
        this.firstname = firstname;
        this.lastname = lastname;
        this.email = email;
        this.phone = phone;
        this.callback = callback;
        this.postRegistrationResponse = postRegistrationResponse;
        if(postRegistrationResponse != null) {
            if(postRegistrationResponse.getUsername().equalsIgnoreCase(username)) {
                this.postRegistrationResponse = postRegistrationResponse;
            } else {
                this.postRegistrationResponse = null;
            }
        }
        postRegistrationTokenMethod(username, token);
    }

    private void postRegistrationTokenMethod(final String username, String token) {
        callback.updateProgress("Generating secret token...");
        // A non-empty token is passed on unchanged as the secret, so no token request is made.
        if(token.length() > 0) {
            postRegistrationMethod(username, token);
        } else {
            if(postRegistrationTokenResponse == null) {
                final String registerUsername = username;
                // Only the success and error overrides are supplied, and nothing else is called on
                // the instance.
                new PostRegistrationToken(email, phone) {
                    @Override
                    public void success(PostRegistrationToken.PostRegistrationTokenResponse postRegistrationTokenResponse) {
                        callback.updateProgress("Receiving generated secret...");
                        CreateNewUser.this.postRegistrationTokenResponse = postRegistrationTokenResponse;
                        // The secret from the token response becomes the secret argument of the
                        // registration post.
                        postRegistrationMethod(registerUsername, postRegistrationTokenResponse.getSecret());
                    }

                    @Override
                    public void error(String userDisplayableErrorMsg) {
                        callback.error(userDisplayableErrorMsg, null);
                    }
                };
            } else {
                callback.updateProgress("Resuming registration...");
                postRegistrationMethod(username, postRegistrationTokenResponse.getSecret());
            }
        }
    }

    private void postRegistrationMethod(final String username, final String secret) {
        callback.updateProgress("Verifying registration eligibility...");
        // A null response means nothing can be resumed, so the post runs; otherwise the stored
        // response goes straight to key generation.
        if(postRegistrationResponse == null) {
            new PostRegistration(username, email, phone, secret) {
                @Override
                public void success(PostRegistration.PostRegistrationResponse postRegistrationResponse) {
                    callback.updateProgress("Verified registration eligibility ✓\nGenerating cryptographic keys...");
                    CreateNewUser.this.postRegistrationResponse = postRegistrationResponse;
                    // Key generation and challenge signing run in doInBackground, and
                    // putRegistrationMethod is called from onPostExecute, which AsyncTask runs on
                    // the main thread.
                    new GenerateUserKeysTask().execute();
                }

                @Override
                public void error(String userDisplayableErrorMsg) {
                    callback.error(userDisplayableErrorMsg, null);
                }
            };
        } else {
            callback.updateProgress("Resuming Registration...");
            new GenerateUserKeysTask().execute();
        }
    }

    private void putRegistrationMethod() {
        callback.updateProgress("Verified registration eligibility ✓\nGenerated cryptographic keys ✓\nPosting cryptographic keys...");
        // The username sent is the one in postRegistrationResponse, not the constructor argument.
        // The signatures here are the ones set by signChallenges.
        new PutRegistration(email, phone, postRegistrationResponse.getUsername(), firstname, lastname, userRegistrationCryptoReturn.getEncryptedMediaKey(),
                userRegistrationCryptoReturn.getEncryptedSigningKey(), userRegistrationCryptoReturn.getEncryptedDeviceKey(), userRegistrationCryptoReturn.getEncryptedRootKey(),
                userRegistrationCryptoReturn.getMediaCertificate(), userRegistrationCryptoReturn.getSigningCertificate(), userRegistrationCryptoReturn.getDeviceCertificate(),
                userRegistrationCryptoReturn.getRootCertificate(), userRegistrationCryptoReturn.getMediaSignature(), userRegistrationCryptoReturn.getSigningSignature(), userRegistrationCryptoReturn.getDeviceSignature(),
                userRegistrationCryptoReturn.getRootSignature(), userRegistrationCryptoReturn.getEncryptedPasswordKey()) {
            @Override
            public void success() {
                callback.userCreated(userRegistrationCryptoReturn);
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                // The response is passed back with the error so a new CreateNewUser can take it as
                // its last argument and skip the registration post when the username matches.
                callback.error(userDisplayableErrorMsg, postRegistrationResponse);
            }
        };
    }

    /**
     * Returns true only when both key generation and challenge signing succeed.
     */
    private class GenerateUserKeysTask extends AsyncTask<Void, Integer, Boolean> {

        protected Boolean doInBackground(Void... params) {
            return doRegisterCrypto(postRegistrationResponse);
        }

        protected void onPostExecute(Boolean sus) {
            if(sus) {
                putRegistrationMethod();
            } else {
                // Unlike a failed put, this error passes null, so the caller gets no response to
                // resume with.
                callback.error("Cryptographic key generation failed (ccc_user_registration)", null);
            }
        }
    }

    /**
     * Reads the userRegistrationCryptoReturn field that the CCC callback sets. The callback must
     * therefore have run by the time ccc_sudo_user_registration returns, before signChallenges
     * uses it.
     */
    private boolean doRegisterCrypto(PostRegistration.PostRegistrationResponse postRegistrationResponse) {
        try {
            CCC.ccc_sudo_user_registration(firstname, lastname, postRegistrationResponse.getUsername(), postRegistrationResponse.getUserID(), postRegistrationResponse.getRootID(), postRegistrationResponse.getSigningID(), postRegistrationResponse.getDeviceID(), postRegistrationResponse.getMediaID(), password, new CCC.SudoUserRegistrationReturn() {
                @Override
                public void callback(byte[] rootCertificate, byte[] signingCertificate, byte[] deviceCertificate, byte[] mediaCertificate, byte[] encryptedRootKey, byte[] encryptedSigningKey, byte[] encryptedDeviceKey, byte[] encryptedMediaKey, byte[] encryptedPassword, byte[] normalPassword) {
                    // Certificates are turned into Strings with the platform default charset,
                    // while keys and password material stay as byte arrays.
                    userRegistrationCryptoReturn = new UserRegistrationCryptoReturn(encryptedRootKey, encryptedSigningKey, encryptedDeviceKey, encryptedMediaKey, encryptedPassword, normalPassword, new String(rootCertificate), new String(signingCertificate), new String(deviceCertificate), new String(mediaCertificate));
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Returns false on an IOException from CCC, otherwise returns whatever the signing step
        // returns.
        return signChallenges();
    }

    /**
     * Runs on the AsyncTask background thread, so callback.setDecryptedPasswordKey is also called
     * there. The root and signing challenges are signed with the key decrypted from the encrypted
     * password, while the device and media challenges use the key decrypted from the normal
     * password. Any exception returns false and leaves the signatures unset.
     */
    private boolean signChallenges() {
        try {
            byte[] decryptedPasswordKey = CCC.ccc_decrypt_passwordkey(userRegistrationCryptoReturn.getEncryptedPasswordKey(), password);
            byte[] decryptedNormalPasswordKey = CCC.ccc_decrypt_passwordkey(userRegistrationCryptoReturn.getNormalPasswordKey(), password);
            // Handed to the callback before any signing, so the callback receives it even if a
            // later signature fails.
            callback.setDecryptedPasswordKey(decryptedPasswordKey);
            byte[] rootSignature = CCC.createUserSignChallenge(postRegistrationResponse.getRoot_challenge(), decryptedPasswordKey, userRegistrationCryptoReturn.getEncryptedRootKey());
            byte[] signingSignature = CCC.createUserSignChallenge(postRegistrationResponse.getSigning_challenge(), decryptedPasswordKey, userRegistrationCryptoReturn.getEncryptedSigningKey());
            byte[] deviceSignature = CCC.createUserSignChallenge(postRegistrationResponse.getDevice_challenge(), decryptedNormalPasswordKey, userRegistrationCryptoReturn.getEncryptedDeviceKey());
            byte[] mediaSignature = CCC.createUserSignChallenge(postRegistrationResponse.getMedia_challenge(), decryptedNormalPasswordKey, userRegistrationCryptoReturn.getEncryptedMediaKey());
            // Only reached after all four signatures succeed, so they are stored together or not
            // at all.
            userRegistrationCryptoReturn.setSignatures(rootSignature, signingSignature, deviceSignature, mediaSignature);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ERROR", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * An inner class tied to its CreateNewUser. Keys, password material and certificates are fixed
     * at construction, while the signatures stay null until setSignatures is called.
     */
    public class UserRegistrationCryptoReturn {
        private byte[] encryptedRootKey, encryptedSigningKey, encryptedDeviceKey, encryptedMediaKey, encryptedPassword, normalPassword;
        private String rootCertificate, signingCertificate, deviceCertificate, mediaCertificate;
        private byte[] rootSignature, signingSignature, deviceSignature, mediaSignature;

        public UserRegistrationCryptoReturn(byte[] encryptedRootKey, byte[] encryptedSigningKey, byte[] encryptedDeviceKey, byte[] encryptedMediaKey, byte[] encryptedPassword, byte[] normalPassword, String rootCertificate, String signingCertificate, String deviceCertificate, String mediaCertificate) {
            this.encryptedRootKey = encryptedRootKey;
            this.encryptedSigningKey = encryptedSigningKey;
            this.encryptedDeviceKey = encryptedDeviceKey;
            this.encryptedMediaKey = encryptedMediaKey;
            this.encryptedPassword = encryptedPassword;
            this.normalPassword = normalPassword;
            this.rootCertificate = rootCertificate;
            this.signingCertificate = signingCertificate;
            this.deviceCertificate = deviceCertificate;
            this.mediaCertificate = mediaCertificate;
        }

        /**
         * Called once by signChallenges; the four signatures match the root, signing, device and
         * media challenges in that order.
         */
        public void setSignatures(byte[] rootSignature, byte[] signingSignature, byte[] deviceSignature, byte[] mediaSignature) {
            this.rootSignature = rootSignature;
            this.signingSignature = signingSignature;
            this.deviceSignature = deviceSignature;
            this.mediaSignature = mediaSignature;
        }

        public byte[] getEncryptedRootKey() {
            return encryptedRootKey;
        }

        public byte[] getEncryptedSigningKey() {
            return encryptedSigningKey;
        }

        public byte[] getEncryptedDeviceKey() {
            return encryptedDeviceKey;
        }

        public byte[] getEncryptedMediaKey() {
            return encryptedMediaKey;
        }

        /**
         * Returns the encryptedPassword bytes, which signChallenges decrypts with the user's
         * password.
         */
        public byte[] getEncryptedPasswordKey() {
            return encryptedPassword;
        }

        /**
         * Returns the normalPassword bytes; signChallenges also runs them through
         * ccc_decrypt_passwordkey to get the key for the device and media challenges.
         */
        public byte[] getNormalPasswordKey() {
            return normalPassword;
        }

        public String getRootCertificate() {
            return rootCertificate;
        }

        public String getSigningCertificate() {
            return signingCertificate;
        }

        public String getDeviceCertificate() {
            return deviceCertificate;
        }

        public String getMediaCertificate() {
            return mediaCertificate;
        }

        /**
         * These getters return null until signChallenges has succeeded.
         */
        public byte[] getRootSignature() {
            return rootSignature;
        }

        public byte[] getSigningSignature() {
            return signingSignature;
        }

        public byte[] getDeviceSignature() {
            return deviceSignature;
        }

        public byte[] getMediaSignature() {
            return mediaSignature;
        }
    }
}
