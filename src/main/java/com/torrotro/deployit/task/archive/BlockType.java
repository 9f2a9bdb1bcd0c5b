/*
 * Lists four block kinds: composite, step, phase and phase container.
 */
package com.torrotro.deployit.task.archive;

public enum BlockType {
    COMPOSITE_BLOCK,
    STEP_BLOCK, PHASE_BLOCK,
    PHASE_BLOCK_CONTAINER
}
