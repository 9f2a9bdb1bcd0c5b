/*
 * Holds a block's id, description, execution state and satellite connection state, and exposes
 * them through both the Block and BlockState interfaces. The fields are filled in only through the
 * setters, while the calls that would drive execution forward throw UnsupportedOperationException.
 */
package com.torrotro.deployit.task.archive;

import com.torrotro.deployit.engine.api.execution.BlockExecutionState;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.SatelliteConnectionState;
import com.torrotro.deployit.engine.tasker.Block;
import com.torrotro.deployit.engine.tasker.BlockPath;

public abstract class ArchivedAbstractBlock implements Block, BlockState {

    /**
     * Kept as a plain string; id() wraps it in a BlockPath on each call.
     */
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

    @Override
    public String description() {
        return getDescription();
    }

    @Override
    public void setSatelliteState(SatelliteConnectionState state) {
        this.satelliteConnectionState = state;
    }

    @Override
    public void satelliteState_$eq(SatelliteConnectionState satelliteConnectionState) {
        setSatelliteState(satelliteConnectionState);
    }

    @Override
    public <A extends Block> void newState(BlockExecutionState state) {
        throw new UnsupportedOperationException("Does not work for archived blocks");
    }

    @Override
    public void recovered() {
        throw new UnsupportedOperationException("Does not work for archived blocks");
    }

    @Override
    public BlockPath id() {
        return BlockPath.apply(id);
    }

    @Override
    public SatelliteConnectionState getSatelliteConnectionState() {
        return satelliteConnectionState;
    }
}
