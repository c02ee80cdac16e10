/*
 * Sends a POST to the local key-backup endpoint as soon as an instance is constructed, then routes
 * the outcome to the subclass's success or error methods. The request is built in a field
 * initializer, so it already exists when the constructor wires the callback and passes it to the
 * shared HTTP client.
 */
package com.belvivio.api.user;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccountSelection implements BaseJSONParser
{
    private static final String method = "POST";
    private static final String requestURL = "/v2/key-backup-local/";
    private CurlHTTPRequestObject request = new CurlHTTPRequestObject(requestURL, method, this);

    public abstract void success();
    public abstract void error(String errorMsg);

    public AccountSelection()
    {
        // The callback is attached before execution so the request carries a handler when it is
        // handed to the client.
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
                error(curlHTTPResponseObject.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest()
    {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * Returns false when the response carries no JSON object and true for any JSON body, whatever
     * its contents.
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
