/*
 * Changes or removes an event by sending a PUT or DELETE request to the event endpoint. The
 * constructor only prepares a PUT request for the given event; nothing is sent until updateEvent
 * or isAttending builds a JSON body and passes it to initiateRequest, which attaches the callback
 * and executes. removeEvent instead replaces the request with a DELETE built from its own eventID
 * argument. Results reach the subclass only as success() or an error message.
 */
package com.belvivio.api.collection;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.utilities.MiscUtils;

import org.json.JSONException;

/**
 * changes an existing event's information
 */

public abstract class EventUpdate implements BaseJSONParser {

    private static final String requestURL = "/v2/event/ARG/";
    private static final String method = "PUT";
    private CurlHTTPRequestObject request;

    /**
     * JSON field names used in the PUT request body.
     */
    private final String KEY_NAME = "name";
    private final String KEY_DESCRIPTION = "description";
    private final String KEY_LOCATION = "location";
    private final String KEY_START_TIME = "startTime";
    private final String KEY_END_TIME = "endTime";
    private final String KEY_ATTENDING = "attending";
    /**
     * Prepares an update request for the specified event
     *
     * @param eventID String the event to be updated
     */
    public EventUpdate(String eventID) {
        // ARG in the path template is replaced by the event ID; the static template itself is left
        // unchanged.
        String requestURLMod = this.requestURL.replace("ARG", eventID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
    }

    /**
     * Updates an event with the specified set of information
     */
    public void updateEvent(String name, String location, String description, long startDate, long endDate) {
        ConclaveJSONClient objectBody = new ConclaveJSONClient();
        objectBody.buildJSONObject(KEY_NAME, name);
        // Name and start time are always sent, while location, description and end time are added
        // only when they have a value.
        objectBody.buildJSONObject(KEY_START_TIME, startDate);
        if(!MiscUtils.isEmpty(location)) {
            objectBody.buildJSONObject(KEY_LOCATION, location);
        }
        if(!MiscUtils.isEmpty(description)) {
            objectBody.buildJSONObject(KEY_DESCRIPTION, description);
        }
        // An end date of zero or less is left out of the body entirely.
        if(endDate > 0) {
            objectBody.buildJSONObject(KEY_END_TIME, endDate);
        }

        initiateRequest(objectBody);
    }

    /**
     * As a user, change whether or not "you" are attending the event
     */
    public void isAttending(boolean isGoing) {
        ConclaveJSONClient objectBody = new ConclaveJSONClient();
        // The body carries only the attending flag, so no other event field is sent.
        objectBody.buildJSONObject(KEY_ATTENDING, isGoing);
        initiateRequest(objectBody);
    }

    /**
     * As the owner of the event, remove the event
     */
    public void removeEvent(String eventID) {
        String requestURLMod = requestURL.replace("ARG", eventID);
        // Replaces the request prepared by the constructor, so the path uses this method's eventID
        // argument.
        this.request = new CurlHTTPRequestObject(requestURLMod, "DELETE", this);
        setCallback();
        executeRequest();
    }


    private void initiateRequest(ConclaveJSONClient objectBody) {
        // The body has to be set before executing; each call serialises the object built for that
        // call.
        request.setJSONRequestBody(objectBody.getJSONObject().toString());
        setCallback();
        executeRequest();
    }

    public abstract void success();
    public abstract void error(String error);

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                success();
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject responseObject) {
                error(responseObject.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject responseObject) throws JSONException {
        // The response is not read; returning true with no attached object is enough, because
        // success() takes no arguments.
        return true;
    }
}
