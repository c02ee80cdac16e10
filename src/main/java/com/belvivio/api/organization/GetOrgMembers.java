/*
 * Fetches an organization's member list over HTTP and gives the parsed result to the subclass. The
 * constructor builds a GET request for the organization's members path, attaches a callback and
 * runs the request at once, so a subclass must be ready to receive callbacks before construction
 * finishes. When a response arrives, parseJSON builds a GetOrgMembersResponse and stores it on the
 * request's callback with setObject. The success callback reads it back with getObject and passes
 * it to success, while failures pass the server's error message to error.
 */
package com.belvivio.api.organization;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.models.ConclaveOrgMember;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class encompasses all logic related to fetching organization members given organization ID
 */
public abstract class GetOrgMembers implements BaseJSONParser {
    private final static String method = "GET";
    private final static String requestURL = "/v2/organization/ARG/members/";
    private CurlHTTPRequestObject request;
    private String organizationID;
    /**
     * Defaults to false. When true, parsing leaves out the member whose org user ID matches the
     * current session's user ID.
     */
    private boolean contactsList = false;

    /**
     * Constructor. Sets up the request, executes the request.
     *
     * @param organizationID identifier of the organization
     * @param contactsList
     */
    public GetOrgMembers(String organizationID, boolean... contactsList) {
        // Only the first vararg is read, so a call with no flag keeps the default and any further
        // values are ignored.
        if (contactsList.length > 0) {
            this.contactsList = contactsList[0];
        }
        // Stored before the request runs because parseJSON copies it into the response object.
        this.organizationID = organizationID;
        // Every occurrence of "ARG" is replaced, so an ID of "42" gives
        // "/v2/organization/42/members/".
        String requestURLMod = requestURL.replace("ARG", organizationID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        // The callback has to be attached before the request executes, or the result cannot reach
        // success or error.
        setCallback();
        executeRequest();
    }

    /**
     * Sets default success/failure callback. Calls appropriate function on success or failure
     */
    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                // The cast relies on parseJSON having stored a GetOrgMembersResponse on this same
                // callback.
                GetOrgMembers.this.success((GetOrgMembersResponse) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                GetOrgMembers.this.error(response.getServerProvidedErrorMsg());
            }
        });
    }

    /**
     * Executes the request.
     */
    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();
        // A response with no JSON body returns false and no result object is stored.
        if (jsonResponse == null) {
            return false;
        }
        // getString throws JSONException when a key is missing, so org_name, org_description, body
        // and every member field must be present.
        String organizationName = jsonResponse.getString("org_name");
        String organizationDescription = jsonResponse.getString("org_description");
        GetOrgMembersResponse getOrgMembersResponse = new GetOrgMembersResponse(organizationName, organizationDescription, organizationID);

        JSONArray members = jsonResponse.getJSONArray("body");
        for (int i = 0; i < members.length(); i++) {
            final JSONObject bodyJSON = members.getJSONObject(i);
            ConclaveOrgMember conclaveOrgMember = new ConclaveOrgMember(bodyJSON.getString("username"), bodyJSON.getString("firstname"), bodyJSON.getString("lastname"), bodyJSON.getBoolean("admin"), bodyJSON.getString("baseuserid"), bodyJSON.getString("id"), bodyJSON.getBoolean("is_contact"));
            if (contactsList) {
                // Compares the member's org user ID with the session user ID, so the signed-in
                // user is left out of the contacts list.
                if (!conclaveOrgMember.getOrgUserID().equals(SessionManager.getUserIDBasedOnSession())) {
                    getOrgMembersResponse.addOrgMember(conclaveOrgMember);
                }
            } else {
                getOrgMembersResponse.addOrgMember(conclaveOrgMember);
            }
        }
        // Hands the result to the callback object whose successCallback later reads it with
        // getObject.
        request.getCallback().setObject(getOrgMembersResponse);
        return true;
    }

    /**
     * Success callback
     */
    public abstract void success(GetOrgMembersResponse getOrgMembersResponse);

    /**
     * Error callback
     */
    public abstract void error(String errorMessage);

    public class GetOrgMembersResponse {
        private String organizationName;
        private String organizationDescription;
        private String organizationID;
        private Map<String, ConclaveOrgMember> sygnulOrgMembers;

        /**
         * Constructor used to set fields of {@link GetOrgMembersResponse}
         *
         * @param organizationName
         * @param organizationDescription
         * @param organizationID
         */
        public GetOrgMembersResponse(String organizationName, String organizationDescription, String organizationID) {
            sygnulOrgMembers = new HashMap<String, ConclaveOrgMember>();
            this.organizationName = organizationName;
            this.organizationDescription = organizationDescription;
            this.organizationID = organizationID;
        }

        /**
         * Packages the current org member with the rest of organization members in this object
         *
         * @param conclaveOrgMember
         */
        public void addOrgMember(ConclaveOrgMember conclaveOrgMember) {
            // Members are keyed by org user ID, so a duplicate ID replaces the earlier entry.
            sygnulOrgMembers.put(conclaveOrgMember.getOrgUserID(), conclaveOrgMember);
        }

        /**
         * Checks if {@link ConclaveOrgMember} corresponding to userOrgID is an admin or not
         *
         * @param userOrgID
         * @return {@link Boolean}
         */
        public boolean checkIsOrgAdmin(String userOrgID) {
            ConclaveOrgMember orgMember = sygnulOrgMembers.get(userOrgID);
            // An unknown ID returns false rather than throwing.
            return orgMember != null && orgMember.isOrgAdmin();
        }

        //Getters
        public String getOrganizationName() {
            return organizationName;
        }

        public String getOrganizationDescription() {
            return organizationDescription;
        }

        public String getOrganizationID() {
            return organizationID;
        }

        public Map<String, ConclaveOrgMember> getSygnulOrgMembers() {
            // Returns the internal map itself, so changes made by callers alter this response.
            return sygnulOrgMembers;
        }

    }
}
