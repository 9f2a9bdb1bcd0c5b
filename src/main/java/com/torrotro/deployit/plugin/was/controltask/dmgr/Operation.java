/*
 * Package-private pair of control actions, stop and start, for deployment manager tasks.
 */
package com.torrotro.deployit.plugin.was.controltask.dmgr;

enum Operation {
    STOP, START
}
