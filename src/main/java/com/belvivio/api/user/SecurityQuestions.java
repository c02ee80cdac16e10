/*
 * Fetches a static JSON list of security questions with a GET and delivers them as strings to the
 * subclass's success, or passes a server error message to error. parseJSON turns the "questions"
 * array into a list and stores it on the object returned by request.getCallback(); successCallback
 * reads it back with getObject and casts it. The constructor attaches the callback before it
 * submits the request.
 */
package com.belvivio.api.user;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SecurityQuestions implements BaseJSONParser
{
    private static final String requestURL = "/static/security-questions.json";
    private static final String method = "GET";

    private CurlHTTPRequestObject request = new CurlHTTPRequestObject(requestURL, method, this);

    public SecurityQuestions()
    {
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
                // The cast holds because parseJSON stores an ArrayList.
                success((ArrayList<String>) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response)
            {
                error(response.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest()
    {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException
    {
        JSONObject jObj = response.getResponseJSONObject();
        if(jObj == null)
        {
            return false;
        }

        List<String> questions = new ArrayList<>();

        // getJSONArray throws JSONException if the key is missing; an empty array yields an empty
        // list.
        JSONArray questionsArr = jObj.getJSONArray("questions");
        for(int i = 0; i < questionsArr.length(); i++)
        {
            questions.add(questionsArr.getString(i));
        }

        request.getCallback().setObject(questions);

        return true;
    }

    public abstract void success(ArrayList<String> questions);
    public abstract void error(String errMsg);
}
