/*
 * Generates WebSphere deploy, undeploy, start and stop steps for a WAR mapped to a single managed
 * server, filling in the WAR-specific hooks of the inherited web-artifact mapper. The deploy step
 * also carries the web servers it is given plus the mapping's shared libraries, context root,
 * starting weight, class loader mode, and reference and security settings. File serving is
 * reported per WAR only when the mapping overrides it.
 */
package com.torrotro.deployit.plugin.was.mapper;

import com.google.common.collect.Lists;
import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.artifact.War;
import com.torrotro.deployit.plugin.was.ci.WarsWebserversVirtualHostMapping;
import com.torrotro.deployit.plugin.was.ci.WasFileServing;
import com.torrotro.deployit.plugin.was.ci.WasManagedApacheHttpdServer;
import com.torrotro.deployit.plugin.was.ci.WasManagedServer;
import com.torrotro.deployit.plugin.was.ci.WasWarMapping;
import com.torrotro.deployit.plugin.was.step.WasDeployApplicationStep;
import com.torrotro.deployit.plugin.was.step.WasStartApplicationStep;
import com.torrotro.deployit.plugin.was.step.WasStopApplicationStep;
import com.torrotro.deployit.plugin.was.step.WasUndeployApplicationStep;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class WarToWasServerMapper extends JeeWebArtifactToWasTargetMapper<War,WasWarMapping,WasManagedServer> {

    public WarToWasServerMapper(Change<Deployment> change) {
        super(change, false);
    }

    @Override
    protected void generateDeployStep(War war, WasWarMapping mapping, WasManagedServer wasServer, Collection<WasManagedApacheHttpdServer> webservers,List<Step> steps) {
        // The server is wrapped in a singleton set, so this deploy targets exactly one server; the
        // application name comes from the WAR, while the deployed source comes from the mapping.
        steps.add(new WasDeployApplicationStep(wasServer.getCell(), mapping.getSource(), Collections.singleton(wasServer), webservers, war.getName(), mapping.getSharedLibraries(), mapping.getContextRoot(), mapping.getStartingWeight(),
                mapping.getClassLoaderMode(), mapping.getResourceEnvironmentEntryReferences(), mapping.getResourceReferences(), mapping.getEjbReferences(),mapping.getSecurityRoleUserGroupMappings()));
    }

    @Override
    protected void generateUndeployStep(War war,WasManagedServer wasServer, WasWarMapping mapping,List<Step> steps) {
        // Undeploy is addressed to the server's cell, whereas start and stop below are addressed
        // to the server itself.
        steps.add(new WasUndeployApplicationStep(wasServer.getCell(), mapping.getSource()));
    }

    @Override
    protected void generateStartStep(War war,WasManagedServer wasServer, WasWarMapping mapping, List<Step> steps) {
        steps.add(new WasStartApplicationStep(wasServer, mapping.getSource()));
    }

    @Override
    protected void generateStopStep(War war,WasManagedServer wasServer, WasWarMapping mapping, List<Step> steps) {
        steps.add(new WasStopApplicationStep(wasServer, mapping.getSource()));
    }

    @Override
    protected String getVirtualHostFromMapping(WasWarMapping mapping) {
        return mapping.getVirtualHost();
    }

    /**
     * Defaults take the virtual host from the deployment's vhost definition and use the source's
     * name as context root, so a WAR named shop defaults to context root shop.
     */
    public void setDefaults(Deployment d, WasWarMapping m) {
        m.setVirtualHost(d.getVhostDefinition());
        m.setContextRoot(m.getSource().getName());
    }

    @Override
    protected List<WarsWebserversVirtualHostMapping> getWebserversAndVirtualHostPerWar(WasWarMapping mapping) {
        // No per-WAR web server or virtual host overrides are produced for this mapping type.
        return Lists.newArrayList();
    }

    @Override
    protected List<WarsWebserversVirtualHostMapping> getFileServingEnabledPerWars(WasWarMapping mapping) {
        List<WarsWebserversVirtualHostMapping> fileServingEnabledPerWars = Lists.newArrayList();
        // A null setting or DO_NOT_OVERRIDE produces an empty list.
        if (mapping.getFileServing() != null && !mapping.getFileServing().equals(WasFileServing.DO_NOT_OVERRIDE)) {
            // The entry is keyed by the source name plus .war, for example shop.war; the three
            // empty strings fill the remaining constructor arguments.
            fileServingEnabledPerWars.add(new WarsWebserversVirtualHostMapping(mapping.getSource().getName() + "." + "war","","","", mapping.getFileServing()));
        }
        return fileServingEnabledPerWars;
    }
}
