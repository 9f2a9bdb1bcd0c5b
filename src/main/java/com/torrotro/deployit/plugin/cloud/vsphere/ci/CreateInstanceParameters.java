/*
 * Parameter object of the template's "Create instance" task.
 */
package com.torrotro.deployit.plugin.cloud.vsphere.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Parameters;
import com.torrotro.deployit.plugin.api.udm.Property;

/** The name of the virtual machine a template's "Create instance" clones. */
@SuppressWarnings("serial")
@Metadata(description = "Parameters of the Create instance control task")
public class CreateInstanceParameters extends Parameters {
    /**
     * HostTemplate.createInstance passes this to CreateVSphereInstanceStep.
     */
    @Property(description = "Name of the new virtual machine")
    private String instanceName;

    public String getInstanceName() {
        return instanceName;
    }
}
