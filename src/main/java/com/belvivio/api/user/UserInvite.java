/*
 * Posts an invitation for one contact to the user-invite endpoint with a JSON body holding either
 * a phone number or an email, and reports the result through the abstract success or
 * error(message). The response body is not read, because parseJSON returns true unconditionally.
 */
package com.belvivio.api.user;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.utilities.MiscUtils;

import org.json.JSONException;

public abstract class UserInvite implements BaseJSONParser
{
    private static final String requestURL = "/v2/user-invite/";

    private CurlHTTPRequestObject request;

    public UserInvite(String email, String phoneNumber)
    {
        ConclaveJSONClient json = new ConclaveJSONClient();

        // Phone takes priority: when both are given, only "phone" is sent, and "email" is sent
        // only when the phone number is empty according to MiscUtils.isEmpty, even if the email is
        // empty as well.
        if(!MiscUtils.isEmpty(phoneNumber))
        {
            json.buildJSONObject("phone", phoneNumber);
        }
        else
        {
            json.buildJSONObject("email", email);
        }

        // Unlike the sibling classes, the request is built inside the constructor, after the body
        // JSON.
        request = new CurlHTTPRequestObject(requestURL, "POST", this);

        request.setJSONRequestBody(json.getJSONObject().toString());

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
            public void failureCallback(CurlHTTPResponseObject response)
            {
                error(response.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest()
    {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException
    {
        return true;
    }

    public abstract void success();
    public abstract void error(String errMsg);
}
