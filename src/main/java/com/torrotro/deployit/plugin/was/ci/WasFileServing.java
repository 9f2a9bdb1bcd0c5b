/*
 * Three file-serving options: no override, false, or true.
 */
package com.torrotro.deployit.plugin.was.ci;

public enum WasFileServing {
    DO_NOT_OVERRIDE, FALSE, TRUE;
}
