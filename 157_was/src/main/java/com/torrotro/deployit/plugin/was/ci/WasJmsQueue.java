/*
 * Abstract JNDI-addressable base grouping JMS queues; it adds no members.
 */
package com.torrotro.deployit.plugin.was.ci;

public abstract class WasJmsQueue extends WasJndiAddressableResource {
}
