/*
 * Fetches one collection listing over HTTP and turns the JSON reply into a ConclaveCollection that
 * holds its editors, paging resource, creator, child folders and content items. Each constructor
 * builds the GET request, installs the callback, then hands the request to the shared
 * ConclaveHTTPClient. parseJSON builds the collection and stores it on the request's callback with
 * setObject, and the success callback reads it back with getObject. That callback object is the
 * only state the parse and success steps share. Subclasses receive the outcome through the
 * abstract success and error methods.
 */
package com.belvivio.api.collection;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.models.ConclaveCollection;
import com.belvivio.models.ConclaveContent;
import com.belvivio.models.ConclaveFolder;
import com.belvivio.models.ConclaveUser;
import com.belvivio.utilities.Constants;
import com.belvivio.utilities.MiscUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GetCollections("", ...) will fetch the root collection from the directory</br>
 * GetCollections(collectionID, ...) will fetch the collection for collectionID from the directory</br>
 * Both requests are executed from the constructor and return the collection through {@link #success(ConclaveCollection)} or {@link #error(String)}
 */
public abstract class GetCollections implements BaseJSONParser {
    private static final String method = "GET";
    /**
     * ARG is a placeholder that the first constructor replaces with the collection id or with
     * root.
     */
    private static final String requestURL = "/v2/media/ARG/collections/";
    /**
     * Set once by a constructor and then used by setCallback, executeRequest and parseJSON, so it
     * must be assigned before either of the other two calls.
     */
    private CurlHTTPRequestObject request;

    /**
     * make the request and execute it
     */
    public GetCollections(String collectionID, boolean chornological, boolean descending){
        // Example: an empty id gives /v2/media/root/collections/, and id abc gives
        // /v2/media/abc/collections/. A null id throws at isEmpty.
        String requestURLMod = requestURL.replace("ARG", collectionID.isEmpty() ? "root" : collectionID);
        // The sort suffix is appended only when at least one flag is true, so both false leaves
        // the plain URL.
        if(descending || chornological)
            requestURLMod = requestURLMod + Constants.getSortingType(chornological, descending);
        // Passing this registers the instance as the parser for the reply.
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        // The callback has to be in place before executeRequest so that the reply has somewhere to
        // go.
        setCallback();
        executeRequest();
    }

    public GetCollections(ConclaveCollection conclaveCollection){
        request = new CurlHTTPRequestObject(conclaveCollection.getPagingResource(), method, this);
        setCallback();
        executeRequest();
    }

    /**
     * set success/failure callback for request object
     */
    public void setCallback() {

        request.setCallback(new HTTPBaseCallback() {
            /**
             * pass the parsed collection through to the subclass
             */
            public void successCallback() {
                GetCollections.this.success((ConclaveCollection) getObject());
            }

            /**
             * execute failureCallback inside HTTPBaseCallback
             */
            public void failureCallback(CurlHTTPResponseObject response) {
                GetCollections.this.error(response.getServerProvidedErrorMsg());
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
     *called automatically from conclaveHTTPClient.executeHTTPTask(), will pull data from CurlHTTPResponseObject and create a ConclaveCollection
     *@param HTTP_Response The web server response data object for use in parsing
     *@return boolean that is whether it was success or not
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject HTTP_Response) throws JSONException {
        // On a missing JSON body the method returns false and never sets the callback object.
        JSONObject json = HTTP_Response.getResponseJSONObject();
        if(json == null)
            return false;

        // Only name is required here, and getString throws JSONException without it. The opt calls
        // fall back to false, an empty string or 0.
        String name = json.getString("name");
        boolean acceptsContent = json.optBoolean("acceptscontent");
        String parentName = json.optString("parent_name");
        String parentId = json.optString("parent_id");
        boolean permanent = json.optBoolean("permanent");
        long cSize = json.optLong("coll_size");
        int bodyCount = json.optInt("bodycount");
        String collId = json.optString("id");
        long timeMod  =  json.optLong("timemodified");
        boolean used = json.optBoolean("used");
        String collKey = json.optString("coll_key");
        String ownerMediaCert = json.optString("owner_media_cert");
        String ownerUserId = json.optString("owner_user_id");
        // isNew is true only when status equals sent in any letter case. A missing status gives an
        // empty string and so false.
        boolean isNew = json.optString("status").equalsIgnoreCase("sent");

        ConclaveCollection collection = new ConclaveCollection(
                                        name, cSize, parentId, parentName, timeMod, collId,
                                        bodyCount, acceptsContent, permanent, used, collKey,
                                        ownerMediaCert, ownerUserId, isNew);

        JSONArray collectionEditors = json.optJSONArray("editors");
        // Editors are optional. Each editor needs username, userid, firstname and lastname, and
        // one missing key throws, which ends the whole parse.
        if(collectionEditors != null && collectionEditors.length() > 0) {
            for (int j = 0; j < collectionEditors.length(); j++) {
                JSONObject editorsJSON = collectionEditors.getJSONObject(j);
                ConclaveUser conclaveUser = new ConclaveUser(editorsJSON.getString("username"),
                                            editorsJSON.getString("userid"), editorsJSON.getString("firstname"),
                                            editorsJSON.getString("lastname"), true, null,
                                            editorsJSON.optString("orgId"),
                                            editorsJSON.optString("orgName"));

                collection.addEditor(conclaveUser);
            }
        }

        // The stored resource is what the paging constructor later requests.
        JSONObject paging = json.optJSONObject("paging");
        if(paging != null){
            String resource = paging.getString("resource");
            collection.setPagingResource(resource);
        }

        // collection creator might be unavailable
        JSONObject collCreatedBy = json.optJSONObject("createdbyid");
        if(collCreatedBy != null){
            String username = collCreatedBy.getString("username");
            String lastName = collCreatedBy.getString("lastname");
            String userId = collCreatedBy.getString("userid");
            String firstName = collCreatedBy.getString("firstname");
            String organizationId = collCreatedBy.optString("orgId");
            String organizationName = collCreatedBy.optString("orgName");
            collection.setCreator(firstName, lastName, username, userId, organizationId, organizationName);
        }

        // body is required, and getJSONArray throws when it is absent.
        JSONArray body = json.getJSONArray("body");
        for (int i = 0; i < body.length(); i++) {
            JSONObject bodyObj = body.getJSONObject(i);

            // An item is treated as a folder only when its collection flag is true. A missing flag
            // sends it to the content branch.
            boolean isDir = bodyObj.optBoolean("collection");

            if(isDir){
                // A folder needs name, coll_size, timemodified, id and bodycount, while the other
                // fields default as they do at the top level.
                ConclaveFolder folder = new ConclaveFolder(
                        bodyObj.getString("name"), bodyObj.getLong("coll_size"),
                        bodyObj.optString("parent_id"), bodyObj.optString("parent_name"),
                        bodyObj.getLong("timemodified"), bodyObj.getString("id"),
                        bodyObj.getInt("bodycount"), bodyObj.optBoolean("acceptscontent"),
                        bodyObj.optBoolean("permanent"), bodyObj.optBoolean("used"),
                        bodyObj.optString("coll_key"), bodyObj.optString("owner_media_cert"),
                        bodyObj.optString("owner_user_id"),
                        bodyObj.optString("status").equalsIgnoreCase("sent"));

                // A folder is marked shared only when shared_coll_id is present and non-empty.
                folder.setIsShared(!MiscUtils.isEmpty(bodyObj.optString("shared_coll_id")));
                JSONObject folderCreatedBy = bodyObj.optJSONObject("createdbyid");
                if(folderCreatedBy != null){
                    String username = folderCreatedBy.getString("username");
                    String lastName = folderCreatedBy.getString("lastname");
                    String userId = folderCreatedBy.getString("userid");
                    String firstName = folderCreatedBy.getString("firstname");
                    String organizationId = folderCreatedBy.optString("orgId");
                    String organizationName = folderCreatedBy.optString("orgName");
                    folder.setCreator(firstName, lastName, username, userId, organizationId, organizationName);
                }
                collection.addFolder(folder);
            }
            else{
                // An empty owner id is used when the item has no createdbyid object.
                String mediaOwnerId = "";
                if(bodyObj.optJSONObject("createdbyid") != null)
                    mediaOwnerId = bodyObj.optJSONObject("createdbyid").getString("userid");

                // Content needs actual_size and mimetype, in addition to the name, timemodified
                // and id that folders also need.
                ConclaveContent media = new ConclaveContent(
                        bodyObj.getString("name"), bodyObj.getLong("actual_size"),
                        bodyObj.optString("parent_id"), bodyObj.optString("parent_name"),
                        bodyObj.getLong("timemodified"), bodyObj.getString("id"),
                        bodyObj.getString("mimetype"), mediaOwnerId,
                        bodyObj.optBoolean("used"), bodyObj.optString("status").equalsIgnoreCase("sent"));

                media.setYouCaptured(bodyObj.optBoolean("you_captured"));
                media.setIsSecret(bodyObj.optBoolean("secret"));

                JSONObject mediaCreatedBy = bodyObj.optJSONObject("createdbyid");
                if(mediaCreatedBy != null){
                    String username = mediaCreatedBy.getString("username");
                    String lastName = mediaCreatedBy.getString("lastname");
                    String userId = mediaCreatedBy.getString("userid");
                    String firstName = mediaCreatedBy.getString("firstname");
                    String organizationId = mediaCreatedBy.optString("orgId");
                    String organizationName = mediaCreatedBy.optString("orgName");
                    media.setCreator(firstName, lastName, username, userId, organizationId, organizationName);
                }
                collection.addContent(media);
            }
        }

        // The parsed result reaches successCallback only through this setObject call on the
        // request's callback.
        request.getCallback().setObject(collection);
        // True is returned only after every body item parsed. Any JSONException before this point
        // propagates, and no collection is stored.
        return true;
    }

    /**
     * error message will pass back when request is unsuccessful
     */
    public abstract void error(final String errorMessage);

    /**
     * called with the parsed collection when the request succeeds
     * @param collection the collection built from the server response
     */
    public abstract void success(final ConclaveCollection collection);
}
