/*
 * Deletes the current user's devices through a two-round challenge-response exchange. The
 * constructor sends an unsigned DELETE. When that fails, the WWW-Authenticate header is turned
 * into a signed header for the session's user, and the same DELETE is resent with it. The
 * initialCall flag separates the two rounds, so only a failure of the signed retry reaches error.
 * Success from either round calls success.
 */
package com.belvivio.api.user;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.utilities.MiscUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceReset implements BaseJSONParser
{
    private static final String method = "DELETE";
    private static final String requestURL = "/v2/users/ARG/devices/";
    /**
     * Read once when the object is created; the retry both signs and addresses its request with
     * this value.
     */
    private String userID = SessionManager.getUserIDBasedOnSession();

    private boolean initialCall = true;

    private CurlHTTPRequestObject request;

    public abstract void success();
    public abstract void error(String errorMsg);

    public DeviceReset()
    {
        // Reads the session user through the same call as the userID field initializer, which has
        // already run by this point.
        String requestURLMod = requestURL.replace("ARG", SessionManager.getUserIDBasedOnSession());
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        setCallback();
        executeRequest();
    }

    private void finishDeviceReset(String signedResponse)
    {
        // Cleared before the retry is sent, so a failure of the signed request reports an error
        // instead of starting another challenge round.
        initialCall = false;
        String requestURLMod = requestURL.replace("ARG", userID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        // Same URL and method as the first request; the signed header is the only difference.
        request.addHeader(signedResponse);
        setCallback();
        executeRequest();
    }

    private void setCallback()
    {
        request.setCallback(new HTTPBaseCallback()
        {
            @Override
            public void successCallback()
            {
                success();
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject curlHTTPResponseObject)
            {
                if(initialCall)
                {
                    String header = curlHTTPResponseObject.getHeader("WWW-Authenticate");
                    // Signs the server's challenge with the stored user ID, not with a fresh
                    // session lookup.
                    String signedResponse = MiscUtils.buildCryptCRHeader(header, userID);
                    finishDeviceReset(signedResponse);
                }
                else
                {
                    error(curlHTTPResponseObject.getServerProvidedErrorMsg());
                }

            }
        });
    }

    private void executeRequest()
    {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * Returns true only when the response contains a JSON object.
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject curlHTTPResponseObject) throws JSONException {
        JSONObject jsonResponse = curlHTTPResponseObject.getResponseJSONObject();

        if(jsonResponse == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
}
