package com.belvivio.api.auth;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;

public abstract class Logout implements BaseJSONParser
{
    //REQUEST parameters
    private CurlHTTPRequestObject request;
    private static final String method = "POST";

    //Request URL parameters
    private static final String requestURL = "/v2/logout/";


    /**
     * Logs the current user out.  The request is sent as soon as the object is created.
     */
    public Logout()
    {
        //Construct request object
        request = new CurlHTTPRequestObject(requestURL, method, this);

        //Set my own customized callback for THIS request
        setCallback();

        //Execute request
        executeRequest();

    }

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            public void successCallback() {
                Logout.this.success();
            }

            public void failureCallback(CurlHTTPResponseObject response)
            {
                //Pass the error msg to the abstract callback
                Logout.this.error(response.getServerProvidedErrorMsg());
            }
        });
    }

    /**
     * This method will start the request.
     */
    private void executeRequest()
    {
        //Execute the HTTP request
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException
    {
        //Response body is not used
        return true;
    }

    public abstract void success();

    public abstract void error(String errorMessage);
}
