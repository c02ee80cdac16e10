/*
 * Listener that takes a message with a boolean percentage flag, plus errors.
 */
package com.belvivio.callbacks;

public abstract class ProgressCallback
{
    public abstract void trigger(String message, boolean percentage);
    public abstract void error(String message);
}
