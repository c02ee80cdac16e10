/*
 * Posts the phone numbers and emails of the given device contacts to the address-book endpoint,
 * and reports which of those addresses the server marks as contacts. The constructor builds the
 * body and starts the request at once. parseJSON turns the response into a map from phone or email
 * to its isContact flag and stores it on the request's callback; successCallback later reads that
 * stored map and hands it to the subclass's success. Subclasses supply success and error, and
 * every reported outcome reaches them through these two methods.
 */
package com.belvivio.api.user;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.models.DeviceContact;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AddressBook implements BaseJSONParser
{
    private static String method = "POST";
    private String requestURL = "/v2/address-book/";
    private CurlHTTPRequestObject request;

    public abstract void success(Map<String, Boolean> addressMatches);
    public abstract void error(CurlHTTPResponseObject response);

    /**
     * Builds one JSON object per contact, holding a "phones" array and an "emails" array, then
     * wraps them all under "addresses" and sends the request; e.g. one contact with two phones and
     * no emails becomes {"addresses":[{"phones":[p1,p2],"emails":[]}]}.
     */
    public AddressBook(List<DeviceContact> contactNumbers)
    {
        JSONArray answersArray = new JSONArray();
        for (DeviceContact contact : contactNumbers)
        {
            try 
            {
                JSONObject innerJSON = new JSONObject();
                JSONArray phoneArray = new JSONArray();
                for(String phone : contact.getPhones())
                {
                    phoneArray.put(phone);
                }
                innerJSON.put("phones", phoneArray);

                JSONArray emailArray = new JSONArray();
                for(String email : contact.getEmails())
                {
                    emailArray.put(email);
                }
                innerJSON.put("emails", emailArray);
                answersArray.put(innerJSON);
            } catch (JSONException e) {
                e.printStackTrace();
                // Returning here abandons the whole call: no request is built or sent, so neither
                // success nor error is ever invoked.
                return;
            }
        }

        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject("addresses", answersArray);

        this.request = new CurlHTTPRequestObject(requestURL, method, this);
        this.request.setJSONRequestBody(json.getJSONObject().toString());
        // The callback must be attached before executeRequest, because the request is dispatched
        // immediately.
        setCallback();
        executeRequest();
    }

    private void setCallback()
    {
        this.request.setCallback(new HTTPBaseCallback()
        {
            @Override
            public void successCallback()
            {
                // The cast relies on parseJSON having stored a Map<String, Boolean> on this
                // callback before the success path runs.
                success((Map<String, Boolean>)this.getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject curlHTTPResponseObject)
            {
                error(curlHTTPResponseObject);
            }
        });
    }

    private void executeRequest()
    {
        ConclaveHTTPClient.getInstance().executeHTTPTask(this.request);
    }

    @Override
    public boolean parseJSON(CurlHTTPResponseObject curlHTTPResponseObject) throws JSONException {
        JSONObject jsonResponse = curlHTTPResponseObject.getResponseJSONObject();

        // A null body makes parseJSON report failure instead of producing a map.
        if(jsonResponse == null)
        {
            return false;
        }
        else
        {
            Map<String, Boolean> addressMatches = new HashMap<>();

            JSONArray addresses = jsonResponse.getJSONArray("addresses");
            for(int i = 0; i < addresses.length(); i++)
            {
                JSONObject address = addresses.getJSONObject(i);

                // Entries for the user's own addresses are dropped; a missing isYou reads as
                // false, so that entry is kept.
                boolean isYou = address.optBoolean("isYou");
                if(isYou)
                {
                    continue;
                }

                // optString returns "" for a missing key
                String phone = address.optString("phone");
                if(phone != null && !phone.isEmpty())
                {
                    // A missing isContact reads as false; if the same phone or email appears in
                    // several entries, the last entry's flag wins in the HashMap.
                    addressMatches.put(phone, address.optBoolean("isContact"));
                }

                String email = address.optString("email");
                if(email != null && !email.isEmpty())
                {
                    addressMatches.put(email, address.optBoolean("isContact"));
                }
            }

            request.getCallback().setObject(addressMatches);
            return true;
        }
    }
}
