package com.torrotro.deployit.plugin.cloud.vsphere.access;

/** Inventory paths of vSphere. */
public final class VsphereUtils {
    private VsphereUtils() {
    }

    /** The inventory path of a virtual machine: datacenter/vm[/folder]/name. */
    public static String vmPath(String datacenter, String folder, String name) {
        return datacenter + "/vm/" + (folder == null || folder.isEmpty() ? "" : folder + "/") + name;
    }
}
