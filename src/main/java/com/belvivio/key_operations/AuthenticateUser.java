/*
 * Logs a user in through a challenge-response exchange made of chained asynchronous requests, each
 * reporting progress, errors and the final result to the supplied callback. The first constructor
 * clears organization session details, hashes the personal device certificate into suid and asks
 * for a challenge at once. The second builds a GetDevice request for the organization. Its success
 * handler passes the response to the callback, hashes the organization device certificate and only
 * then asks for a challenge. getLoginChallenge sends username and suid, and on success hands the
 * challenge bytes to postLoginChallenge, which signs them and posts the signature with the same
 * username and suid.
 */
package com.belvivio.key_operations;

import android.content.Context;

import com.belvivio.api.auth.Challenge;
import com.belvivio.api.auth.Login;
import com.belvivio.api.org_account.GetDevice;
import com.belvivio.callbacks.AuthenticationCallback;
import com.belvivio.utilities.MiscUtils;
import com.torvanix.library.CCC;

import java.io.IOException;

public class AuthenticateUser {

    /**
     * organizationID stays empty on the personal path, and that emptiness is what selects the
     * personal keys when signing.
     */
    private String username = "";
    private String organizationID = "";
    private String suid = "";

    private byte[] signedChallenge;
    private AuthenticationCallback callback;

    public AuthenticateUser(String username, AuthenticationCallback callback, Context context){
        SessionManager.clearOrgSessionDetails(context);
        this.username = username;
        this.callback = callback;
        // suid is the Base64 SHA-256 of the device certificate, so it is fixed for a given
        // certificate and is sent with both the login and the challenge requests.
        this.suid = MiscUtils.sha256Base64((KeyManager.getKeys().getDeviceCert()));
        getLoginChallenge();
    }

    public AuthenticateUser(String username, String organizationID, AuthenticationCallback callback){
        callback.updateProgress("Fetching organization keys...");
        this.username = username;
        this.organizationID = organizationID;
        this.callback = callback;

        GetDevice getDevice = new GetDevice(organizationID) {
            @Override
            public void success(GetDevice.GetDeviceResponse getDeviceResponse) {
                callback.orgKeysFetched(getDeviceResponse);
                try {
                    // suid is set inside the success handler, after orgKeysFetched has received
                    // the response and before getLoginChallenge reads it.
                    suid = MiscUtils.sha256Base64(KeyManager.getOrgKeys().getDeviceCert());
                }catch (NullPointerException e){
                    e.printStackTrace();
                    callback.error("Unable to log into organization", 0);
                }
                getLoginChallenge();
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                callback.error(userDisplayableErrorMsg, 0);
            }
        };
    }

    private void getLoginChallenge(){
        callback.updateProgress("Getting Challenge...");

        Login login = new Login(username, suid) {
            @Override
            public void success(byte[] challenge) {
                postLoginChallenge(challenge);
            }

            @Override
            public void error(String userDisplayableErrorMsg, int httpCode) {
                callback.error(userDisplayableErrorMsg, httpCode);
            }
        };
        login.setOrganizationID(organizationID);
        login.executeRequest();
    }

    private void postLoginChallenge(byte[] serverChallenge){
        callback.updateProgress("Signing challenge...");
        // Sign the challenge with the personal or the organization keys
        try {
            if(organizationID.isEmpty()) {
                signedChallenge = CCC.signChallenge(serverChallenge);
            }else {
                signedChallenge = CCC.signOrgChallenge(serverChallenge);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Challenge challenge = new Challenge(username, signedChallenge, suid) {
            @Override
            public void success(ChallengeResponse challengeResponse) {
                callback.userLoggedIn(challengeResponse);
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                callback.error(userDisplayableErrorMsg, 0);
            }
        };
        challenge.setOrganizationID(organizationID);
        challenge.executeRequest();
    }


}
