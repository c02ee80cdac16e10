/*
 * Listener for adding a device to an organization: progress, error and completion.
 */
package com.belvivio.callbacks;

public abstract class OrganizationAddDeviceCallback
{
    public abstract void updateProgress(String msg);
    public abstract void error(String errMsg);
    public abstract void deviceAdded();
}
