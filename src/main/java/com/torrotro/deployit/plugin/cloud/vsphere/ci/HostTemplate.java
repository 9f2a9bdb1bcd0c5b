package com.torrotro.deployit.plugin.cloud.vsphere.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** A virtual machine template of vSphere and how machines are cloned from it. */
@SuppressWarnings("serial")
@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, description = "Template virtual machines are cloned from in vSphere")
public class HostTemplate extends BaseConfigurationItem {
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
    @Property(required = false, defaultValue = "0", description = "Memory in MB; the template's when 0")
    private int memory;
    @Property(required = false, defaultValue = "0", description = "Number of CPUs; the template's when 0")
    private int cpus;
    @Property(required = false, defaultValue = "300", description = "Seconds to wait for tasks and IP addresses")
    private int bootTimeout = 300;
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
}
