/*
 * Staging modes, and the artifact mappings read a null mode as Stage.
 */
package com.torrotro.deployit.plugin.wls.ci;

public enum WlsStageMode {
    Stage, NoStage
}
