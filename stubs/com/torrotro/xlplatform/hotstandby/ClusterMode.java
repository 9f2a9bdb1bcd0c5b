// Stand-in for the maker's hot-standby library (xlplatform.hotstandby): the cluster modes a node runs in.
package com.torrotro.xlplatform.hotstandby;

public enum ClusterMode {
    Standalone, HotStandby
}
