package com.belvivio.api.collection;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.utilities.MiscUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NewEvent implements BaseJSONParser {
    private static final String method = "POST";
    private String requestURL = "/v2/event/";
    private CurlHTTPRequestObject request = new CurlHTTPRequestObject(requestURL, method, this);


    /**
     * Creates the event and executes the request, the new event ID is returned to the success callback.
     * description, location and endTime are only sent when set
     * @param name the name of the new event
     */
    public NewEvent(String name, String desc, String location, long startTime, long endTime){

        ConclaveJSONClient json = new ConclaveJSONClient();

        json.buildJSONObject("name", name);
        json.buildJSONObject("startTime", startTime);

        if(!MiscUtils.isEmpty(desc))
            json.buildJSONObject("description", desc);

        if(!MiscUtils.isEmpty(location))
            json.buildJSONObject("location", location);

        if(endTime > 0)
            json.buildJSONObject("endTime", endTime);

        request.setJSONRequestBody(json.getJSONObject().toString());
        setCallback();
        executeRequest();
    }

    /**
     * set success/failure callback for request object
     */
    public void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            /**
             * pass the new event ID to the subclass
             */
            public void successCallback() {
                NewEvent.this.success((String) getObject());
            }

            /**
             *execute failureCallback inside HTTPBaseCallback
             */
            public void failureCallback(CurlHTTPResponseObject response) {
                NewEvent.this.error(response.getServerProvidedErrorMsg());
            }

        });
    }

    /**
     * use the constant http client to execute the http task which will be established in the config file. Use CurlHTTPRequestObject for parameters passed relating to the request specifications in this file
     */
    public void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);

    }

    /**
     *called automatically from conclaveHTTPClient.executeHTTPTask(), will pull the new event ID out of the CurlHTTPResponseObject
     *@param HTTP_Response The web server response data object for use in parsing
     *@return boolean that is whether it was success or not
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject HTTP_Response) throws JSONException {
        JSONObject json = HTTP_Response.getResponseJSONObject(); // method for pulling JSONObject out of the CurlHTTPResponseObject
        if(json == null)
            return false;

        request.getCallback().setObject(json.getString("eventId"));
        return true;
    }

    /**
     * error message will pass back when request is unsuccessful
     */
    public abstract void error(final String error);

    /**
     * called with the new event ID when the request succeeds
     */
    public abstract void success(final String eventId);
}
