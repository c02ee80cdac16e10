package com.belvivio.api.auth;

import android.util.Base64;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Login implements BaseJSONParser
{

    //REQUEST parameters
    private CurlHTTPRequestObject request;
    private static final String method = "POST";

    private String organizationID = "";
    private String suid = "";

    //Request URL parameters
    private static final String requestURL = "/v2/login/" + "ARG" + "/login/";
    private static final String KEY_ORG_ID = "orgid";
    private static final String KEY_SUID = "suid";

    /**
     * Requests a login challenge for the given user.  Method will create an object and define its
     * request and callback object.
     *
     * @param username valid known username of an already registered Conclave user
     * @param suid the SUID
     */
    public Login(String username, String suid)
    {
        //Store SUID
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
        this.organizationID = organizationID;
    }

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            public void successCallback() {
                Login.this.success((byte[]) getObject());
            }

            public void failureCallback(CurlHTTPResponseObject response)
            {
                //Pass the error msg and response code to the abstract callback
                Login.this.error(response.getServerProvidedErrorMsg(), response.getHttpResponseCode());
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


        //Add SUID
        json.buildJSONObject(KEY_SUID, suid);

        //Add JSON object to request
        request.setJSONRequestBody(json.getJSONObject().toString());

        //Execute the HTTP request
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException
    {
        //Get JSON response object
        JSONObject jsonResponseObject = response.getResponseJSONObject();
        boolean statusOK = false;

        if (jsonResponseObject != null)
        {
            String keyChallenge = jsonResponseObject.getString("challenge");

            try
            {
                byte[] decodedBytes = Base64.decode(keyChallenge, Base64.NO_WRAP);

                (request.getCallback()).setObject(decodedBytes);
                statusOK = true;
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                response.setCustomErrorMsg("challenge response could not base64 decode");
            }
        }

        return statusOK;
    }

    public abstract void success(byte[] response);

    public abstract void error(String errorMessage, int responseCode);
}
