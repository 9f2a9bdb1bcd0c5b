package com.torrotro.deployit.engine.api.task;

/**
 * Marks an implementation of the block-based task API (TaskBlockService).
 */
public interface TaskBlockServiceDefaults {
}
