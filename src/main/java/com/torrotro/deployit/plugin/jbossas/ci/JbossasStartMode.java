/*
 * Lists the JBoss start modes: RESTART and STOP_START.
 */
package com.torrotro.deployit.plugin.jbossas.ci;

public enum JbossasStartMode {
    RESTART, STOP_START
}
