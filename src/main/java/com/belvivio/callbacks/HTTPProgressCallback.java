/*
 * Listener that receives HTTP transfer progress as a double.
 */
package com.belvivio.callbacks;

public abstract class HTTPProgressCallback
{
    public abstract void progressUpdate(double progress);
}
