/*
 * Abstract JNDI-addressable base grouping JMS connection factories; it adds no members.
 */
package com.torrotro.deployit.plugin.was.ci;

public abstract class WasJmsConnectionFactory extends WasJndiAddressableResource {
}
