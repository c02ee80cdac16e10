/*
 * Fetches the user's contact list, or in added-me mode the users who added this user, and returns
 * them as an ordered map of user ID to ConclaveUser. The constructor picks the URL, attaches a
 * callback and dispatches the request. parseJSON builds a ConclaveUser from each "body" entry and
 * stores a GetAlliesResponse on the callback, which successCallback passes to success. In added-me
 * mode non-contacts are placed ahead of contacts; otherwise the response order is kept. Failures
 * reach error with the server's message.
 */
package com.belvivio.api.user;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.models.ConclaveUser;
import com.belvivio.utilities.MiscUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetAllies implements BaseJSONParser
{
    private final String method = "GET";
    private String requestURL = "/v2/contacts/";
    private CurlHTTPRequestObject request;
    /**
     * Set once in the constructor and read later in parseJSON to choose the ordering.
     */
    private boolean sortAddedMe = false;

    public abstract void success(GetAlliesResponse getAlliesResponse);
    public abstract void error(String errorMsg);

    public GetAllies(boolean addedMe)
    {
        sortAddedMe = addedMe;
        // true gives "/v2/contacts/added-me/", false leaves "/v2/contacts/".
        requestURL = addedMe ? requestURL + "added-me/" : requestURL;
        request = new CurlHTTPRequestObject(requestURL, method, this);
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
                success((GetAlliesResponse)this.getObject());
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
    public boolean parseJSON(CurlHTTPResponseObject curlHTTPResponseObject) throws JSONException {
        JSONObject jsonResponse = curlHTTPResponseObject.getResponseJSONObject();
        if(jsonResponse == null)
        {
            return false;
        }
        else
        {
            // The paging link is always empty here; none is read from the response.
            GetAlliesResponse getAlliesResponse = new GetAlliesResponse("");

            JSONArray body = jsonResponse.getJSONArray("body");
            List<ConclaveUser> contactsList = new ArrayList<>();

            for(int i = 0; i < body.length(); i++)
            {
                JSONObject bodyJSON = body.getJSONObject(i);

                boolean isContact = true;
                // An entry without is_contact counts as a contact, so in added-me mode it sorts
                // after the non-contacts.
                if(bodyJSON.has("is_contact"))
                {
                    isContact = bodyJSON.getBoolean("is_contact");
                }
                // username, id, firstname, lastname and media_cert are required: a missing one
                // makes getString throw a JSONException out of parseJSON, and the whole list is
                // lost. The certificate string is turned into bytes with the platform default
                // charset.
                ConclaveUser conclaveUser = new ConclaveUser(
                        bodyJSON.getString("username"),
                        bodyJSON.getString("id"),
                        bodyJSON.getString("firstname"),
                        bodyJSON.getString("lastname"),
                        isContact,
                        bodyJSON.getString("media_cert").getBytes(),
                        bodyJSON.optString("orgId"),
                        bodyJSON.optString("orgName"));

                // The avatar URL is set only when the key is present and MiscUtils.isEmpty reports
                // the value as non-empty.
                if(!MiscUtils.isEmpty(bodyJSON.optString("avatarUrl")))
                {
                    conclaveUser.setAvatarUrl(bodyJSON.getString("avatarUrl"));
                }

                contactsList.add(conclaveUser);
            }

            if(sortAddedMe)
            {
                //Add all the non-contacts first, then all the contacts,
                //so the ordered map keeps non-contacts at the top

                for(ConclaveUser user : contactsList)
                {
                    if(!user.isContact())
                    {
                        getAlliesResponse.addUser(user);
                    }
                }

                for(ConclaveUser user : contactsList)
                {
                    if(user.isContact())
                    {
                        getAlliesResponse.addUser(user);
                    }
                }
            }
            else
            {
                //Add them all in as normal if not sorting added Me
                for(ConclaveUser user : contactsList)
                {
                    getAlliesResponse.addUser(user);
                }
            }



            request.getCallback().setObject(getAlliesResponse);
            return true;
        }
    }

    public class GetAlliesResponse
    {
        /**
         * Keyed by user ID, with insertion order kept; a repeated ID replaces the stored user but
         * keeps its first position.
         */
        private Map<String, ConclaveUser> conclaveUsers = new LinkedHashMap<>();
        private String pagingLink;

        public GetAlliesResponse(String pagingLink)
        {
            this.pagingLink = pagingLink;
        }

        public void addUser(ConclaveUser conclaveUser)
        {
            conclaveUsers.put(conclaveUser.getUserID(), conclaveUser);
        }

        public Map<String, ConclaveUser> getConclaveUsers()
        {
            return conclaveUsers;
        }

        public String getPagingLink()
        {
            return pagingLink;
        }
    }
}
