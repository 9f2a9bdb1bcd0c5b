/*
 * Holds one block of an archived task as plain fields filled through setters. It exposes them both
 * through getters and through the Block-style accessors, which delegate to those getters and
 * setters, so both views share one id, description, state and satellite state. newState and
 * recovered throw UnsupportedOperationException for archived blocks.
 */
package com.torrotro.deployit.task.archive;

import com.torrotro.deployit.engine.api.execution.BlockExecutionState;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.SatelliteConnectionState;
import com.torrotro.deployit.engine.tasker.Block;
import com.torrotro.deployit.engine.tasker.BlockPath;

public abstract class ArchivedAbstractBlock implements BlockState, Block {

    private String id;

    private String description;

    private BlockExecutionState state;

    private SatelliteConnectionState satelliteConnectionState;

    public ArchivedAbstractBlock() {
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public BlockExecutionState getState() {
        return state;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setState(BlockExecutionState state) {
        this.state = state;
    }

    @Override
    public BlockExecutionState state() {
        return getState();
    }

    @Override
    public void state_$eq(BlockExecutionState state) {
        // Writes through setState, so the Block setter and the plain setter change the same field.
        setState(state);
    }

    @Override
    public String description() {
        return getDescription();
    }

    public void satelliteState(SatelliteConnectionState satelliteConnectionState) {
        this.satelliteConnectionState = satelliteConnectionState;
    }

    @Override
    public void satelliteState_$eq(SatelliteConnectionState satelliteConnectionState) {
        // Delegates to satelliteState, so both setter forms store the value that
        // getSatelliteConnectionState returns.
        this.satelliteState(satelliteConnectionState);
    }

    @Override
    public <A extends Block> A newState(BlockExecutionState state) {
        throw new UnsupportedOperationException("Does not work for archived blocks");
    }

    @Override
    public void recovered() {
        throw new UnsupportedOperationException("Does not work for archived blocks");
    }

    @Override
    public BlockPath id() {
        // Builds a new BlockPath from the stored string id on every call, while getId returns the
        // raw string.
        return BlockPath.apply(this.id);
    }

    public SatelliteConnectionState getSatelliteConnectionState() {
        return satelliteConnectionState;
    }
}
