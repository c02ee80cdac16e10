/*
 * Sends a PUT with no request body to the device-registration-push endpoint and reports the
 * outcome through the abstract success() or error(message) that a subclass supplies. Constructing
 * an instance does all the work: the constructor first attaches the callback, then hands the
 * request to the shared HTTP client.
 */
package com.belvivio.api.user;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;

public abstract class RegistrationSuppression implements BaseJSONParser
{
    private static final String requestURL = "/v2/device-registration-push/";

    /**
     * Built as a field initialiser, so it exists before the constructor body runs; this object is
     * passed in as the response parser.
     */
    private CurlHTTPRequestObject request = new CurlHTTPRequestObject(requestURL, "PUT", this);

    public RegistrationSuppression()
    {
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
        if(response == null)
        {
            return false;
        }

        return true;
    }

    public abstract void success();
    public abstract void error(String errMsg);
}
