package com.belvivio.api.auth;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ViewingState implements BaseJSONParser
{
    //REQUEST parameters
    private CurlHTTPRequestObject request;
    private static final String method = "PUT";

    //Request URL parameters
    private static final String requestURL = "/v2/view-state/";

    /**
     * Updates the viewing state.  The request is sent as soon as the object is created.
     */
    public ViewingState(String viewingState)
    {
        //Construct request object
        request = new CurlHTTPRequestObject(requestURL, method, this);

        //Setup JSON object
        ConclaveJSONClient json = new ConclaveJSONClient();

        //Store state
        json.buildJSONObject("viewingState", viewingState);

        //Add JSON object to request
        request.setJSONRequestBody(json.getJSONObject().toString());

        //Set my own customized callback for THIS request
        setCallback();

        //Execute request
        executeRequest();
    }

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            public void successCallback() {
                ViewingState.this.success();
            }

            public void failureCallback(CurlHTTPResponseObject response)
            {
                //Pass the error msg to the abstract callback
                ViewingState.this.error(response.getServerProvidedErrorMsg());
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
        //Get JSON response object
        JSONObject jsonResponseObject = response.getResponseJSONObject();

        //Expecting valid response object
        if (jsonResponseObject == null)
            throw new JSONException("/v2/whoami response was null");
        else
            return true;
    }

    public abstract void success();

    public abstract void error(String errorMessage);
}
