/*
 * Produces the WAS application steps for a WAR mapped onto a cluster by filling the deploy,
 * undeploy, start and stop hooks that JeeWebArtifactToWasTargetMapper calls. Each hook appends
 * exactly one step. The deploy step carries the cluster as the only target, together with the web
 * servers and all settings held on the mapping. setDefaults seeds a mapping's virtual host from
 * the deployment and its context root from the WAR's name. The per-WAR web-server/virtual-host
 * list is always empty, and the file-serving list holds at most one entry.
 */
package com.torrotro.deployit.plugin.was.mapper;

import com.google.common.collect.Lists;
import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.artifact.War;
import com.torrotro.deployit.plugin.was.ci.WarsWebserversVirtualHostMapping;
import com.torrotro.deployit.plugin.was.ci.WasCluster;
import com.torrotro.deployit.plugin.was.ci.WasFileServing;
import com.torrotro.deployit.plugin.was.ci.WasManagedApacheHttpdServer;
import com.torrotro.deployit.plugin.was.ci.WasWarMapping;
import com.torrotro.deployit.plugin.was.step.WasDeployApplicationStep;
import com.torrotro.deployit.plugin.was.step.WasStartApplicationStep;
import com.torrotro.deployit.plugin.was.step.WasStopApplicationStep;
import com.torrotro.deployit.plugin.was.step.WasUndeployApplicationStep;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class WarToWasClusterMapper extends JeeWebArtifactToWasTargetMapper<War, WasWarMapping, WasCluster> {

    public WarToWasClusterMapper(Change<Deployment> ch) {
        super(ch, false);
    }

    @Override
    protected void generateDeployStep(final War artifact, final WasWarMapping mapping, final WasCluster cluster, final Collection<WasManagedApacheHttpdServer> webservers, final List<Step> steps) {
        // The cell is taken from the cluster, and the target set is a singleton containing just
        // this cluster. The web servers come from the caller, and the application is named after
        // the artifact.
        steps.add(new WasDeployApplicationStep(cluster.getCell(), mapping.getSource(), Collections.singleton(cluster), webservers, artifact.getName(),
                        mapping.getSharedLibraries(), mapping.getContextRoot(), mapping.getStartingWeight(), mapping.getClassLoaderMode(),
                        mapping.getResourceEnvironmentEntryReferences(), mapping.getResourceReferences(), mapping.getEjbReferences(), mapping.getSecurityRoleUserGroupMappings()));
    }

    @Override
    protected void generateUndeployStep(final War artifact, final WasCluster cluster, final WasWarMapping mapping, final List<Step> steps) {
        // Undeploying addresses the cell and the mapped source only; the cluster is used here just
        // to reach its cell.
        steps.add(new WasUndeployApplicationStep(cluster.getCell(), mapping.getSource()));
    }

    @Override
    protected void generateStartStep(final War artifact, final WasCluster cluster, final WasWarMapping mapping, final List<Step> steps) {
        // Starting and stopping, unlike undeploying, address the cluster itself.
        steps.add(new WasStartApplicationStep(cluster, mapping.getSource()));
    }

    @Override
    protected void generateStopStep(final War artifact, final WasCluster cluster, final WasWarMapping mapping, final List<Step> steps) {
        steps.add(new WasStopApplicationStep(cluster, mapping.getSource()));
    }

    @Override
    protected String getVirtualHostFromMapping(WasWarMapping mapping) {
        return mapping.getVirtualHost();
    }


    @Override
    public void setDefaults(Deployment d, WasWarMapping m) {
        m.setVirtualHost(d.getVhostDefinition());
        // The context root defaults to the WAR name without any leading slash. Example: a WAR
        // named "petclinic" gets context root "petclinic".
        m.setContextRoot(m.getSource().getName());
    }

    @Override
    protected List<WarsWebserversVirtualHostMapping> getWebserversAndVirtualHostPerWar(WasWarMapping mapping) {
        // A new empty list is returned on every call, so this mapper supplies no per-WAR
        // web-server or virtual-host entries.
        return Lists.newArrayList();
    }

    @Override
    protected List<WarsWebserversVirtualHostMapping> getFileServingEnabledPerWars(WasWarMapping mapping) {
        List<WarsWebserversVirtualHostMapping> fileServingEnabledPerWars = Lists.newArrayList();
        // Both a null setting and DO_NOT_OVERRIDE produce an empty list; only an explicit
        // file-serving value produces an entry.
        if (mapping.getFileServing() != null && mapping.getFileServing() != WasFileServing.DO_NOT_OVERRIDE) {
            // The module name is the source name with ".war" appended. Example: "petclinic"
            // becomes "petclinic.war". The three empty strings fill the remaining fields, so only
            // the file-serving value carries information.
            fileServingEnabledPerWars.add(new WarsWebserversVirtualHostMapping(mapping.getSource().getName() + "." + "war", "", "", "", mapping.getFileServing()));
        }
        return fileServingEnabledPerWars;
    }
}
