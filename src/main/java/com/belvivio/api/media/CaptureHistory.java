/*
 * Fetches the action history of one media item and turns each event into a readable sentence keyed
 * by its timestamp. Each constructor builds a GET request, installs callbacks and hands the
 * request to the shared HTTP client. parseJSON fills a CaptureHistoryResponse and stores it on the
 * callback, and successCallback reads that object back and passes it to success. The second
 * constructor follows the paging resource from an earlier response, so callers fetch the next page
 * by building a new instance from the last response. Failures reach error with the server's
 * message.
 */
package com.belvivio.api.media;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.utilities.MiscUtils;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CaptureHistory implements BaseJSONParser {
    private CurlHTTPRequestObject request;
    private static final String requestURL = "/v2/media/ARG/actions/";
    private static final String method = "GET";

    public CaptureHistory(String contentID) {
        // ARG is replaced with the content ID, so the request goes to that item's actions
        // resource.
        String requestURLMod = CaptureHistory.requestURL.replace("ARG", contentID);
        this.request = new CurlHTTPRequestObject(requestURLMod, CaptureHistory.method, this);

        // The request is sent during construction, and the callback is set before execution so
        // that it is in place when the outcome arrives.
        this.setCallback();
        this.executeRequest();
    }

    public CaptureHistory(CaptureHistoryResponse response) {
        // The paging resource is used as the whole request URL. If the earlier response had no
        // paging object, it is still the empty default.
        this.request = new CurlHTTPRequestObject(response.getPagingResource(), CaptureHistory.method, this);

        this.setCallback();
        this.executeRequest();
    }

    /**
     * Sets the appropriate callbacks which will determine what actions are taken when a request
     * outcome is determined.
     */
    private void setCallback() {
        this.request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                success((CaptureHistoryResponse) this.getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                error(response.getServerProvidedErrorMsg());
            }
        });
    }

    /**
     * Executes the HTTP request
     */
    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(this.request);
    }

    /**
     * Maps a verb to the phrase that follows the subject name, and any unknown verb falls back to
     * a generic phrase. For example, subject "Ann Lee", verb "share" and object "Bo Kim" become
     * "Ann Lee shared this file with Bo Kim".
     */
    private String getReadableVerb(String action) {
        String readableVerb;

        switch (action) {
            case "share":
                readableVerb = " shared this file with ";
                break;
            case "unshare":
                readableVerb = " unshared this file with ";
                break;
            case "capture":
                readableVerb = " saved a copy of this file";
                break;
            case "screenshot":
                readableVerb = " took a screenshot of this file";
                break;
            case "download":
                readableVerb = " downloaded this file";
                break;
            case "export":
                readableVerb = " exported this file to another app";
                break;
            default:
                readableVerb = " interacted with this file";
        }

        return readableVerb;
    }

    /**
     * Turns the JSON encoded response body into an object which will be returned.
     * @param response response from the HTTP request
     * @return boolean indicating if JSON was successfully parsed
     * @throws JSONException if there is a problem parsing the JSON response body
     */
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        boolean parsed;

        JSONObject jsonResponse = response.getResponseJSONObject();
        if (jsonResponse == null) {
            parsed = false;
        } else {
            CaptureHistoryResponse captureHistoryResponse = this.new CaptureHistoryResponse();

            // PAGING
            JSONObject paging = jsonResponse.optJSONObject("paging");
            // Paging is optional. Without it, pagingResource stays empty.
            if (paging != null) {
                String pagingResource = paging.getString("resource");
                captureHistoryResponse.setPagingResource(pagingResource);
            }

            // CAPTURE HISTORY
            JSONArray captureArray = jsonResponse.optJSONArray("body");
            if (captureArray != null) {
                for (int i = 0; i < captureArray.length(); i++) {
                    JSONObject captureEvent = null;
                    // Each event is parsed inside its own try block, so a malformed event is
                    // logged and skipped while the rest still load.
                    try {
                        captureEvent = captureArray.getJSONObject(i);

                        long time = captureEvent.getLong("time");
                        String verb = captureEvent.getString("verb");

                        JSONObject subject = captureEvent.getJSONObject("subject");
                        String subjectName = subject.getString("firstname") + " " + subject.getString("lastname");
                        // When the subject is the session's user, the name becomes "You" at the
                        // start of the sentence. A matching object becomes lowercase "you" because
                        // it appears mid-sentence.
                        if (subject.getString("userid").equals(SessionManager.getUserIDBasedOnSession()))
                            subjectName = "You";

                        // the object of the action is optional
                        JSONObject object = captureEvent.optJSONObject("object");
                        String objectName = "";
                        if (object != null) {
                            if (object.getString("userid").equals(SessionManager.getUserIDBasedOnSession()))
                                objectName = "you";
                            else
                                objectName = object.getString("firstname") + " " + object.getString("lastname");
                        }

                        String action = subjectName + getReadableVerb(verb);
                        // The object name is appended only when an object was present, since
                        // objectName stays empty otherwise.
                        if (!MiscUtils.isEmpty(objectName))
                            action += objectName;

                        captureHistoryResponse.addEvent(time, action);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            // The response is stored even when the body is missing or every event was skipped, so
            // success then receives an empty event map.
            this.request.getCallback().setObject(captureHistoryResponse);
            parsed = true;
        }

        return parsed;
    }

    public class CaptureHistoryResponse {
        private String pagingResource = "";
        private LinkedHashMap<Long, String> events = new LinkedHashMap<>();

        /**
         * Events that share a timestamp are joined with a newline instead of overwriting each
         * other. For example, "A" then "B" at time 1000 yields "A\nB". The LinkedHashMap keeps the
         * order in which each timestamp was first added.
         */
        public void addEvent(long time, String event) {
            String existing = this.events.get(time);
            this.events.put(time, existing == null ? event : existing + "\n" + event);
        }

        /**
         * Returns the map itself, so changes made by the caller show up in this response.
         */
        public LinkedHashMap<Long, String> getEvents() {
            return this.events;
        }

        public void setPagingResource(String pagingResource) {
            this.pagingResource = pagingResource;
        }

        public String getPagingResource() {
            return this.pagingResource;
        }
    }

    /**
     * abstract callback methods which must be implemented by the caller to handle success and
     * failure cases for the request
     */
    public abstract void success(CaptureHistoryResponse response);
    public abstract void error(String errorMsg);
}
