/*
 * Two kinds of executable target: a Java class or an executable JAR.
 */
package com.torrotro.deployit.plugin.was.deployed.server.process;

public enum ExecutableTargetKind {
	    JAVA_CLASS, EXECUTABLE_JAR
}
