/*
 * Declares one method for reading an HTTP response's JSON body.
 */
package com.belvivio.api;

import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;

public interface BaseJSONParser
{
    boolean parseJSON(CurlHTTPResponseObject response) throws JSONException;
}
