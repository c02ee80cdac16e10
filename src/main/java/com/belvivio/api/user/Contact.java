/*
 * Adds or removes contacts through the server and reports the result to subclass success and error
 * handlers. Each add method puts a one-field JSON body (email, phone, user_id or username) on the
 * POST request held in the field, while remove swaps that field for a DELETE request to a
 * per-contact URL. Every path attaches the callback and then executes the request. A success
 * clears the contacts cache before notifying the subclass.
 */
package com.belvivio.api.user;

import com.belvivio.Cache;
import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;

public abstract class Contact implements BaseJSONParser
{
    private static final String method = "POST";
    private static final String requestURL = "/v2/contacts/";
    private static final String deleteURL = "/v2/contact/ARG/";
    /**
     * Default POST request that all add methods reuse; after remove has replaced it, the add
     * methods set their body on the DELETE request instead.
     */
    private CurlHTTPRequestObject request = new CurlHTTPRequestObject(requestURL, method, this);

    public abstract void success();
    public abstract void error(String errorMsg);

    public void remove(String contactUserID)
    {
        // For contact ID "17", "/v2/contact/ARG/" becomes "/v2/contact/17/"; a null ID makes
        // String.replace throw NullPointerException.
        String requestURLMod = deleteURL.replace("ARG", contactUserID);
        // A new request object replaces the field, so setCallback must run afterwards to attach
        // the handler to it.
        request = new CurlHTTPRequestObject(requestURLMod, "DELETE", this);
        setCallback();
        executeRequest();
    }

    public void addByEmail(String email)
    {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject("email", email);
        request.setJSONRequestBody(json.getJSONObject().toString());
        setCallback();
        executeRequest();
    }

    public void addByPhone(String phone)
    {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject("phone", phone);
        request.setJSONRequestBody(json.getJSONObject().toString());
        setCallback();
        executeRequest();
    }

    public void addByUserID(String userID)
    {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject("user_id", userID);
        request.setJSONRequestBody(json.getJSONObject().toString());
        setCallback();
        executeRequest();
    }

    public void addByUsername(String username)
    {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject("username", username);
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
                // The server's contact list has just changed, so the cached copy is cleared before
                // the subclass hears of success.
                Cache.resetContactsCache();

                success();
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject curlHTTPResponseObject)
            {
                error(curlHTTPResponseObject.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest()
    {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * Accepts every response, whether or not it carries JSON.
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject curlHTTPResponseObject) throws JSONException
    {
        return true;
    }
}
