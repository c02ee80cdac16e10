/*
 * Listener for joining an organization: progress text, the generated key bundle, or an error.
 */
package com.belvivio.callbacks;

import com.belvivio.key_operations.organizations.JoinOrganization;

public abstract class JoinOrganizationCallback
{
    public abstract void updateProgress(String msg);
    public abstract void organizationJoined(JoinOrganization.GeneratedOrganizationKeyBundle generatedOrganizationKeyBundle);
    public abstract void error(String errMsg);
}
