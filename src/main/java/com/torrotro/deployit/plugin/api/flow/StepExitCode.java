package com.torrotro.deployit.plugin.api.flow;

/** How a step ended: done, failed, asks to be paused before going on, or asks to be run again. */
public enum StepExitCode {
    SUCCESS, FAIL, PAUSE, RETRY
}
