/*
 * Listener for authentication: progress text, the login challenge response, the fetched
 * organization device keys, and errors that carry a status code.
 */
package com.belvivio.callbacks;

import com.belvivio.api.auth.Challenge;
import com.belvivio.api.org_account.GetDevice;

public abstract class AuthenticationCallback
{
    public abstract void updateProgress(String msg);
    public abstract void userLoggedIn(Challenge.ChallengeResponse challengeResponse);
    public abstract void orgKeysFetched(GetDevice.GetDeviceResponse getDeviceResponse);
    public abstract void error(String errMsg, int statusCode);
}
