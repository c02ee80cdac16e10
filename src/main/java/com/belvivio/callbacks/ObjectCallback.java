/*
 * Listener that delivers an untyped result object or an error message.
 */
package com.belvivio.callbacks;

public abstract class ObjectCallback
{
    public abstract void success(Object obj);
    public abstract void error(String errMsg);
}
