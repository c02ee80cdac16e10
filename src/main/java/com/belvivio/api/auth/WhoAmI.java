/*
 * Fetches the current user's profile from the server, optionally sending a new viewing state with
 * a PUT in the same request. Either constructor builds the request, attaches the callback and
 * hands the request at once to the shared HTTP client singleton, so creating an instance is what
 * sends it. parseJSON turns the JSON body into a WhoamiResponseObject and stores it on the
 * request's callback. The callback's success handler reads that stored object back and passes it
 * to the subclass's success method. Failures pass the server's error message to error instead.
 */
package com.belvivio.api.auth;

import android.util.Log;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WhoAmI implements BaseJSONParser
{

    //REQUEST parameters
    private CurlHTTPRequestObject request;
    /**
     * Only the no-argument constructor sends GET; the viewingState constructor passes "PUT"
     * directly.
     */
    private static final String method = "GET";

    //Request URL parameters
    private static final String requestURL = "/v2/whoami/";

    /**
     * Non-static inner class, so each instance keeps a reference to its enclosing WhoAmI; it has
     * no setters, and its fields are set only in the constructor.
     */
    public class WhoamiResponseObject
    {
        private String userID;
        private String orgID;
        private String orgName;
        private String accountID;
        private String firstName;
        private String lastName;
        private String username;
        private long totalStorage;
        private long usedStorage;
        private String avatarUrl;

        /**
         * The parameter order differs from the field order: username comes before firstName, and
         * avatarUrl before the two storage values, so callers must follow this order, as parseJSON
         * does.
         */
        public WhoamiResponseObject(String userID, String orgID, String orgName, String accountID, String username,
                                    String firstName, String lastName, String avatarUrl, long totalStorage, long usedStorage)
        {
            this.userID = userID;
            this.orgID = orgID;
            this.orgName = orgName;
            this.accountID = accountID;
            this.firstName = firstName;
            this.lastName = lastName;
            this.username = username;
            this.totalStorage = totalStorage;
            this.usedStorage = usedStorage;
            this.avatarUrl = avatarUrl;
        }

        public String getUserID() {return userID;}

        public String getOrgID() {return orgID;}

        public String getOrgName() {return orgName;}

        public String getAccountID() {return accountID;}

        public String getUsername() {return username;}

        public String getFirstName() {return firstName;}

        public String getLastName() {return lastName;}

        public long getTotalStorage() {return totalStorage;}

        public long getUsedStorage() {return usedStorage;}

        public String getAvatarUrl() {return avatarUrl;}
    }

    /**
     * Queries the server for information about the current user.
     */
    public WhoAmI()
    {
        //Construct request object
        request = new CurlHTTPRequestObject(requestURL, method, this);

        //Set my own customized callback for THIS request
        setCallback();

        //Execute request
        executeRequest();
    }

    /**
     * Updates the viewing state and returns information about the current user.
     *
     */
    public WhoAmI(String viewingState)
    {
        //Construct request object
        request = new CurlHTTPRequestObject(requestURL, "PUT", this);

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
                // The cast relies on parseJSON having stored a WhoamiResponseObject on this
                // callback through setObject.
                WhoAmI.this.success((WhoamiResponseObject) getObject());
            }

            public void failureCallback(CurlHTTPResponseObject response)
            {
                //Pass the error msg to the abstract callback
                WhoAmI.this.error(response.getServerProvidedErrorMsg());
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

    /**
     * Any missing required key (id, account_id, basename, firstname, lastname, totalstorage,
     * usedstorage) makes getString or getLong throw JSONException, so the method either returns
     * true or throws.
     */
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException
    {
        //Get JSON response object
        JSONObject jsonResponseObject = response.getResponseJSONObject();

        //Expecting valid response object
        if (jsonResponseObject == null)
            throw new JSONException("/v2/whoami response was null");

        //Get variables
        String userID = jsonResponseObject.getString("id");
        String accountID = jsonResponseObject.getString("account_id");
        // The username is read from the "basename" key.
        String username = jsonResponseObject.getString("basename");
        String firstName = jsonResponseObject.getString("firstname");
        String lastName = jsonResponseObject.getString("lastname");


        long totalStorage = jsonResponseObject.getLong("totalstorage");
        long usedStorage = jsonResponseObject.getLong("usedstorage");

        // optString gives an empty string when avatarUrl is absent, so avatarUrl is never null
        // here.
        String avatarUrl = jsonResponseObject.optString("avatarUrl");


        //Org details are optional.  This data may not exist
        String orgID = "";
        String orgName = "";
        // Both org keys are read in one try, so if orgid is present but orgname is missing, orgID
        // keeps its value and orgName stays empty; for example, {"orgid":"7"} yields orgID "7" and
        // orgName "".
        try
        {
            orgID = jsonResponseObject.getString("orgid");
            orgName = jsonResponseObject.getString("orgname");
        }
        catch (JSONException e)
        {
            Log.i("Error Caught", "Expected error - /v2/whoami org details not found");
        }

        WhoamiResponseObject whoamiResponseObject = new WhoamiResponseObject(userID, orgID, orgName, accountID,
                username, firstName, lastName, avatarUrl, totalStorage, usedStorage);

        //Store response object
        (request.getCallback()).setObject(whoamiResponseObject);

        //Success
        return true;
    }

    public abstract void success(WhoamiResponseObject response);

    public abstract void error(String errorMessage);
}
