package com.torrotro.deployit.plugin.wmq.ci;

import com.torrotro.deployit.BaseConfigurationItem;

/**
 * Abstract base class for IBM-MQ deployment targets.
 */
public abstract class WmqTarget extends BaseConfigurationItem {
}
