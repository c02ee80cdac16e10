package com.belvivio.callbacks;

import com.belvivio.http_methods.CurlHTTPResponseObject;

public abstract class HTTPBaseCallback
{
    //Object parsed from the response (set by the parser, read by the success callback)
    private Object object;

    public abstract void successCallback();
    public abstract void failureCallback(CurlHTTPResponseObject response);

    public void setObject(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
