/*
 * Unchecked exception with a fixed message, thrown by TaskUtilities.checkAbortion on interruption.
 */
package com.torrotro.deployit.task;

public class AbortedException extends RuntimeException {
    public AbortedException() {
        super("Execution was aborted");
    }
}
