/*
 * Five statistic set levels, from none through basic, extended and custom to all.
 */
package com.torrotro.deployit.plugin.was.deployed.server.pmi;

public enum StatisticSetType {
    none, basic, extended, custom, all
}
