/*
 * Listener for organization creation; on success it gets both the creation and join key bundles, a
 * public key string and the organization UUID.
 */
package com.belvivio.callbacks;

import com.belvivio.key_operations.organizations.CreateOrganization;
import com.belvivio.key_operations.organizations.JoinOrganization;

public abstract class CreateOrganizationCallback
{
    public abstract void updateProgress(String msg);
    public abstract void error(String msg);
    public abstract void organizationCreated(CreateOrganization.OrganizationCreateKeyBundle createOrganizationKeyBundle, JoinOrganization.GeneratedOrganizationKeyBundle joinOrganizationKeyBundle, String pubKey, String orgUuid);
}
