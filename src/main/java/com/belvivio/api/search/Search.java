/*
 * Sends one GET search request as soon as it is constructed, then turns the JSON reply into a
 * SearchResponse that sorts results into channels, contacts and other users, and passes it to the
 * subclass hooks. The constructor picks one query parameter from the flags, puts a callback on the
 * request and submits it through the shared HTTP client. parseJSON fills the response and stores
 * it on that callback, whose success handler reads it back and calls success. A failed request
 * calls error with the server's message. The lowercased query is kept so the response can report
 * what was searched.
 */
package com.belvivio.api.search;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.LogManager;
import com.belvivio.models.ConclaveConversation;
import com.belvivio.models.ConclaveUser;
import com.belvivio.utilities.MiscUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Search implements BaseJSONParser {

    private String queryString = "";

    private static final String method = "GET";

    private static final String requestURL = "/v2/search/ARG";

    private boolean channelsOnly = false;

    private CurlHTTPRequestObject request;

    public Search(String query, boolean contactsOnly, boolean searchFullUserbase, boolean... channelsOnly) {

        // A null query throws a NullPointerException here. The lowercased form is what the request
        // sends and what SearchResponse reports.
        this.queryString = query.toLowerCase();

        String queryString = "";

        try {
            // URLEncoder turns spaces into "+", which is then rewritten as "%20", so "ann lee" is
            // sent as "ann%20lee". If encoding fails, the local string stays empty and the request
            // goes out with an empty parameter value.
            queryString = URLEncoder.encode(this.queryString, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            LogManager.printDebug("search", "failed to URL encode the search query.");
        }

        String requestURLMod = "";

        // The flags are checked in priority order: channels, then contacts, then the full
        // userbase, then organization. With no flags and an active organization ID, "ann" gives
        // "/v2/search/?o=ann". Because the channel flag is varargs, callers may leave it out.
        if (channelsOnly.length > 0 && channelsOnly[0]) {
            // Makes parseJSON read each body entry as a channel instead of a user.
            this.channelsOnly = true;
            requestURLMod = requestURL.replace("ARG", "?c=" + queryString);
        } else if (contactsOnly) {
            requestURLMod = requestURL.replace("ARG", "?n=" + queryString);
        } else if (searchFullUserbase) {
            requestURLMod = requestURL.replace("ARG", "?p=" + queryString + "&t=user");
        } else if (SessionManager.getActiveOrganizationID().isEmpty()) {
            requestURLMod = requestURL.replace("ARG", "?p=" + queryString);
        } else {
            requestURLMod = requestURL.replace("ARG", "?o=" + queryString);
        }

        request = new CurlHTTPRequestObject(requestURLMod, method, this);

        setCallback();

        executeRequest();

    }

    private void setCallback() {

        request.setCallback(new HTTPBaseCallback() {

            @Override
            public void successCallback() {
                // The cast reads back the SearchResponse that parseJSON stored on this same
                // callback.
                success((SearchResponse) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject object) {
                error(object.getServerProvidedErrorMsg());
            }

        });

    }

    private void executeRequest() {

        ConclaveHTTPClient.getInstance().executeHTTPTask(request);

    }

    @Override
    public boolean parseJSON(CurlHTTPResponseObject responseObject) throws JSONException {

        boolean return_data = false;

        JSONObject jsonObject = responseObject.getResponseJSONObject();

        // With no JSON object, the method returns false and sets no callback object. A missing
        // "body" array or a missing required field throws JSONException instead.
        if(jsonObject == null) {
            return return_data;
        }

        SearchResponse searchResponse = new SearchResponse(this.queryString);

        JSONArray jsonArray = jsonObject.getJSONArray("body");

        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject userJSONObj = jsonArray.getJSONObject(i);

            if (channelsOnly) {

                // Each channel is built from its id, an empty byte array and null. Only subscriber
                // and broadcast fall back to false when they are absent.
                ConclaveConversation conclaveConversation = new ConclaveConversation(userJSONObj.getString("id"), new byte[0], null);

                conclaveConversation.setIsSubscriber(userJSONObj.optBoolean("subscriber"));

                conclaveConversation.setChannelName(userJSONObj.getString("name"));

                conclaveConversation.setIsBroadcast(userJSONObj.optBoolean("broadcast"));

                searchResponse.addChannel(conclaveConversation);

            } else {

                // In user mode, entries without a username are skipped silently.
                if (userJSONObj.has("username")) {

                    boolean isAlly = userJSONObj.optBoolean("is_ally", false);

                    // username, id, firstname, lastname and media_cert are required. orgId and
                    // orgName fall back to an empty string, and is_ally falls back to false.
                    ConclaveUser conclaveUser = new ConclaveUser(userJSONObj.getString("username"), userJSONObj.getString("id"),  userJSONObj.getString("firstname"), userJSONObj.getString("lastname"), isAlly, userJSONObj.getString("media_cert").getBytes(), userJSONObj.optString("orgId"), userJSONObj.optString("orgName"));

                    if(!MiscUtils.isEmpty(userJSONObj.optString("avatarUrl"))) {
                        conclaveUser.setAvatarUrl(userJSONObj.getString("avatarUrl"));
                    }

                    // Allies go into the contacts map and everyone else into the users map, so a
                    // user never appears in both from one entry.
                    if (isAlly) {
                        searchResponse.addContact(conclaveUser);
                    } else {
                        searchResponse.addUser(conclaveUser);
                    }

                }

            }

        }

        // The success callback depends on this step; without it, getObject has nothing to return.
        request.getCallback().setObject(searchResponse);

        return_data = true;

        return return_data;

    }

    public abstract void success(SearchResponse searchResponse);

    public abstract void error(String errorString);

    /**
     * An inner class holding the results in maps keyed by ID. The getters return the live maps.
     */
    public class SearchResponse {

        private String queryString = "";

        private Map<String, ConclaveUser> conclaveUsers = new HashMap<String, ConclaveUser>();
        private Map<String, ConclaveUser> conclaveContacts = new HashMap<String, ConclaveUser>();
        private Map<String, ConclaveConversation> conclaveChannels = new HashMap<String, ConclaveConversation>();

        public SearchResponse(String queryString) {
            this.queryString = queryString;
        }

        public void addUser(ConclaveUser conclaveUser) {

            // The signed-in user is left out, compared without regard to case. A later entry with
            // the same user ID replaces the earlier one.
            if (!conclaveUser.getUsername().equalsIgnoreCase(SessionManager.getUsername())) {
                this.conclaveUsers.put(conclaveUser.getUserID(), conclaveUser);
            }

        }

        public void addContact(ConclaveUser conclaveUser) {

            if (!conclaveUser.getUsername().equalsIgnoreCase(SessionManager.getUsername())) {
                this.conclaveContacts.put(conclaveUser.getUserID(), conclaveUser);
            }

        }

        public void addChannel(ConclaveConversation conclaveConversation) {

            // Unlike the user maps, a repeated conversation ID keeps the first channel and ignores
            // the later one.
            if (!conclaveChannels.containsKey(conclaveConversation.getConversationID())) {
                conclaveChannels.put(conclaveConversation.getConversationID(), conclaveConversation);
            }

        }

        public Map<String, ConclaveUser> getConclaveUsers() {
            return conclaveUsers;
        }

        public Map<String, ConclaveUser> getConclaveContacts() {
            return conclaveContacts;
        }

        public Map<String, ConclaveConversation> getConclaveChannels() {
            return conclaveChannels;
        }

        public String getQueryString() {
            return queryString;
        }

    }

}
