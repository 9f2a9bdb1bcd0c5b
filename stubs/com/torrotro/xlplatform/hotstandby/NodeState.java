// Stand-in for the maker's hot-standby library (xlplatform.hotstandby): whether this server node is
// the active one of its cluster. A node starts passive; the cluster boot marks it active.
package com.torrotro.xlplatform.hotstandby;

public final class NodeState {

    private static volatile boolean active;

    private NodeState() {
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean isActive) {
        active = isActive;
    }
}
