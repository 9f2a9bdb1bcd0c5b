/*
 * Represents a block restored from the archive as a read-only snapshot. It fills both the
 * BlockState getters and the accessor-style Block methods from the same four fields. For example,
 * state() reads through getState() and state_$eq writes through setState(). Engine operations that
 * would drive execution, such as newState and recovered, throw instead.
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

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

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

    /**
     * Block exposes the state as a name()/name_$eq pair, which is the Scala getter and setter
     * naming; both map onto the same field as getState/setState.
     */
    @Override
    public BlockExecutionState state() {
        return getState();
    }

    @Override
    public void state_$eq(BlockExecutionState state) {
        setState(state);
    }

    @Override
    public String description() {
        return getDescription();
    }

    /**
     * Despite its name, this is the setter for the satellite connection state;
     * getSatelliteConnectionState reads the stored value back.
     */
    @Override
    public void satelliteState(SatelliteConnectionState satelliteConnectionState) {
        this.satelliteConnectionState = satelliteConnectionState;
    }

    @Override
    public void satelliteState_$eq(SatelliteConnectionState satelliteConnectionState) {
        satelliteState(satelliteConnectionState);
    }

    /**
     * Archived blocks cannot change execution state, so every call fails with
     * UnsupportedOperationException.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <A extends Block> void newState(BlockExecutionState state) {
        throw new UnsupportedOperationException("Does not work for archived blocks");
    }

    @Override
    public void recovered() {
        throw new UnsupportedOperationException("Does not work for archived blocks");
    }

    /**
     * Builds a new BlockPath from the stored string id on each call, while getId returns the raw
     * string.
     */
    @Override
    public BlockPath id() {
        return BlockPath.apply(this.id);
    }

    @Override
    public SatelliteConnectionState getSatelliteConnectionState() {
        return satelliteConnectionState;
    }
}
