/*
 * Uploads raw image bytes with a POST to the user-avatar endpoint and returns the avatar URL
 * through success, or the whole failed response through error. The constructor sets the body, its
 * content type and the callback before it submits the request to the shared client. parseJSON
 * reads "avatarUrl" from the reply and stores it on the request's callback, where successCallback
 * picks it up.
 */
package com.belvivio.api.user;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UserAvatar implements BaseJSONParser
{
    private static final String requestURL = "/v2/user-avatar/";
    private static final String method = "POST";

    private CurlHTTPRequestObject request = new CurlHTTPRequestObject(requestURL, method, this);

    public UserAvatar(byte[] imageBytes)
    {
        String ctype = "application/octet-stream";
        request.setDATARequestBody(imageBytes, ctype);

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
                success((String) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response)
            {
                // Unlike the message-only error hooks in the sibling classes, this one receives
                // the full response object.
                error(response);
            }
        });
    }

    private void executeRequest()
    {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException
    {
        JSONObject jObj = response.getResponseJSONObject();
        if(jObj == null)
        {
            return false;
        }

        // getString throws JSONException when the key is absent.
        String avatarUrl = jObj.getString("avatarUrl");

        request.getCallback().setObject(avatarUrl);

        return true;
    }

    public abstract void success(String avatarUrl);
    public abstract void error(CurlHTTPResponseObject response);
}
