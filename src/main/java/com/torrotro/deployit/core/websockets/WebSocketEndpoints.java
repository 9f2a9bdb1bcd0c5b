/*
 * Lists the web socket topic paths for configuration item copy, create, delete, move, rename and
 * update events and for maintenance, each returned by getName.
 */
package com.torrotro.deployit.core.websockets;

public enum WebSocketEndpoints {
    TOPIC_CI_COPY("/topic/ci/copy"),
    TOPIC_CI_CREATE("/topic/ci/create"),
    TOPIC_CI_DELETE("/topic/ci/delete"),
    TOPIC_CI_MOVE("/topic/ci/move"),
    TOPIC_CI_RENAME("/topic/ci/rename"),
    TOPIC_CI_UPDATE("/topic/ci/update"),
    TOPIC_MAINTENANCE("/topic/maintenance");

    private String name;

    WebSocketEndpoints(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
