/*
 * Reads the domain's root object and stores the domain name, admin server name and domain home
 * back into the WlsDomain.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.wls.ci.WlsDomain;

import java.util.Map;

public class RetrieveWlsDomainStep implements Step {

    private WlsDomain domain;

    public RetrieveWlsDomainStep(WlsDomain domain) {
        this.domain = domain;
    }

    /**
     * The description is logged first; a null result for the root path "/" logs an error and
     * returns false. Otherwise the Name, AdminServerName and RootDirectory entries are copied, and
     * each is null if the map lacks that key.
     */
    public boolean execute(StepExecutionContext ctx) {
        ctx.logOutput(getDescription());
        String containmentpath = "/";
        Map<String, String> objectOnfo = domain.getObjectInfo(containmentpath);

        if (objectOnfo == null) {
            ctx.logError("Cannot retrieve information from WebLogic domain. Please check the logs");
            return false;
        } else {
            domain.setName(objectOnfo.get("Name"));
            domain.setAdminServerName(objectOnfo.get("AdminServerName"));
            domain.setDomainHome(objectOnfo.get("RootDirectory"));
            return true;
        }
    }

    public String getDescription() {
        return "Retrieve properties of WebLogic domain \"" + domain.getLabel()
                + "\" such as name, admin server name and domain home";
    }
}
