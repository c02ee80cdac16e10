package com.belvivio.api.collection;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.models.ConclaveCollection;
import com.belvivio.models.ConclaveContent;
import com.belvivio.utilities.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a page of events as a ConclaveCollection. Either constructor sends the request as soon
 * as it is built.
 */
public abstract class Events implements BaseJSONParser {

    private String requestURL = "/v2/events/";
    private static final String method = "GET";
    private CurlHTTPRequestObject request;

    /**
     * Builds a request object to receive next page of paginated content if its available by using paging resource
     * from the previous response
     *
     * @param pagingResource String paging resource attribute found in highest level JSON of previous response made by this API
     */
    public Events(String pagingResource) {
        // The paging resource from a previous response is used as the whole request path, so no
        // sorting or owned filter is added here.
        request = new CurlHTTPRequestObject(pagingResource, method, this);
        setCallback();
        executeRequest();
    }

    /**
     * Specify whether to return an array of events in the chronological or descending order
     *
     * @param chronological whether results should be sorted chronologically
     * @param descending whether results should be sorted in descending order
     * @param showOwned whether only owned events should be requested
     */
    public Events(boolean chronological, boolean descending, boolean showOwned) {
        // The sorting suffix is appended only when at least one sort flag is set.
        if(descending || chronological) {
            this.requestURL += Constants.getSortingType(chronological, descending);
        }

        if(showOwned) {
            // Checks for "?" so that the filter joins any query the sorting suffix already began.
            // With no query present the path becomes "/v2/events/?owned=true".
            this.requestURL += (this.requestURL.contains("?") ? "&" : "?") + "owned=true";
        }

        // The request is built only after the path is fully assembled.
        this.request = new CurlHTTPRequestObject(this.requestURL, method, this);
        setCallback();
        executeRequest();
    }

    public abstract void success(ConclaveCollection conclaveCollection);
    public abstract void error(String error);

    public void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                success((ConclaveCollection) this.getObject());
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
        boolean parsed = responseJSON != null;

        if(parsed) {
            // create an empty object for parsing
            ConclaveCollection conclaveCollection = new ConclaveCollection("Conclave Events", 0, null , null, 0 , null, 0, true, false, true, null, null, null, false);
            // Paging is optional. When it is present, its "resource" key is required, and that
            // value can be passed to the paging constructor.
            JSONObject pagingResource = responseJSON.optJSONObject("paging");
            if(pagingResource != null) {
                String pagingResourceURL = pagingResource.getString("resource");
                conclaveCollection.setPagingResource(pagingResourceURL);
            }

            // creates array with event objects
            JSONArray body = responseJSON.getJSONArray("body");

            // Only "body" is required at the top level. An empty array yields an empty collection.
            for(int bodyIterator = 0; bodyIterator < body.length(); bodyIterator++) {
                // get single JSON event object from array
                JSONObject bodyJSON = body.getJSONObject(bodyIterator);
                // Create a conclavecontent object to add to the collection below
                ConclaveContent eventContent = new ConclaveContent(bodyJSON.getString("name"), 0, "", "", bodyJSON.getLong("startTime"),
                        bodyJSON.getString("eventId"), "text/calendar", bodyJSON.getJSONObject("owner").getString("userId"), true, false);

                eventContent.setIsCaptured(bodyJSON.optBoolean("captured"));
                eventContent.setCapturedByYou(bodyJSON.optBoolean("you_captured"));
                eventContent.setIsUnshared(bodyJSON.optBoolean("unshared"));
                eventContent.setIsUnsharedEverywhere(bodyJSON.optBoolean("unsharedEverywhere"));

                // "owner" is required for each event; its userId was already read when the content
                // was created.
                JSONObject createdBy = bodyJSON.getJSONObject("owner");
                eventContent.setCreator(createdBy.getString("firstName"), createdBy.getString("lastName"), createdBy.getString("username"), createdBy.getString("userId"), null, null);
                eventContent.setDescription(bodyJSON.optString("description"));
                eventContent.setLocation(bodyJSON.optString("location"));
                // A missing endTime is stored as 0.
                eventContent.setEndTime(bodyJSON.optLong("endTime"));
                eventContent.setEventID(bodyJSON.optString("eventId"));

                eventContent.setAttending(bodyJSON.optBoolean("attending"));
                eventContent.setIsEvent(true);
                conclaveCollection.addContent(eventContent);


            }
            // attach collection object to the callback
            this.request.getCallback().setObject(conclaveCollection);
        }

        return parsed;
    }
}
