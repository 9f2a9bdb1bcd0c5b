/*
 * Builds ordered WebSphere step lists for EAR and WAR mappings that are added, deleted or
 * modified. Each handler works out whether an application-level virtual host is needed, creates or
 * destroys virtual hosts at application and per-WAR level, and hands deploy, undeploy, stop and
 * start to subclass hooks. Web server and alias pairs are passed, together with the shared
 * virtualHostsPerWebServer, to associateVirtualHostWithWebServer; this adds no steps itself.
 * Per-WAR web servers are semicolon-separated labels resolved against the old or new environment.
 * Start steps and plugin configuration steps come from separate calls over the base class's
 * addedMappings, modifiedMappings and deletedMappings.
 */
package com.torrotro.deployit.plugin.was.mapper;

import com.google.common.collect.Sets;
import com.torrotro.deployit.Change;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.Environment;
import com.torrotro.deployit.ci.artifact.NamedDeployableArtifact;
import com.torrotro.deployit.ci.mapping.Mapping;
import com.torrotro.deployit.mapper.Pair;
import com.torrotro.deployit.plugin.was.ci.WarsWebserversVirtualHostMapping;
import com.torrotro.deployit.plugin.was.ci.WasEarMapping;
import com.torrotro.deployit.plugin.was.ci.WasFileServing;
import com.torrotro.deployit.plugin.was.ci.WasManagedApacheHttpdServer;
import com.torrotro.deployit.plugin.was.ci.WasNodeAgent;
import com.torrotro.deployit.plugin.was.ci.WasTarget;
import com.torrotro.deployit.plugin.was.ci.WasUnManagedApacheHttpdServer;
import com.torrotro.deployit.plugin.was.ci.WasWarMapping;
import com.torrotro.deployit.plugin.was.step.CopyWasWebServerPluginConfigurationStep;
import com.torrotro.deployit.plugin.was.step.CreateWasVirtualHostStep;
import com.torrotro.deployit.plugin.was.step.DestroyWasVirtualHostStep;
import com.torrotro.deployit.plugin.was.step.GenerateWasUnManagedWebServerPluginConfigurationStep;
import com.torrotro.deployit.plugin.was.step.SynchronizeWasNodeStep;
import com.torrotro.deployit.plugin.was.step.UpdateWasFileServingEnabledStep;
import com.torrotro.deployit.plugin.was.step.UpdateWasVirtualHostAliasesStep;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Class generating Appropriate Steps on
 *  Addition of {WasEarMapping, WasWarMapping}
 *  Deletion of {WasEarMapping, WasWarMapping}
 *  Modification of {WasEarMapping, WasWarMapping}
 */

