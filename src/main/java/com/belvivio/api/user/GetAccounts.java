package com.belvivio.api.user;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.models.ConclaveDevice;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a GET for the devices of the current session user as soon as it is built.
 */
public abstract class GetAccounts implements BaseJSONParser
{
    private static final String method = "GET";
    private static final String requestURL = "/v2/users/ARG/devices/";
    private CurlHTTPRequestObject request;

    public abstract void success(GetAccountsResponse getAccountsResponse);
    public abstract void error(String errorMsg);

    public GetAccounts()
    {
        // "ARG" in the path is replaced by the session user ID, so "/v2/users/ARG/devices/"
        // becomes "/v2/users/<id>/devices/".
        String requestURLMod = requestURL.replace("ARG", SessionManager.getUserIDBasedOnSession());
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        setCallback();
        executeRequest();
    }

    private void setCallback()
    {
        request.setCallback(new HTTPBaseCallback()
        {
            @Override
            public void successCallback()
            {
                success((GetAccountsResponse)this.getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject curlHTTPResponseObject)
            {
                error(curlHTTPResponseObject.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest()
    {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    @Override
    public boolean parseJSON(CurlHTTPResponseObject curlHTTPResponseObject) throws JSONException
    {
        JSONObject jsonResponse = curlHTTPResponseObject.getResponseJSONObject();

        if(jsonResponse == null)
        {
            return false;
        }
        else
        {
            // The paging link is always empty here, because no paging field is read from the
            // response.
            GetAccountsResponse getAccountsResponse = new GetAccountsResponse("");

            JSONArray body = jsonResponse.getJSONArray("body");
            for(int i = 0; i < body.length(); i++)
            {
                JSONObject bodyJSON = body.getJSONObject(i);
                // A missing name or id throws JSONException and ends the whole parse. A missing
                // can_be_added_to_org only defaults to false.
                ConclaveDevice conclaveDevice = new ConclaveDevice(
                        bodyJSON.getString("name"),
                        bodyJSON.getString("id"));
                boolean canBeAddedToOrg = bodyJSON.optBoolean("can_be_added_to_org", false);
                conclaveDevice.setCanBeAddedToOrg(canBeAddedToOrg);
                getAccountsResponse.addDevice(conclaveDevice);
            }

            request.getCallback().setObject(getAccountsResponse);
            return true;
        }
    }

    public class GetAccountsResponse
    {
        /**
         * A HashMap keeps no server order. A device with a repeated account ID replaces the
         * earlier one.
         */
        private Map<String, ConclaveDevice> sygnulDevices = new HashMap<>();
        private String pagingLink;

        public GetAccountsResponse(String pagingLink)
        {
            this.pagingLink = pagingLink;
        }

        public void addDevice(ConclaveDevice conclaveDevice)
        {
            sygnulDevices.put(conclaveDevice.getAccountID(), conclaveDevice);
        }

        public Map<String, ConclaveDevice> getSygnulDevices()
        {
            return sygnulDevices;
        }

        public String getPagingLink()
        {
            return pagingLink;
        }
    }
}
