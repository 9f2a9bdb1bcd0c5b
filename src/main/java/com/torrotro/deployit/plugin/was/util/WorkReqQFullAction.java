/*
 * Two choices, Block and Fail, for the WorkReqQ full action.
 */
package com.torrotro.deployit.plugin.was.util;

public enum WorkReqQFullAction {
    Block,
    Fail
}
