package com.torrotro.deployit.plugin.cloud.vsphere.access;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.NoSuchElementException;

/** Finds what the vSphere steps work on in a vCenter's inventory, by inventory path; it logs in to the vCenter on first use. */
public class VsphereAdapter {
    private final String url;
    private final String username;
    private final String password;
    private ServiceInstance si;

    /** The vCenter whose web services are at the URL (https://&lt;vCenter&gt;/sdk), as the given user. */
    public VsphereAdapter(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public synchronized ServiceInstance getSi() {
        if (si == null) {
            try {
                si = new ServiceInstance(new URL(url), username, password, false);
            } catch (RemoteException | MalformedURLException e) {
                throw new IllegalStateException("Cannot connect to the vCenter at " + url + ": " + e, e);
            }
        }
        return si;
    }

    public Task getTask(String id) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType("Task");
        mor.setVal(id);
        return new Task(getSi().getServerConnection(), mor);
    }

    public ComputeResource getHost(String datacenter, String host) throws RemoteException {
        return (ComputeResource) find(datacenter + "/host/" + host);
    }

    public VirtualMachine getVm(String datacenter, String path) throws RemoteException {
        return getVm(datacenter + "/vm/" + path);
    }

    /** The virtual machine at an inventory path. */
    public VirtualMachine getVm(String vmPath) throws RemoteException {
        return (VirtualMachine) find(vmPath);
    }

    public Folder getVmFolder(String datacenter, String path) throws RemoteException {
        return (Folder) find(datacenter + "/vm" + (path == null || path.isEmpty() ? "" : "/" + path));
    }

    /** The guest's IP address, or null while it has none. */
    public String getIpAddress(String vmPath) throws RemoteException {
        VirtualMachine vm = getVm(vmPath);
        return vm.getGuest() == null ? null : vm.getGuest().getIpAddress();
    }

    private ManagedEntity find(String path) throws RemoteException {
        ManagedEntity entity = getSi().getSearchIndex().findByInventoryPath(path);
        if (entity == null) {
            throw new NoSuchElementException("Nothing at " + path + " in the vSphere inventory");
        }
        return entity;
    }
}
