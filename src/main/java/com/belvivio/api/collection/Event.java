package com.belvivio.api.collection;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.models.ConclaveEvent;
import com.belvivio.models.ConclaveUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one event by id and reports it through success or error. Building an instance sends the
 * request at once, so subclasses only need to supply the two callbacks.
 */
public abstract class Event implements BaseJSONParser {

    private String requestURL = "/v2/event/ARG/";
    private static final String method = "GET";
    private CurlHTTPRequestObject request;

    /**
     * Builds a request to get an event
     *
     * @param eventID String event id
     */
    public Event(String eventID) {
        // Every "ARG" in the path is replaced by the id, so "42" gives "/v2/event/42/". A null id
        // makes String.replace throw before any request is built.
        String requestURLMod = requestURL.replace("ARG", eventID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        // The callback must be attached before the request is executed, so that the response has a
        // handler.
        setCallback();
        executeRequest();
    }

    public abstract void success(ConclaveEvent conclaveEvent);
    public abstract void error(String error);

    public void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                // The object here is the ConclaveEvent that parseJSON attaches to this callback.
                success((ConclaveEvent) this.getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject responseObject) {
                error(responseObject.getServerProvidedErrorMsg());
            }
        });
    }

    public void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject responseObject) throws JSONException {
        JSONObject responseJSON = responseObject.getResponseJSONObject();
        // With no JSON object in the response this returns false and attaches nothing to the
        // callback.
        boolean parsed = responseJSON != null;
        if(parsed) {
            // get owner user object info
            JSONObject eventOwner = responseJSON.getJSONObject("owner");
            // create owner user object
            ConclaveUser user = new ConclaveUser(eventOwner.getString("username"), eventOwner.getString("userId"),
                    eventOwner.getString("firstName"), eventOwner.getString("lastName"));

            // start time from the response, divided by 1000
            long samplingStartTime = responseJSON.getLong("startTime") / 1000;
            Date samplingStartDate = new Date(samplingStartTime);

            // create new conclaveEvent object
            ConclaveEvent conclaveEvent = new ConclaveEvent(responseJSON.getString("eventId"), user, responseJSON.getString("name"), samplingStartDate, samplingStartTime);
            // end time from the response, divided by 1000
            long samplingEndTime = responseJSON.optLong("endTime") / 1000;
            conclaveEvent.setEventEndTime(samplingEndTime);
            // if endTime is not set, leave the end date unset
            if(responseJSON.optLong("endTime") > 0) {
                Date samplingEndDate = new Date(samplingEndTime);
                conclaveEvent.setEventEndDate(samplingEndDate);
            }

            // assign location string
            conclaveEvent.setEventLocation(responseJSON.optString("location"));
            // assign description string
            conclaveEvent.setEventDescription(responseJSON.optString("description"));
            // assign attending boolean
            conclaveEvent.setAttending(responseJSON.optBoolean("attending"));

            // create array to store list of userIDs who are actually attending the event
            List<String> attendingUserIDs = new ArrayList<String>();
            // get the list of user objects who are attending
            JSONArray attendingUsersArray = responseJSON.getJSONArray("attendingUsers");
            // Attending ids are collected first so each invitee below can be flagged in a single
            // pass. The keys "owner", "startTime", "eventId", "name", "attendingUsers" and
            // "invitedUsers" are required; a missing one throws JSONException.
            for(int attendingIterator = 0; attendingIterator < attendingUsersArray.length(); attendingIterator++) {
                JSONObject userObj = attendingUsersArray.getJSONObject(attendingIterator);
                attendingUserIDs.add(userObj.getString("userId"));
            }

            // create array to store list of conclave users objects of users who received the invitation
            List<ConclaveUser> userList = new ArrayList<ConclaveUser>();
            // loop through list of users who were invited to the event
            JSONArray invitedUsers = responseJSON.getJSONArray("invitedUsers");
            for(int i = 0; i < invitedUsers.length(); i++) {
                // create local JSONObject with each invitee.
                JSONObject userObj = invitedUsers.getJSONObject(i);

                // create conclaveUser object using the JSON object's values
                ConclaveUser conclaveUser = new ConclaveUser(userObj.getString("username"), userObj.getString("userId"), userObj.getString("firstName"),
                        userObj.getString("lastName"), false, null, null, null);
                // paste in avatarUrl
                conclaveUser.setAvatarUrl(userObj.optString("avatarUrl"));

                // verify that user is actually attending the event
                if(attendingUserIDs.contains(conclaveUser.getUserID())) {
                    // Only invitees whose userId is listed in attendingUsers are flagged.
                    // Attendees who are not invitees are not added to the invitee list, but they
                    // still count toward the number attending.
                    conclaveUser.setAttendingEvent(true);
                }
                // add the conclave user object to userList
                userList.add(conclaveUser);
            }
            // attach userList to the conclaveEvent
            conclaveEvent.setInvitees(userList);
            // assign number attending based on the attendingUsers array
            conclaveEvent.setNumberAttending(attendingUserIDs.size());

            // attach event object to the callback
            this.request.getCallback().setObject(conclaveEvent);
        }

        // True only when a JSON object was present. A missing required key throws instead of
        // returning false.
        return parsed;
    }
}
