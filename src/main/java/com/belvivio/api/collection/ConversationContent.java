package com.belvivio.api.collection;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.models.ConclaveCollection;
import com.belvivio.models.ConclaveContent;
import com.belvivio.models.ConclaveFolder;
import com.belvivio.utilities.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This class is responsible for receiving the different content that has been associated with a specific
 *  conversation. This class can take existing network/channel IDs as well. To receive paginated content,
 *  build this object by passing a resource value found in the paging resource attribute of a JSON object, and whether it lists events.
 */

public abstract class ConversationContent implements BaseJSONParser {

    private String requestURL = "/v2/media/ARG/conversation-content/";
    private static final String method = "GET";
    private CurlHTTPRequestObject request;
    private boolean isEvents = false;

    /**
     * Builds a request object to receive next page of paginated content if its available by using paging resource
     * from the previous response
     *
     * @param pagingResource String paging resource attribute found in highest level JSON of previous response made by this API
     * @param isEvents whether the previous response was an events request
     */
    public ConversationContent(String pagingResource, boolean isEvents) {
        this.isEvents = isEvents;
        request = new CurlHTTPRequestObject(pagingResource, method, this);
        setCallback();
        executeRequest();
    }

    /**
     * Specify either the network id, channel id, or conversation id to receive a list of different content associated with the conversation
     * @param conversationID String network id, channel id, or conversation id to be queried and have it's content be returned
     * @param chronological whether results should be sorted chronologically
     * @param descending whether results should be sorted in descending order
     * @param isEvents whether to send an events request instead of this requests
     */
    public ConversationContent(String conversationID, boolean chronological, boolean descending, boolean isEvents) {
        if(!conversationID.isEmpty()) {
            if(conversationID.length() < 60 || conversationID.contains("-")) {
                this.requestURL = "/v2/media/ARG/channel-content/";
            }
            if(isEvents) {
                this.isEvents = isEvents;
                this.requestURL = this.requestURL.replace("conversation-content", "events").replace("media", "conversation");
            }
            String requestURLMod = requestURL.replace("ARG", conversationID);
            if(descending || chronological) {
                requestURLMod += Constants.getSortingType(chronological, descending);
            }
            request = new CurlHTTPRequestObject(requestURLMod, method, this);
            setCallback();
            executeRequest();
        }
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
            ConclaveCollection conclaveCollection = new ConclaveCollection("Conversation Content", 0, null , null, 0 , null, 0, true, false, true, null, null, null, false);
            JSONObject pagingResource = responseJSON.optJSONObject("paging");
            if(pagingResource != null) {
                String pagingResourceURL = pagingResource.getString("resource");
                conclaveCollection.setPagingResource(pagingResourceURL);
            }


            JSONArray body = responseJSON.getJSONArray("body");

            for(int bodyIterator = 0; bodyIterator < body.length(); bodyIterator++) {
                JSONObject bodyJSON = body.getJSONObject(bodyIterator);
                boolean isFolder = bodyJSON.optString("type").equalsIgnoreCase("collection");
                if(isEvents) {
                    ConclaveContent eventContent = new ConclaveContent(bodyJSON.getString("name"), 0, "", "", bodyJSON.getLong("startTime"),
                            bodyJSON.getString("eventId"), "text/calendar", bodyJSON.getJSONObject("ownerUser").getString("userId"), true, false);

                    eventContent.setIsCaptured(bodyJSON.optBoolean("captured"));
                    eventContent.setCapturedByYou(bodyJSON.optBoolean("you_captured"));
                    eventContent.setIsUnshared(bodyJSON.optBoolean("unshared"));
                    eventContent.setIsUnsharedEverywhere(bodyJSON.optBoolean("unsharedEverywhere"));
                    JSONObject createdBy = bodyJSON.getJSONObject("ownerUser");
                    eventContent.setCreator(createdBy.getString("firstName"), createdBy.getString("lastName"), createdBy.getString("username"), createdBy.getString("userId"), null, null);
                    eventContent.setDescription(bodyJSON.optString("description"));
                    eventContent.setLocation(bodyJSON.optString("location"));
                    eventContent.setEndTime(bodyJSON.optLong("endTime"));
                    eventContent.setEventID(bodyJSON.optString("eventId"));
                    eventContent.setAttending(bodyJSON.optBoolean("attending"));
                    eventContent.setIsEvent(true);
                    conclaveCollection.addContent(eventContent);
                } else if(isFolder) {
                    ConclaveFolder conclaveFolder = new ConclaveFolder(bodyJSON.getString("name"), bodyJSON.getLong("coll_size"), bodyJSON.optString("parent_id"),
                            bodyJSON.optString("parent_name"), bodyJSON.getLong("timemodified"), bodyJSON.getString("id"), bodyJSON.getInt("bodycount"),
                            bodyJSON.optBoolean("acceptscontent"), bodyJSON.optBoolean("permanent"), bodyJSON.optBoolean("used"), bodyJSON.optString("coll_key"),
                            bodyJSON.optString("owner_media_cert"), bodyJSON.optString("owner_user_id"), bodyJSON.optString("status").equalsIgnoreCase("sent"));

                    JSONObject itemCreatedby = bodyJSON.optJSONObject("createdbyid");
                    if(itemCreatedby != null) {
                        String createdByUsername = itemCreatedby.getString("username");
                        String createdByLastname = itemCreatedby.getString("lastname");
                        String createdByUserID = itemCreatedby.getString("userid");
                        String createdByFirstname = itemCreatedby.getString("firstname");
                        String createdByOrgID = itemCreatedby.optString("orgId");
                        String createdByOrgName = itemCreatedby.optString("orgName");
                        conclaveFolder.setCreator(createdByFirstname, createdByLastname, createdByUsername, createdByUserID, createdByOrgID, createdByOrgName);
                    }
                    conclaveCollection.addFolder(conclaveFolder);
                } else {
                    JSONObject itemCreatedBy = bodyJSON.optJSONObject("createdbyid");
                    if(itemCreatedBy == null) {
                        itemCreatedBy = bodyJSON.optJSONObject("created_by");
                    }

                    ConclaveContent conclaveContent = new ConclaveContent(bodyJSON.getString("name"), bodyJSON.getLong("orig_size"),
                            bodyJSON.optString("from_user_id"), bodyJSON.optString("parent_name"), bodyJSON.getLong("timemodified"),
                            bodyJSON.getString("id"), bodyJSON.optString("mimetype").isEmpty() ? bodyJSON.optString("mime_type") : bodyJSON.optString("mimetype"),
                            bodyJSON.getString("owner_user_id"), bodyJSON.optBoolean("used"), bodyJSON.optString("status").equalsIgnoreCase("sent"));
                    conclaveContent.setIsCaptured(bodyJSON.optBoolean("captured"));
                    conclaveContent.setCapturedByYou(bodyJSON.optBoolean("you_captured"));
                    conclaveContent.setIsUnshared(bodyJSON.optBoolean("unshared"));
                    conclaveContent.setIsUnsharedEverywhere(bodyJSON.optBoolean("unsharedEverywhere"));
                    if(itemCreatedBy != null) {
                        String createdByUsername = itemCreatedBy.getString("username");
                        String createdByLastname = itemCreatedBy.getString("lastname");
                        String createdByUserID = itemCreatedBy.getString("userid");
                        String createdByFirstname = itemCreatedBy.getString("firstname");
                        String createdByOrgID = itemCreatedBy.optString("orgId");
                        String createdByOrgName = itemCreatedBy.optString("orgName");
                        conclaveContent.setCreator(createdByFirstname, createdByLastname, createdByUsername, createdByUserID, createdByOrgID, createdByOrgName);
                    }
                    conclaveCollection.addContent(conclaveContent);
                }
            }

            // attach collection object to the callback
            this.request.getCallback().setObject(conclaveCollection);
        }

        return parsed;
    }
}
