/*
 * Loads either the organizations of the signed-in user or the peer organizations, and returns them
 * as an insertion-ordered map of organization ID to ConclaveOrganization. The constructor picks
 * the URL, attaches a callback and sends the request immediately. parseJSON builds a
 * GetOrganizationsResponse and stores it on the callback, and successCallback then hands it to
 * success. The parser picks its format from the response itself: a "peers" array is read as peer
 * organizations, and any other response must carry an "organizations" array.
 */
package com.belvivio.api.user;

import android.util.Log;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.models.ConclaveOrganization;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetOrganizations implements BaseJSONParser
{
    private static final String method = "GET";
    private static final String requestURL = "/v2/users/ARG/organizations/";
    private CurlHTTPRequestObject request;

    public abstract void success(GetOrganizationsResponse getOrganizationsResponse);
    public abstract void error(String errorMsg);

    public GetOrganizations(boolean peerOrgs)
    {
        String requestURLMod;
        if(peerOrgs)
        {
            requestURLMod = "/v2/organization/peers/";
        }
        else
        {
            // The ARG placeholder is replaced by the session's user ID, so an ID of u42 yields
            // "/v2/users/u42/organizations/".
            requestURLMod = requestURL.replace("ARG", SessionManager.getUserIDBasedOnSession());
        }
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
                success((GetOrganizationsResponse)this.getObject());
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
            GetOrganizationsResponse getOrganizationsResponse = new GetOrganizationsResponse();
            // The branch depends on the response, not on the peerOrgs flag given to the
            // constructor.
            if(jsonResponse.optJSONArray("peers") != null)
            {
                JSONArray peerOrgs = jsonResponse.getJSONArray("peers");
                for(int x = 0; x < peerOrgs.length(); x++)
                {
                    JSONObject peerOrg = peerOrgs.getJSONObject(x);

                    // Peers carry only a name and an ID, both required; the account-membership
                    // flag is fixed to false and the count to 0.
                    ConclaveOrganization conclaveOrganization = new ConclaveOrganization(
                            peerOrg.getString("orgName"),
                            peerOrg.getString("orgId"),
                            false,
                            0);
                    getOrganizationsResponse.addOrganization(conclaveOrganization);
                }
            }
            else
            {
                // A response with neither a "peers" nor an "organizations" array makes
                // getJSONArray throw, so parseJSON fails.
                JSONArray body = jsonResponse.getJSONArray("organizations");
                for (int i = 0; i < body.length(); i++) {
                    JSONObject bodyJSON = body.optJSONObject(i);
                    int orgCount = 0;
                    // A missing or non-integer org_count is logged and left at 0 instead of
                    // failing the parse.
                    try
                    {
                        orgCount = bodyJSON.getInt("org_count");
                    }
                    catch (Exception e)
                    {
                        Log.i("Out of date API", "org count not found");
                    }

                    // Name and ID default to empty strings when absent, but account_in_org is
                    // required, and its absence throws a JSONException out of parseJSON.
                    ConclaveOrganization conclaveOrganization = new ConclaveOrganization(
                            bodyJSON.optString("org_name"),
                            bodyJSON.optString("org_id"),
                            bodyJSON.getBoolean("account_in_org"),
                            orgCount);
                    getOrganizationsResponse.addOrganization(conclaveOrganization);
                }
            }

            request.getCallback().setObject(getOrganizationsResponse);
            return true;
        }
    }

    public class GetOrganizationsResponse
    {
        /**
         * Keyed by organization ID; a repeated ID replaces the earlier entry while keeping its
         * original position.
         */
        private LinkedHashMap<String, ConclaveOrganization> sygnulOrganizations = new LinkedHashMap<>();

        public void addOrganization(ConclaveOrganization conclaveOrganization)
        {
            sygnulOrganizations.put(conclaveOrganization.getOrganizationID(), conclaveOrganization);
        }

        public Map<String,ConclaveOrganization> getSygnulOrganizations()
        {
            return sygnulOrganizations;
        }
    }
}
