/*
 * Listener for adding a device: flagged progress messages, a failure message and completion.
 */
package com.belvivio.callbacks;

public abstract class AddDeviceCallback
{
    public abstract void updateProgress(String msg, boolean isError);
    public abstract void error(String errMsg);
    public abstract void deviceAdded();
}
