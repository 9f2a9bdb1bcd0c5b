/*
 * Lists the JBoss version constants, including JBOSSAS_UNKNOWN.
 */
package com.torrotro.deployit.plugin.jbossas.ci;

public enum JbossasVersion {
    JBOSSAS_40, JBOSSAS_50, JBOSSAS_60, JBOSSAS_UNKNOWN
}
