/*
 * Listener for adding a new device: progress, an error, or the resulting ConclaveKeyAccess.
 */
package com.belvivio.callbacks;

import com.belvivio.key_operations.ConclaveKeyAccess;

public abstract class NewDeviceCallback
{
    public abstract void updateProgress(String progress);
    public abstract void error(String errMsg);
    public abstract void deviceAdded(ConclaveKeyAccess conclaveKeyAccess);
}
