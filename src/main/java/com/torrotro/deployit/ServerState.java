package com.torrotro.deployit;

/** The server's current mode; the one instance is registered on the event bus at start. */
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
}
