/*
 * Listener with a single no-argument trigger and a failure message.
 */
package com.belvivio.callbacks;

public abstract class GenericCallback
{
    public abstract void triggerCallback();
    public abstract void error(String errMsg);
}
