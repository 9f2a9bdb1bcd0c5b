package com.torrotro.deployit.plugin.wls.container;

/** Whether the administration server stages the artifact to the servers, or the servers read it from a staging directory. */
public enum StageMode {
    Stage, NoStage
}
