/*
 * Configuration item that stores a vCenter login and template clone settings, and turns them into
 * control tasks that return step lists. Each task makes its own VsphereAdapter from the three
 * vCenter properties and gives that one adapter to all its steps. The adapter logs in on first use
 * and keeps the session, so the steps share a single login. Creating runs the clone step, then
 * waits for the vCenter tasks, then for the clone's IP addresses. Destroying runs the destroy
 * step, then waits for the tasks.
 */
package com.torrotro.deployit.plugin.cloud.vsphere.ci;

import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.ControlTask;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.cloud.vsphere.access.VsphereAdapter;
import com.torrotro.deployit.plugin.cloud.vsphere.steps.CreateVSphereInstanceStep;
import com.torrotro.deployit.plugin.cloud.vsphere.steps.DestroyInstanceStep;
import com.torrotro.deployit.plugin.cloud.vsphere.steps.WaitForVsphereIpsStep;
import com.torrotro.deployit.plugin.cloud.vsphere.steps.WaitForVsphereTasksStep;

import java.util.Arrays;
import java.util.List;

/**
 * A virtual machine template of vSphere, the vCenter that holds it, and how machines are cloned from it. Its control
 * tasks clone a machine from it (and wait for the clone and its IP address) or destroy one cloned before.
 */
@SuppressWarnings("serial")
@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, description = "Template virtual machines are cloned from in vSphere")
public class HostTemplate extends BaseConfigurationItem {
    @Property(category = "vCenter", description = "URL of the vCenter's web services, such as https://vcenter.example.com/sdk")
    private String vcenterUrl;
    @Property(category = "vCenter", description = "User that logs in to the vCenter")
    private String username;
    /**
     * Marked as a password, and it goes into every adapter this template makes.
     */
    @Property(category = "vCenter", password = true, description = "Password of the user")
    private String password;
    @Property(description = "Datacenter of the template")
    private String datacenter;
    @Property(description = "Inventory path of the template below the datacenter's vm folder")
    private String templatePath;
    @Property(description = "Host or cluster the clone runs on")
    private String host;
    @Property(required = false, description = "Resource pool of the clone; the host's own when empty")
    private String resourcePool;
    @Property(required = false, description = "Datastore of the clone; the template's when empty")
    private String datastore;
    @Property(required = false, description = "Customization specification applied to the clone")
    private String customization;
    @Property(required = false, description = "Folder the clone goes in, below the datacenter's vm folder")
    private String destinationPath;
    /**
     * Java's default of 0 matches defaultValue, which means the template's own memory is kept.
     */
    @Property(required = false, defaultValue = "0", description = "Memory in MB; the template's when 0")
    private int memory;
    @Property(required = false, defaultValue = "0", description = "Number of CPUs; the template's when 0")
    private int cpus;
    /**
     * The initializer repeats defaultValue, so a template built without defaults still waits 300
     * seconds.
     */
    @Property(required = false, defaultValue = "300", description = "Seconds to wait for tasks and IP addresses")
    private int bootTimeout = 300;
    /**
     * Like bootTimeout, the initializer mirrors defaultValue.
     */
    @Property(required = false, defaultValue = "5", description = "Seconds between checks")
    private int retryDelay = 5;

    public String getDatacenter() { return datacenter; }
    public String getTemplatePath() { return templatePath; }
    public String getHost() { return host; }
    public String getResourcePool() { return resourcePool; }
    public String getDatastore() { return datastore; }
    public String getCustomization() { return customization; }
    public String getDestinationPath() { return destinationPath; }
    public int getMemory() { return memory; }
    public int getCpus() { return cpus; }
    public int getBootTimeout() { return bootTimeout; }
    public int getRetryDelay() { return retryDelay; }

    @ControlTask(label = "Create instance", description = "Clones a virtual machine from the template, powers it on and waits for its IP address",
            parameterType = "vsphere.CreateInstanceParameters")
    public List<Step> createInstance(CreateInstanceParameters parameters) {
        // Only one adapter per task is made, so the three steps share one vCenter session and not
        // three logins.
        VsphereAdapter adapter = adapter();
        // The list order is the run order: the wait steps assume the clone step before them has
        // started a task. Arrays.asList returns a fixed-size list.
        return Arrays.asList(new CreateVSphereInstanceStep(this, parameters.getInstanceName(), adapter), new WaitForVsphereTasksStep(this, adapter),
                new WaitForVsphereIpsStep(this, adapter));
    }

    @ControlTask(label = "Destroy instance", description = "Powers off and destroys a virtual machine cloned from the template",
            parameterType = "vsphere.Instance")
    public List<Step> destroyInstance(Instance instance) {
        VsphereAdapter adapter = adapter();
        // The template is set before the step is built, so the destroy step gets an instance that
        // carries this template and its settings, not whatever the caller gave.
        instance.setTemplate(this);
        return Arrays.asList(new DestroyInstanceStep(instance, adapter), new WaitForVsphereTasksStep(this, adapter));
    }

    /**
     * Builds the adapter without connecting; the vCenter login happens on the first getSi call,
     * inside a step.
     */
    private VsphereAdapter adapter() {
        return new VsphereAdapter(vcenterUrl, username, password);
    }
}
