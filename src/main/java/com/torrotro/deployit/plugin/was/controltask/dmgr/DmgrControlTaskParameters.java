/*
 * Parameter object for deployment manager control tasks. It carries a single optional target,
 * which defaults to DEPLOYMENT_MANAGER_AND_NODE_AGENTS when none is given.
 */
package com.torrotro.deployit.plugin.was.controltask.dmgr;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Parameters;
import com.torrotro.deployit.plugin.api.udm.Property;

@Metadata(description = "Deploymenta manager control task parameters")
public class DmgrControlTaskParameters extends Parameters {
    @Property(description = "Target", required = false, defaultValue = "DEPLOYMENT_MANAGER_AND_NODE_AGENTS")
    private DeploymentManagerDelegateTarget target;

    public DeploymentManagerDelegateTarget getTarget() {
        return target;
    }

    public void setTarget(DeploymentManagerDelegateTarget target) {
        this.target = target;
    }
}
