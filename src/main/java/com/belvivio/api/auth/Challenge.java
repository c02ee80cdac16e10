/*
 * Builds and sends a POST login challenge for a user, and turns the reply into a
 * ChallengeResponse. The constructor puts the username into the request URL and attaches a
 * callback. executeRequest then writes the optional organization ID, the signed challenge and the
 * SUID as a JSON body and hands the request to the shared HTTP client. parseJSON stores its parsed
 * result on that same callback. The callback's success branch reads the result back and passes it
 * to the subclass's success method. Its failure branch passes the server's error message to error.
 */
package com.belvivio.api.auth;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Challenge implements BaseJSONParser
{
    //REQUEST parameters
    private CurlHTTPRequestObject request;
    private static final String method = "POST";

    /**
     * An empty string means executeRequest leaves the orgid key out of the body.
     */
    private String organizationID = "";
    private byte[] signedChallenge;
    private String suid = "";

    //Request URL parameters
    private static final String requestURL = "/v2/login/" + "ARG" + "/challenge/";
    private static final String KEY_ORG_ID = "orgid";
    private static final String KEY_SIGNED_CHALLENGE = "signed";
    private static final String KEY_SUID = "suid";


    /**
     * An immutable holder that parseJSON fills from the reply; the success callback passes it to
     * subclasses.
     */
    public class ChallengeResponse
    {
        private String username = "";
        private String userID = "";
        private String account_name = "";
        private String resourceID = "";
        private String firstname = "";
        private String lastname = "";
        private String email = "";
        private String organizationName = "";
        private String organizationID = "";
        private long usedStorage = 0;
        private long maxStorage = 0;

        public ChallengeResponse(String username, String userID, String account_name, String resourceID, String firstname,
                                 String lastname, String email, String organizationName, String organizationID, long usedStorage, long maxStorage)
        {
            this.username = username;
            this.userID = userID;
            this.account_name = account_name;
            this.resourceID = resourceID;
            this.firstname = firstname;
            this.lastname = lastname;
            this.email = email;
            this.organizationName = organizationName;
            this.organizationID = organizationID;
            this.usedStorage = usedStorage;
            this.maxStorage = maxStorage;
        }

        public String getUsername() {return username;}

        public String getUserID() {return userID;}

        public String getAccount_name() {return account_name;}

        public String getResourceID() {return resourceID;}

        public String getFirstname() {return firstname;}

        public String getLastname() {return lastname;}

        public String getEmail() {return email;}

        public String getOrganizationName() {return organizationName;}

        public String getOrganizationID() {return organizationID;}

        public long getUsedStorage() {return usedStorage;}

        public long getMaxStorage() {return maxStorage;}
    }

    /**
     *
     * @param username valid known username of an already registered Conclave user
     * @param signedChallenge the signed challenge received from the server
     * @param suid the SUID
     */
    public Challenge(String username, byte[] signedChallenge, String suid)
    {
        //Store challenge
        this.signedChallenge = signedChallenge;
        this.suid = suid;

        //Add username to the URL specific to this user
        String requestURLMod = requestURL.replace("ARG", username);

        //Construct request object
        request = new CurlHTTPRequestObject(requestURLMod, method, this);

        //Set my own customized callback for THIS request
        setCallback();
    }

    /**
     * Sets the organizationID sent with this request.
     */
    public void setOrganizationID(String organizationID)
    {
        // Call this before executeRequest, because the body is built only there. A null value
        // would throw at the isEmpty check.
        this.organizationID = organizationID;
    }

    /**
     * The callback acts as a mailbox. parseJSON calls setObject on request.getCallback(), and
     * successCallback reads the value back with getObject and casts it to ChallengeResponse. So a
     * success only carries data if parseJSON stored an object first.
     */
    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            public void successCallback() {
                Challenge.this.success((ChallengeResponse) getObject());
            }

            // The failure path forwards only the server-provided message, not the whole response.
            public void failureCallback(CurlHTTPResponseObject response)
            {
                //Pass the error msg to the abstract callback
                Challenge.this.error(response.getServerProvidedErrorMsg());
            }
        });
    }

    /**
     * This method will start the request.
     */
    public void executeRequest()
    {
        //Setup JSON object
        ConclaveJSONClient json = new ConclaveJSONClient();

        //Organization is optional
        if (!organizationID.isEmpty())
            json.buildJSONObject(KEY_ORG_ID, organizationID);


        //Signed challenge
        json.buildJSONObject(KEY_SIGNED_CHALLENGE, signedChallenge);

        //Add SUID
        json.buildJSONObject(KEY_SUID, suid);

        //Add JSON object to request
        request.setJSONRequestBody(json.getJSONObject().toString());

        //Execute the HTTP request
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * Returns true only after every required field has been read and a ChallengeResponse is stored
     * on the request's callback. A missing required key throws JSONException instead of returning
     * false.
     */
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException
    {
        boolean statusOK = false;

        //Get JSON response object
        JSONObject jsonResponseObject = response.getResponseJSONObject();

        // With no JSON body the method returns false and stores nothing on the callback.
        if (jsonResponseObject == null)
        {
            return statusOK;
        }

        //Get variables
        String username = jsonResponseObject.getString("username");
        // getString throws JSONException when a key is missing, so username, user_id,
        // account_name, account_id, firstname and lastname are all required.
        String userID = jsonResponseObject.getString("user_id");
        String account_name = jsonResponseObject.getString("account_name");
        String resourceID = jsonResponseObject.getString("account_id");
        String firstname = jsonResponseObject.getString("firstname");
        String lastname = jsonResponseObject.getString("lastname");
        // optString returns an empty string for a missing key, so email, orgname and orgid are
        // optional.
        String email = jsonResponseObject.optString("email");
        String organizationName = jsonResponseObject.optString("orgname");
        String organizationID = jsonResponseObject.optString("orgid");

        // getLong throws if usedstorage or totalstorage is missing or cannot be read as a number.
        long usedStorage = jsonResponseObject.getLong("usedstorage");
        long maxStorage = jsonResponseObject.getLong("totalstorage");


        //Create ChallengeResponse object
        ChallengeResponse data = new ChallengeResponse(username, userID, account_name, resourceID, firstname, lastname,
                email, organizationName, organizationID, usedStorage, maxStorage);

        //Store response object
        (request.getCallback()).setObject(data);

        //Success
        return true;
    }

    /**
     * Subclasses receive the parsed login data here.
     */
    public abstract void success(ChallengeResponse response);

    /**
     * Subclasses receive the server's error message here.
     */
    public abstract void error(String errorResponse);
}
