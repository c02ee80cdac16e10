/*
 * Holds the outcome of one HTTP exchange: status code, raw body bytes, header map, content type,
 * debug text and two error messages, each filled by its setter. Header lookup falls back to an
 * empty string, and JSON is parsed from the body only for a JSON content type.
 */
package com.belvivio.http_methods;

import com.belvivio.http_client.ConclaveJSONClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CurlHTTPResponseObject {
    /**
     * Stays 0 until setHttpResponseCode is called.
     */
    private int httpResponseCode;
    private byte[] responseBody;
    /**
     * String fields start empty, so their getters return "" rather than null until set.
     */
    private String curlDebugString = "";
    private String serverProvidedErrorMsg = "", customErrorMsg = "";
    private String contentTypeHeader = "";
    private Map<String, String> headerList = new HashMap<>();

    public void setResponseBody(byte[] responseBody) {
        this.responseBody = responseBody;
    }

    public void setCustomErrorMsg(String customErrorMsg) {
        this.customErrorMsg = customErrorMsg;
    }

    public String getCustomErrorMsg() {
        return customErrorMsg;
    }

    public void setHttpResponseCode(int httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public void setCurlDebugString(String curlDebugString) {
        this.curlDebugString = curlDebugString;
    }

    public void setContentTypeHeader(String contentTypeHeader) {
        this.contentTypeHeader = contentTypeHeader;
    }

    public String getContentTypeHeader() {
        return contentTypeHeader;
    }

    public void setServerProvidedErrorMsg(String serverProvidedErrorMsg) {
        this.serverProvidedErrorMsg = serverProvidedErrorMsg;
    }

    public String getServerProvidedErrorMsg() {
        return serverProvidedErrorMsg;
    }



    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    public String getCurlDebugString() {
        return curlDebugString;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    public void setHeaderList(Map<String, String> headerList) {
        this.headerList = headerList;
    }

    /**
     * A header not in the map gives an empty string, and keys must match exactly.
     */
    public String getHeader(String headerTag) {
        return headerList.containsKey(headerTag) ? headerList.get(headerTag) : "";
    }

    public JSONObject getResponseJSONObject() {
        // For example "application/json; charset=utf-8" is cut at ';', trimmed and matched
        // ignoring case, so the body is parsed; "text/html" gives null.
        return (contentTypeHeader.split(";")[0].trim().equalsIgnoreCase("application/json")) ? ConclaveJSONClient.createJSONObject(new String(responseBody)) : null;
    }
}
