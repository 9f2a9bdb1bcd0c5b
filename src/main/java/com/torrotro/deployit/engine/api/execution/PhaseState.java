package com.torrotro.deployit.engine.api.execution;

/**
 * One phase of a task: a block the user can run on its own.
 */
public interface PhaseState extends BlockState {
}
