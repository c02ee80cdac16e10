package com.belvivio.api.notifications;

import android.util.Log;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class can be implemented to obtain the server's account record of missed messages and other
 * organizations that contain the account.
 *
 * @see BaseJSONParser
 */
public abstract class GetNotifications implements BaseJSONParser{
    private static final String requestURL = "/v2/users/ARG/notifications/";
    private static final String method = "GET";

    private CurlHTTPRequestObject request;

    public GetNotifications(){
        String requestURLMod = requestURL.replace("ARG",
                SessionManager.getUserIDBasedOnSession());
        request = new CurlHTTPRequestObject(requestURLMod, method, this);

        setCallback();
        executeRequest();
    }

    /**
     * Sets the callback that receives the result of the HTTP request.
     */
    public void setCallback(){
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                success((GetNotificationsReturn)getObject());
            }
            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                error(response.getServerProvidedErrorMsg());
            }
        });
    }

    /**
     * Execute the HTTP request to GET the notification counts from the server.
     */
    public void executeRequest(){
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * Parses the server's JSON response to the following method:
     *
     * GET - /v2/users/[User ID]/notifications/
     *
     * The following JSON parse should uniquely satisfying for this method:
     * {
     * 	"otherOrgsCount": INT,
     * 	"missedMessages": INT
     * }
     *
     * Missing values are reported as 0.
     *
     * @param response {@link com.belvivio.http_methods.CurlHTTPResponseObject}
     * @return Boolean: True if the response from the server contains a JSON object.
     * @throws JSONException Malformed JSON.
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();

        if(jsonResponse == null){
            return false;
        }

        GetNotificationsReturn getNotificationsReturn = new GetNotificationsReturn();

        int currentMissedMessages = 0;
        int otherOrgsCount = 0;

        try {
            currentMissedMessages = jsonResponse.getInt("missedMessages");
            otherOrgsCount = jsonResponse.getInt("otherOrgsCount");
        }catch(JSONException ex){
            Log.i("API failure","API is out of date");
        }

        getNotificationsReturn.setNotificationCounts(currentMissedMessages, otherOrgsCount);
        request.getCallback().setObject(getNotificationsReturn);
        return true;
    }

    /**
     * The response object after a successful response from the server.
     */
    public class GetNotificationsReturn{
        private int currentMissedMessages;
        private int otherOrgsCount;

        public void setNotificationCounts(int currentMissedMessages, int otherOrgsCount){
            this.currentMissedMessages = currentMissedMessages;
            this.otherOrgsCount = otherOrgsCount;
        }

        public int getCurrentMissedMessages(){
            return currentMissedMessages;
        }

        public int getOtherOrgsCount(){
            return otherOrgsCount;
        }
    }

    /**
     * Return the server provided JSON parsed response. This method should be used after the
     * successful parsing of a server's response
     * @see #parseJSON(com.belvivio.http_methods.CurlHTTPResponseObject)
     */
    public abstract void success(GetNotificationsReturn getNotificationsReturn);

    /**
     * Return the reason that the server or the client failed.
     */
    public abstract void error(String msg);
}
