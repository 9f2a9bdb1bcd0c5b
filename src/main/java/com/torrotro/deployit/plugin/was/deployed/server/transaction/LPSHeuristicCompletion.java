/*
 * Three heuristic completion outcomes: commit, roll back, or leave it manual.
 */
package com.torrotro.deployit.plugin.was.deployed.server.transaction;

public enum LPSHeuristicCompletion {
    COMMIT, ROLLBACK, MANUAL
}
