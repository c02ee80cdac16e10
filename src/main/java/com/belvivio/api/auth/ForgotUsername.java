package com.belvivio.api.auth;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.utilities.MiscUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the username of an account, looked up by email address or, when no email is given,
 * by phone number.
 */
public abstract class ForgotUsername implements BaseJSONParser
{

    //REQUEST parameters
    private CurlHTTPRequestObject request;
    private static final String method = "POST";

    //Request URL parameters
    private static final String requestURL = "/v2/forgot-username/";
    private String KEY_USER_EMAIL = "email";
    private String KEY_USER_PHONE = "phone";

    /**
     * Retrieve the username by providing an email or phone number.
     * @param email email address; when empty, the phone number is sent instead
     * @param phone phone number
     */
    public ForgotUsername(String email, String phone)
    {
        //Construct request object
        request = new CurlHTTPRequestObject(requestURL, method, this);

        //Setup JSON object
        ConclaveJSONClient json = new ConclaveJSONClient();

        if (MiscUtils.isEmpty(email))
            json.buildJSONObject(KEY_USER_PHONE, phone);
        else
            json.buildJSONObject(KEY_USER_EMAIL, email);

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
                ForgotUsername.this.success();
            }

            public void failureCallback(CurlHTTPResponseObject response)
            {
                //Pass the error msg to the abstract callback
                ForgotUsername.this.error(response.getServerProvidedErrorMsg());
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

    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException
    {
        //Get JSON response object
        JSONObject jsonResponseObject = response.getResponseJSONObject();

        if (jsonResponseObject != null)
        {
            return true;
        }
        else
            return false;
    }

    public abstract void success();

    public abstract void error(String errorMessage);
}
