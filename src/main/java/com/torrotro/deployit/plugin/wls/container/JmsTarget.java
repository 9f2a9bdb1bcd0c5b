package com.torrotro.deployit.plugin.wls.container;

/** A WebLogic container that JMS resources can be targeted to: a server or a cluster. */
public interface JmsTarget extends WlsContainer {
}
