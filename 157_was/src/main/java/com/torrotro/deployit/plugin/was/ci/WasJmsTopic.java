/*
 * Abstract JNDI-addressable base grouping JMS topics; it adds no members.
 */
package com.torrotro.deployit.plugin.was.ci;

public abstract class WasJmsTopic extends WasJndiAddressableResource {
}