public abstract class JeeWebArtifactToWasTargetMapper<S extends NamedDeployableArtifact, M extends Mapping<? super S, ? super T>, T extends WasTarget>
        extends WasModificationSupportingStepGeneratingMapper<S, M, T> {

    public JeeWebArtifactToWasTargetMapper(Change<Deployment> change, boolean applyDefaultMapping) {
        super(change, applyDefaultMapping);
    }

    /**
     * Steps are queued in this order: virtual hosts and their aliases, then the deploy step, then
     * the file-serving updates. The web server associations come last and add no steps.
     */
    @Override
    protected void generateAdditionStepsForAddedMapping(S ear, M mapping, T target, List<Step> steps) {
        Set<WasManagedApacheHttpdServer> webservers = getWebservers(mapping);
        // This throws ResolutionException when virtualHost is blank, so every mapping must carry
        // it, even when no application-level virtual host is created.
        String virtualHostAlias = validateAndGetVirtualHostFromMapping(mapping);

        // An application-level virtual host is needed unless every per-WAR entry has its own
        // virtual host; an empty per-WAR list also counts as needing one.
        boolean isAppVirtualHostRequired = getAppVirtualHostRequired(mapping);

        if (isAppVirtualHostRequired) {
            // The application-level virtual host is named after the artifact, and its alias is the
            // mapping's virtualHost value.
            steps.add(new CreateWasVirtualHostStep(target.getCell(), ear.getName()));
            steps.add(new UpdateWasVirtualHostAliasesStep(target.getCell(), ear.getName(), virtualHostAlias));
        }

        List<WarsWebserversVirtualHostMapping> webserversAndVirtualHostPerWars = getWebserversAndVirtualHostPerWar(mapping);

        for (WarsWebserversVirtualHostMapping eachMapping : webserversAndVirtualHostPerWars) {
            if (eachMapping.isWarLevelVirtualHostMappingPresent()) {
                // A blank per-WAR virtual host name falls back to the artifact name, and a blank
                // per-WAR alias falls back to the mapping's virtualHost.
                steps.add(new CreateWasVirtualHostStep(target.getCell(), getVirtualHostFromMappingOrDefault(eachMapping, ear.getName())));
                steps.add(new UpdateWasVirtualHostAliasesStep(target.getCell(),
                        getVirtualHostFromMappingOrDefault(eachMapping, ear.getName()),
                        getVirtualHostAliasFromMappingOrDefault(eachMapping, virtualHostAlias)));
            }
        }

        generateDeployStep(ear, mapping, target, webservers, steps);

        List<WarsWebserversVirtualHostMapping> fileServingEnabledPerWars = getFileServingEnabledPerWars(mapping);

        for (WarsWebserversVirtualHostMapping warsWebserversVHMapping : fileServingEnabledPerWars) {
            // A null setting or DO_NOT_OVERRIDE leaves file serving alone. Any other value queues
            // one update per WAR entry, placed after the deploy step.
            if (warsWebserversVHMapping.getFileServing() != null &&
                    warsWebserversVHMapping.getFileServing() != WasFileServing.DO_NOT_OVERRIDE) {
                steps.add(new UpdateWasFileServingEnabledStep(ear, target, warsWebserversVHMapping.getWarName(), warsWebserversVHMapping.getFileServing()));
            }
        }

        if (isAppVirtualHostRequired) {
            associateVirtualHostWithWebServers(webservers, virtualHostAlias);
        }

        for (WarsWebserversVirtualHostMapping eachMapping : webserversAndVirtualHostPerWars) {
            if (eachMapping.isWarLevelMappingPresent()) {
                // War-level web server labels are resolved in the new revision's environment; an
                // unknown label throws ResolutionException.
                Set<WasManagedApacheHttpdServer> webServersFromEnvironment = getWebServerFromEnvironment(change.getNewRevision().getTarget(), eachMapping.getWebserver());
                associateVirtualHostWithWebServers(webServersFromEnvironment, getVirtualHostAliasFromMappingOrDefault(eachMapping, virtualHostAlias));
            }
        }
    }

    protected void associateVirtualHostWithWebServers(Set<WasManagedApacheHttpdServer> webservers, String virtualHostAlias) {
        // Each web server in the set gets the same alias.
        for (WasManagedApacheHttpdServer eachWebServer : webservers) {
            associateVirtualHostWithWebServer(virtualHostsPerWebServer, eachWebServer, virtualHostAlias);
        }
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(S ear, M mapping, T target, List<Step> steps) {
        Set<WasManagedApacheHttpdServer> webservers = getWebservers(mapping);
        // On deletion, stop and undeploy come first, and only then are the virtual hosts
        // destroyed.
        generateStopStep(ear, target, mapping, steps);
        generateUndeployStep(ear, target, mapping, steps);

        boolean isAppVirtualHostRequired = getAppVirtualHostRequired(mapping);

        if (isAppVirtualHostRequired) {
            // The application-level virtual host is destroyed by the artifact name, the same name
            // used when it was created.
            steps.add(new DestroyWasVirtualHostStep(target.getCell(), ear.getName()));
        }

        // The alias is still required here; if it is blank, this throws after the stop and
        // undeploy steps are already in the list.
        String virtualHostAlias = validateAndGetVirtualHostFromMapping(mapping);

        List<WarsWebserversVirtualHostMapping> webserversAndVirtualHostPerWars = getWebserversAndVirtualHostPerWar(mapping);

        for (WarsWebserversVirtualHostMapping eachMapping : webserversAndVirtualHostPerWars) {
            if (eachMapping.isWarLevelVirtualHostMappingPresent()) {
                steps.add(new DestroyWasVirtualHostStep(target.getCell(), getVirtualHostFromMappingOrDefault(eachMapping, ear.getName())));
            }
        }

        // Deletion also passes the aliases being removed into the association calls, at both
        // application and WAR level.
        if (isAppVirtualHostRequired) {
            associateVirtualHostWithWebServers(webservers, virtualHostAlias);
        }

        for (WarsWebserversVirtualHostMapping eachMapping : webserversAndVirtualHostPerWars) {
            if (eachMapping.isWarLevelMappingPresent()) {
                // A deleted mapping belongs to the old deployment, so its war-level labels are
                // resolved in the old revision's environment.
                Set<WasManagedApacheHttpdServer> webServersFromEnvironment = getWebServerFromEnvironment(change.getOldRevision().getTarget(), eachMapping.getWebserver());
                associateVirtualHostWithWebServers(webServersFromEnvironment, getVirtualHostAliasFromMappingOrDefault(eachMapping, virtualHostAlias));
            }
        }
    }

    public void generateStartSteps(List<Step> steps) {
        // The new version of every modified mapping gets a start step, because the modification
        // handler always queues a stop. Added mappings get one as well, while deleted mappings get
        // none.
        for (Pair<M, M> m : modifiedMappings) {
            M newM = m.getSecond();
            // getSource and getTarget are typed by the Mapping wildcards, so the results are cast
            // back to S and T without a check.
            generateStartStep((S) newM.getSource(), (T) newM.getTarget(), newM, steps);
        }
        for (M m : addedMappings) {
           generateStartStep((S) m.getSource(), (T) m.getTarget(), m, steps);
        }
    }

    //CHECKSTYLE:OFF: parameter number
    protected abstract void generateStartStep(S artifact, T target, M mapping, List<Step> steps);
    //CHECKSTYLE:ON: parameter number

    @Override
    //CHECKSTYLE:OFF: parameter number
    protected void generateModificationStepsForModifiedMapping(S oldMappingSource,
                                                               M oldVersionOfModifiedMapping,
                                                               T oldMappingTarget,
                                                               S newMappingSource,
                                                               M newVersionOfModifiedMapping,
                                                               T newMappingTarget,
                                                               List<Step> steps) {

        // A mapping that is not a WasEarMapping is cast to WasWarMapping, so any other mapping
        // type fails with ClassCastException. oldVirtualHost must be non-null for the equals check
        // below.
        String oldVirtualHost = null;
        String newVirtualHost = null;

        if (WasEarMapping.class.isInstance(oldVersionOfModifiedMapping)) {
            oldVirtualHost = WasEarMapping.class.cast(oldVersionOfModifiedMapping).getVirtualHost();
            newVirtualHost = WasEarMapping.class.cast(newVersionOfModifiedMapping).getVirtualHost();
        } else {
            oldVirtualHost = WasWarMapping.class.cast(oldVersionOfModifiedMapping).getVirtualHost();
            newVirtualHost = WasWarMapping.class.cast(newVersionOfModifiedMapping).getVirtualHost();
        }

        // If the source is the same, the application is only stopped here and restarted by
        // generateStartSteps, with no undeploy or redeploy.
        boolean mappingSourceChanged = !oldMappingSource.equals(newMappingSource);
        boolean virtualHostChanged = !oldVirtualHost.equals(newVirtualHost);
        boolean virtualHostChangedForWarsInsideEar = false;

        Set<WasManagedApacheHttpdServer> oldWebservers = getWebservers(oldVersionOfModifiedMapping);
        // A stop step is queued for every modification, whatever changed.
        generateStopStep(oldMappingSource, oldMappingTarget, oldVersionOfModifiedMapping, steps);

        if (mappingSourceChanged) {
            generateUndeployStep(oldMappingSource, oldMappingTarget, oldVersionOfModifiedMapping, steps);
        }

        if (virtualHostChanged) {
            // The old application-level virtual host, named after the old artifact, is destroyed
            // only when the virtualHost value differs.
            steps.add(new DestroyWasVirtualHostStep(oldMappingTarget.getCell(), oldMappingSource.getName()));
        }

        List<WarsWebserversVirtualHostMapping> webserversAndVirtualHostPerWars = getWebserversAndVirtualHostPerWar(oldVersionOfModifiedMapping);

        for (WarsWebserversVirtualHostMapping eachMapping : webserversAndVirtualHostPerWars) {
            if (eachMapping.isWarLevelVirtualHostMappingPresent()) {
                // Any old per-WAR virtual host is destroyed and recreated below, so its presence
                // alone forces a node synchronization.
                virtualHostChangedForWarsInsideEar = true;
                steps.add(new DestroyWasVirtualHostStep(oldMappingTarget.getCell(), getVirtualHostFromMappingOrDefault(eachMapping, oldMappingSource.getName())));
            }
        }

        String oldVirtualHostAlias = validateAndGetVirtualHostFromMapping(oldVersionOfModifiedMapping);

        // The old aliases are passed for the old web servers before the new aliases are passed for
        // the new ones.
        associateVirtualHostWithWebServers(oldWebservers, oldVirtualHostAlias);

        for (WarsWebserversVirtualHostMapping eachMapping : webserversAndVirtualHostPerWars) {
            if (eachMapping.isWarLevelMappingPresent()) {
                Set<WasManagedApacheHttpdServer> webServersFromEnvironment = getWebServerFromEnvironment(change.getOldRevision().getTarget(), eachMapping.getWebserver());
                associateVirtualHostWithWebServers(webServersFromEnvironment, getVirtualHostAliasFromMappingOrDefault(eachMapping, oldVirtualHostAlias));
            }
        }

        // The order is destroy virtual hosts, synchronize every node of the old target, then
        // create the new virtual hosts. For example, an old target with two nodes adds two
        // synchronize steps.
        if (virtualHostChanged || virtualHostChangedForWarsInsideEar) {

            for (WasNodeAgent eachNode : oldMappingTarget.getNodes()) {
                steps.add(new SynchronizeWasNodeStep(eachNode));
            }

        }

        if (virtualHostChanged) {
            steps.add(new CreateWasVirtualHostStep(newMappingTarget.getCell(), newMappingSource.getName()));
            // The alias for the new application-level virtual host is validated, so a blank new
            // virtualHost throws here.
            steps.add(new UpdateWasVirtualHostAliasesStep(newMappingTarget.getCell(), newMappingSource.getName(), validateAndGetVirtualHostFromMapping(newVersionOfModifiedMapping)));
        }

        List<WarsWebserversVirtualHostMapping> newWebserversAndVirtualHostPerWars = getWebserversAndVirtualHostPerWar(newVersionOfModifiedMapping);

        for (WarsWebserversVirtualHostMapping eachMapping : newWebserversAndVirtualHostPerWars) {
            if (eachMapping.isWarLevelVirtualHostMappingPresent()) {
                steps.add(new CreateWasVirtualHostStep(newMappingTarget.getCell(), getVirtualHostFromMappingOrDefault(eachMapping, newMappingSource.getName())));
                // A blank per-WAR alias falls back to newVirtualHost, the raw value read at the
                // start of this method.
                steps.add(new UpdateWasVirtualHostAliasesStep(newMappingTarget.getCell(), getVirtualHostFromMappingOrDefault(eachMapping, newMappingSource.getName()), getVirtualHostAliasFromMappingOrDefault(eachMapping, newVirtualHost)));
            }
        }

        Set<WasManagedApacheHttpdServer> newWebservers = getWebservers(newVersionOfModifiedMapping);

        String newVirtualHostAlias = validateAndGetVirtualHostFromMapping(newVersionOfModifiedMapping);

        associateVirtualHostWithWebServers(newWebservers, newVirtualHostAlias);

        for (WarsWebserversVirtualHostMapping eachMapping : newWebserversAndVirtualHostPerWars) {
            if (eachMapping.isWarLevelMappingPresent()) {
                // War-level labels of the new version are resolved in the new revision's
                // environment.
                Set<WasManagedApacheHttpdServer> webServersFromEnvironment = getWebServerFromEnvironment(change.getNewRevision().getTarget(), eachMapping.getWebserver());
                associateVirtualHostWithWebServers(webServersFromEnvironment, getVirtualHostAliasFromMappingOrDefault(eachMapping, newVirtualHostAlias));
            }
        }

        // Redeploy and file-serving updates happen only when the source artifact changed, matching
        // the undeploy queued earlier under the same condition.
        if (mappingSourceChanged) {
            generateDeployStep(newMappingSource, newVersionOfModifiedMapping, newMappingTarget, newWebservers, steps);

            List<WarsWebserversVirtualHostMapping> fileServingEnabledPerWars = getFileServingEnabledPerWars(newVersionOfModifiedMapping);
            for (WarsWebserversVirtualHostMapping warsWebserversVHMapping : fileServingEnabledPerWars) {
                if (warsWebserversVHMapping.getFileServing() != null &&
                        warsWebserversVHMapping.getFileServing() != WasFileServing.DO_NOT_OVERRIDE) {
                    steps.add(new UpdateWasFileServingEnabledStep(newMappingSource, newMappingTarget, warsWebserversVHMapping.getWarName(), warsWebserversVHMapping.getFileServing()));
                }
            }
        }
    }

    public void generateAndCopyPluginSteps(List<Step> steps) {
        // The HashSet merges unmanaged web servers from deleted mappings, the new versions of
        // modified mappings, and added mappings. A server that appears in several mappings
        // therefore gets one generate-and-copy pair; for example, a server in one added and one
        // deleted mapping yields two steps, not four. The order of servers follows HashSet
        // iteration.
        Set<WasUnManagedApacheHttpdServer> webservers = new HashSet<WasUnManagedApacheHttpdServer>();
        for (M m : deletedMappings) {
            webservers.addAll(getUnManagedWebservers(m));
        }
        for (Pair<M, M> m : modifiedMappings) {
            M newM = m.getSecond();
            webservers.addAll(getUnManagedWebservers(newM));
        }
        for (M m : addedMappings) {
            webservers.addAll(getUnManagedWebservers(m));
        }
        for (WasUnManagedApacheHttpdServer wasUnManagedApacheHttpdServer : webservers) {
            generateAndCopyPluginSteps(wasUnManagedApacheHttpdServer,steps);
        }
    }

    /**
     * The mapping's own web server set is returned; any mapping that is neither a WasEarMapping
     * nor a WasWarMapping gives an empty set.
     */
    protected static Set<WasManagedApacheHttpdServer> getWebservers(Mapping<?, ?> mapping) {
        Set<WasManagedApacheHttpdServer> webservers;
        if (mapping instanceof WasEarMapping) {
            webservers = ((WasEarMapping) mapping).getWebservers();
        } else if (mapping instanceof WasWarMapping) {
            webservers = ((WasWarMapping) mapping).getWebservers();
        } else {
            webservers = Collections.emptySet();
        }
        return webservers;
    }

    /**
     * The result gathers unmanaged servers from both the mapping-level set and the per-WAR labels,
     * dropping the managed ones.
     */
    protected Set<WasUnManagedApacheHttpdServer> getUnManagedWebservers(M mapping) {
        Set<WasUnManagedApacheHttpdServer> unManagedWebservers = Sets.newHashSet();
        Set<WasManagedApacheHttpdServer> allWebservers = getWebservers(mapping);

        for (WasManagedApacheHttpdServer apacheHttpdServer : allWebservers) {
            if (apacheHttpdServer instanceof WasUnManagedApacheHttpdServer) {
                unManagedWebservers.add(((WasUnManagedApacheHttpdServer) apacheHttpdServer));
            }
        }

        List<WarsWebserversVirtualHostMapping> newWebserversAndVirtualHostPerWars = getWebserversAndVirtualHostPerWar(mapping);

        for (WarsWebserversVirtualHostMapping eachMapping : newWebserversAndVirtualHostPerWars) {
            if (eachMapping.isWarLevelMappingPresent()) {
                // Labels are resolved in the new revision's environment, or in the old one when
                // getNewRevision returns null.
                Deployment deployment = change.getNewRevision();
                if (deployment == null) {
                    deployment = change.getOldRevision();
                }
                Set<WasManagedApacheHttpdServer> webServersFromEnvironment = getWebServerFromEnvironment(deployment.getTarget(), eachMapping.getWebserver());
                for (WasManagedApacheHttpdServer wasManagedApacheHttpdServer : webServersFromEnvironment) {
                    if (wasManagedApacheHttpdServer instanceof WasUnManagedApacheHttpdServer) {
                        unManagedWebservers.add(((WasUnManagedApacheHttpdServer) wasManagedApacheHttpdServer));
                    }
                }
            }
        }

        return unManagedWebservers;
    }

    /**
     * StringUtils.isBlank treats null, empty and whitespace-only values alike, so each of them
     * throws ResolutionException naming the mapping.
     */
    protected String validateAndGetVirtualHostFromMapping(M mapping) {
        String vhost = getVirtualHostFromMapping(mapping);
        if (StringUtils.isBlank(vhost)) {
            throw new ResolutionException("Property \"virtualHost\" is not set on mapping " + mapping);
        }
        return vhost;
    }

    /**
     * Example: an entry alias of "  " with a default of "app.example" returns "app.example"; a
     * non-blank alias is returned as is.
     */
    protected String getVirtualHostAliasFromMappingOrDefault(WarsWebserversVirtualHostMapping eachMapping, String defaultVirtualHostAlias) {
        if (StringUtils.isBlank(eachMapping.getVirtualHostAlias())) {
            return defaultVirtualHostAlias;
        }
        return eachMapping.getVirtualHostAlias();
    }

    /**
     * The same blank rule as for the alias applies; callers pass the artifact name as the default
     * virtual host name.
     */
    protected String getVirtualHostFromMappingOrDefault(WarsWebserversVirtualHostMapping eachMapping, String defaultVirtualHost) {
        if (StringUtils.isBlank(eachMapping.getVirtualHost())) {
            return defaultVirtualHost;
        }
        return eachMapping.getVirtualHost();
    }

    /**
     * StringUtils.split drops empty tokens, so "web1;;web2" yields two labels. Duplicate labels
     * collapse into one server in the set, and each label must match a server or the lookup
     * throws.
     */
    protected Set<WasManagedApacheHttpdServer> getWebServerFromEnvironment(Environment env, String webServerNames) {
        Set<WasManagedApacheHttpdServer> webserversFromEnvironment = Sets.newHashSet();
        String[] serversArray = StringUtils.split(webServerNames, ";");
        for (String serverNameFromMapping : serversArray) {
            WasManagedApacheHttpdServer webserverFromEnvironment = getWebserverFromEnvironmentWithLabel(env, serverNameFromMapping);
            webserversFromEnvironment.add(webserverFromEnvironment);
        }
        return webserversFromEnvironment;
    }

    /**
     * The first server whose label equals the name exactly, case included, is returned; if none
     * matches, ResolutionException is thrown.
     */
    private WasManagedApacheHttpdServer getWebserverFromEnvironmentWithLabel(Environment env, String webserverName) {
        Set<WasManagedApacheHttpdServer> webserversInEnvironment = env.getMembersOfType(WasManagedApacheHttpdServer.class);
        for (WasManagedApacheHttpdServer eachServer : webserversInEnvironment) {
            if (eachServer.getLabel().equals(webserverName)) {
                return eachServer;
            }
        }
        throw new ResolutionException("No webserver with label '" + webserverName + "' found in the environment");
    }

    protected abstract String getVirtualHostFromMapping(M mapping);

    /**
     * The plugin configuration is generated before it is copied, so the copy step follows the
     * generate step for each server.
     */
    protected void generateAndCopyPluginSteps(WasUnManagedApacheHttpdServer webserver, List<Step> steps) {
        steps.add(new GenerateWasUnManagedWebServerPluginConfigurationStep(webserver));
        steps.add(new CopyWasWebServerPluginConfigurationStep(webserver));
    }

    protected abstract void generateStopStep(S artifact, T target, M mapping, List<Step> steps);
    /**
     * Receives the mapping-level web servers so the subclass can include them in its deploy step.
     */
    protected abstract void generateDeployStep(S artifact, M mapping, T target, Collection<WasManagedApacheHttpdServer> webservers, List<Step> steps);

    protected abstract void generateUndeployStep(S artifact, T target, M mapping, List<Step> steps);

    /**
     * Sets the web servers resolved from the new revision on each war-level entry and returns the
     * same list. It uses only the new revision, so it needs getNewRevision to be non-null when any
     * entry has a war-level mapping.
     */
    protected List<WarsWebserversVirtualHostMapping> getUpdatedWebserversMapping(M mapping) {
        List<WarsWebserversVirtualHostMapping> webserversAndVirtualHostPerWars = getWebserversAndVirtualHostPerWar(mapping);

        for (WarsWebserversVirtualHostMapping eachMapping : webserversAndVirtualHostPerWars) {
            if (eachMapping.isWarLevelMappingPresent()) {
                Set<WasManagedApacheHttpdServer> webServersFromEnvironment = getWebServerFromEnvironment(change.getNewRevision().getTarget(), eachMapping.getWebserver());
                eachMapping.setWebservers(webServersFromEnvironment);
            }
        }
        return webserversAndVirtualHostPerWars;
    }

    protected abstract List<WarsWebserversVirtualHostMapping> getWebserversAndVirtualHostPerWar(M mapping);

    protected abstract List<WarsWebserversVirtualHostMapping> getFileServingEnabledPerWars(M mapping);

    /**
     * Trace: entries A with its own virtual host and B without return true when B is reached. A
     * and C both with their own virtual host end with false. An empty list keeps the initial true.
     */
    protected boolean getAppVirtualHostRequired(M mapping) {
        boolean mappingRequired = true;

        List<WarsWebserversVirtualHostMapping> webserversAndVirtualHostPerWars = getWebserversAndVirtualHostPerWar(mapping);

        for (WarsWebserversVirtualHostMapping eachMapping : webserversAndVirtualHostPerWars) {
            if (!eachMapping.isWarLevelVirtualHostMappingPresent()) {
                return true;
            }
            mappingRequired = false;
        }

        return mappingRequired;
    }
}
