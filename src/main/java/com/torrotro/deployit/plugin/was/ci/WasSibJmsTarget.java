/*
 * Messaging resource contract requiring a JNDI name and a bus name.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ci.MiddlewareResource;

public interface WasSibJmsTarget extends MiddlewareResource {
    String getJndiName();
    String getBusName();
}
