package com.torrotro.deployit.plugin.wlp.container;

import com.torrotro.deployit.plugin.overthere.HostContainer;

/**
 * Interface denoting that the {@link WlpContainer} is a generic Host container.
 */
public interface WlpContainer extends HostContainer {
}
