/**
 * Types of the AWS cloud connection get the aws prefix.
 */
@Prefix("aws")
package com.torrotro.deployit.plugin.aws;

import com.torrotro.deployit.plugin.api.udm.Prefix;
