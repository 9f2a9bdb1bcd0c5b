package com.torrotro.deployit.plugin.aws;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;

/**
 * Marks the AWS cloud connection that AWS services (such as Secrets Manager) refer to. Its settings
 * (accesskey, accessSecret, sessionToken, proxy*) are the synthetic properties of the aws.Cloud type
 * and are read by name.
 */
@Metadata(virtual = true, root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE, description = "An AWS cloud connection.")
public class MarkerAwsContainer extends BaseContainer {
}
