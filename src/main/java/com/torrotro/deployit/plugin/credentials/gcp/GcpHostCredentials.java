/*
 * Declares an abstract configuration item type for GCP credentials with no members of its own,
 * stored under the configuration root, which extends HostCredentials and implements Credentials.
 */
package com.torrotro.deployit.plugin.credentials.gcp;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.TypeIcon;
import com.torrotro.deployit.plugin.credentials.Credentials;
import com.torrotro.deployit.plugin.credentials.HostCredentials;

@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION,
        description = "Base GCP credentials CI")
@TypeIcon("icons/types/lock.svg")
public abstract class GcpHostCredentials extends HostCredentials implements Credentials {
}
