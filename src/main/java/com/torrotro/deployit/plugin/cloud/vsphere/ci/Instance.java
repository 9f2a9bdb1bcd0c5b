/*
 * Parameter object of a template's "Destroy instance" task, naming the virtual machine by
 * inventory path.
 */
package com.torrotro.deployit.plugin.cloud.vsphere.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Parameters;
import com.torrotro.deployit.plugin.api.udm.Property;

/** A virtual machine cloned from a template, which a template's "Destroy instance" destroys. */
@SuppressWarnings("serial")
@Metadata(description = "Parameters of the Destroy instance control task: the virtual machine")
public class Instance extends Parameters {
    /**
     * A path such as dc1/vm/web/web01, in the same form VsphereUtils.vmPath builds.
     */
    @Property(description = "Inventory path of the virtual machine: datacenter/vm/[folder/]name")
    private String cloudId;
    /**
     * Hidden and optional because HostTemplate.destroyInstance fills it in.
     */
    @Property(required = false, hidden = true, description = "The template the virtual machine was cloned from")
    private HostTemplate template;

    public void setTemplate(HostTemplate template) {
        this.template = template;
    }
}
