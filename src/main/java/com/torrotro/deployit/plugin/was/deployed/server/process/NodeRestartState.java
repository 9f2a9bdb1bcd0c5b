/*
 * Three node restart states: STOPPED, RUNNING or PREVIOUS.
 */
package com.torrotro.deployit.plugin.was.deployed.server.process;

public enum NodeRestartState {
    STOPPED, RUNNING, PREVIOUS
}
