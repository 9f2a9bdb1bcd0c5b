package com.torrotro.deployit;

import com.torrotro.deployit.engine.spi.event.MaintenanceStartEvent;
import com.torrotro.deployit.engine.spi.event.MaintenanceStopEvent;

import nl.javadude.t2bus.Subscribe;

/** The server's current mode; the one instance is registered on the event bus at start, where the maintenance events switch it. */
public class ServerState {
    public enum Mode { RUNNING, MAINTENANCE }

    private static final ServerState INSTANCE = new ServerState();

    private volatile Mode currentMode = Mode.RUNNING;

    public static ServerState getInstance() {
        return INSTANCE;
    }

    public Mode getCurrentMode() {
        return currentMode;
    }

    @Subscribe
    public void maintenanceStarted(MaintenanceStartEvent event) {
        currentMode = Mode.MAINTENANCE;
    }

    @Subscribe
    public void maintenanceStopped(MaintenanceStopEvent event) {
        currentMode = Mode.RUNNING;
    }
}
