/*
 * Turns one Deployment change into an ordered list of Tomcat deployment steps, appended to the
 * shared steps list. resolve builds one mapper per kind of deployed item, all over the same
 * change, and calls them in a fixed order: stop the unmanaged servers hit by WAR changes, remove
 * old items, add new ones, start those servers again, then redeploy WARs on managed servers. The
 * datasource, ActiveMQ and JNDI mappers also get the unmanaged WAR mapper as an argument. If the
 * two WAR mappers and the datasource mapper report no targets, nothing is appended.
 */
package com.torrotro.deployit.plugin.tomcat.runbook;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.artifact.ConfigurationFilesToHostMapper;
import com.torrotro.deployit.mapper.artifact.GenericFolderToHostMapper;
import com.torrotro.deployit.mapper.artifact.LibrariesToHostMapper;
import com.torrotro.deployit.mapper.artifact.SqlFolderToDatabaseMapper;
import com.torrotro.deployit.mapper.artifact.SqlScriptToDatabaseMapper;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatServer;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatUnmanagedServer;
import com.torrotro.deployit.plugin.tomcat.mapper.ActiveMQConnectionFactoryToTomcatServerMapper;
import com.torrotro.deployit.plugin.tomcat.mapper.ConfigurationFilesToTomcatServerMapper;
import com.torrotro.deployit.plugin.tomcat.mapper.ContextFilesToTomcatServerMapper;
import com.torrotro.deployit.plugin.tomcat.mapper.DatasourceToTomcatServerMapper;
import com.torrotro.deployit.plugin.tomcat.mapper.LibrariesToTomcatServerMapper;
import com.torrotro.deployit.plugin.tomcat.mapper.TomcatJndiResourcesToTomcatServerMapper;
import com.torrotro.deployit.plugin.tomcat.mapper.WarToTomcatManagedServerMapper;
import com.torrotro.deployit.plugin.tomcat.mapper.WarToTomcatUnmanagedServerMapper;
import com.torrotro.deployit.plugin.tomcat.step.TomcatStartServerStep;
import com.torrotro.deployit.plugin.tomcat.step.TomcatStopServerStep;
import com.torrotro.deployit.plugin.tomcat.step.TomcatWaitStep;
import com.torrotro.deployit.util.SingleTypeHandlingRunBook;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Run book responsible for (conditionally) starting and stopping the target server (if specified),
 * deploying any libraries, context files, configuration files and execution of SQL scripts.
 */
public class TomcatDeploymentRunBook extends SingleTypeHandlingRunBook<Deployment> {

    /**
     * Passes Deployment.class to the base, binding this run book to Deployment changes, the type
     * resolve receives.
     */
    public TomcatDeploymentRunBook() {
        super(Deployment.class);
    }

    @Override
    protected void resolve(Change<Deployment> change, ChangePlan changePlan, List<Step> steps) {
        // Every mapper works on the same change; steps land in the list in the order of the
        // generate calls below, not of these constructions.
        WarToTomcatUnmanagedServerMapper warToServerMapper = new WarToTomcatUnmanagedServerMapper(change);
        WarToTomcatManagedServerMapper warToServerWithManagerMapper = new WarToTomcatManagedServerMapper(change);
        // These three mappers take the unmanaged WAR mapper, so it must be created before them.
        DatasourceToTomcatServerMapper   datasourceMapper       = new DatasourceToTomcatServerMapper(change, warToServerMapper);
        ActiveMQConnectionFactoryToTomcatServerMapper amqcfMapper = new ActiveMQConnectionFactoryToTomcatServerMapper(change, warToServerMapper);
        TomcatJndiResourcesToTomcatServerMapper jndiMapper = new TomcatJndiResourcesToTomcatServerMapper(change, warToServerMapper);
        LibrariesToHostMapper librariesMapper = new LibrariesToHostMapper(change);
        LibrariesToTomcatServerMapper librariesToTomcatServerMapper = new LibrariesToTomcatServerMapper(change);
        GenericFolderToHostMapper genericFolderToHostMapper = new GenericFolderToHostMapper(change);
        ConfigurationFilesToHostMapper configurationFilesToHostMapper = new ConfigurationFilesToHostMapper(change);
        ConfigurationFilesToTomcatServerMapper configurationFilesToTomcatMapper = new ConfigurationFilesToTomcatServerMapper(change);
        ContextFilesToTomcatServerMapper contextFilesToTomcatServerMapper = new ContextFilesToTomcatServerMapper(change);
        SqlFolderToDatabaseMapper       sqlFoldermapper = new SqlFolderToDatabaseMapper(change);
        SqlScriptToDatabaseMapper       sqlScriptMapper = new SqlScriptToDatabaseMapper(change);

        // Unmanaged servers affected by WAR changes; these get stopped and restarted
        Set<TomcatUnmanagedServer> affectedServers = new HashSet<TomcatUnmanagedServer>();

        // The set keeps each server once, so a server targeted by several WARs gets one stop and
        // one start; HashSet iteration means several servers are stopped and started in no fixed
        // order.
        affectedServers.addAll(warToServerMapper.getAffectedTargets());

        // Runs before any step is added, so a change whose only targets are hosts or databases
        // (libraries, generic folders, SQL) contributes no steps at all.
        if (!isTomcatDeployment(warToServerMapper, warToServerWithManagerMapper, datasourceMapper)) {
            return;
        }

        // Stopping comes first so every deletion and addition on these unmanaged servers happens
        // while they are stopped.
        stopServers(affectedServers, steps);

        // Remove old configurations
        datasourceMapper.generateDeletionSteps(steps);
        amqcfMapper.generateDeletionSteps(steps);
        jndiMapper.generateDeletionSteps(steps);
        warToServerMapper.generateDeletionSteps(steps);
        configurationFilesToHostMapper.generateDeletionSteps(steps);
        configurationFilesToTomcatMapper.generateDeletionSteps(steps);
        contextFilesToTomcatServerMapper.generateDeletionSteps(steps);
        librariesMapper.generateDeletionSteps(steps);
        librariesToTomcatServerMapper.generateDeletionSteps(steps);
        genericFolderToHostMapper.generateDeletionSteps(steps);

        // Create new configurations
        sqlFoldermapper.generateAdditionSteps(steps);
        // SQL steps are queued before any file or server step, and the unmanaged WAR addition is
        // queued last, after the datasource, ActiveMQ and JNDI additions.
        sqlScriptMapper.generateAdditionSteps(steps);
        genericFolderToHostMapper.generateAdditionSteps(steps);
        librariesMapper.generateAdditionSteps(steps);
        librariesToTomcatServerMapper.generateAdditionSteps(steps);
        contextFilesToTomcatServerMapper.generateAdditionSteps(steps);
        configurationFilesToHostMapper.generateAdditionSteps(steps);
        configurationFilesToTomcatMapper.generateAdditionSteps(steps);
        datasourceMapper.generateAdditionSteps(steps);
        amqcfMapper.generateAdditionSteps(steps);
        jndiMapper.generateAdditionSteps(steps);
        warToServerMapper.generateAdditionSteps(steps);

        // Uses the same set as stopServers, so exactly the servers stopped above are started
        // again.
        startServers(affectedServers, steps);

        // WARs on managed servers are removed and redeployed after the unmanaged servers have been restarted
        warToServerWithManagerMapper.generateDeletionSteps(steps);
        // Deletion and addition for managed servers are queued back to back, not split across the
        // removal and creation phases above.
        warToServerWithManagerMapper.generateAdditionSteps(steps);
    }

    /**
     * Gathers the targets of the two WAR mappers and the datasource mapper into one set and
     * returns true when it holds at least one server; ActiveMQ, JNDI, library, file and SQL
     * targets alone never make this true.
     */
    private boolean isTomcatDeployment(WarToTomcatUnmanagedServerMapper warToServerMapper, WarToTomcatManagedServerMapper warToServerWithManagerMapper, DatasourceToTomcatServerMapper datasourceMapper) {
        Set<TomcatServer> allServers = new HashSet<TomcatServer>();
        allServers.addAll(warToServerMapper.getAllTargets());
        allServers.addAll(warToServerWithManagerMapper.getAllTargets());
        allServers.addAll(datasourceMapper.getAllTargets());
        return !allServers.isEmpty();
    }

    /**
     * Adds one stop step per server, then a single wait step only if a stop step was added; two
     * servers give stop, stop, wait, and an empty set adds nothing.
     */
    private void stopServers(Set<TomcatUnmanagedServer> servers, List<Step> steps) {
        boolean toWait = false;
        for (TomcatUnmanagedServer eachServer : servers) {
            steps.add(new TomcatStopServerStep(eachServer));
            toWait = true;
        }
        if (toWait) {
            steps.add(new TomcatWaitStep());
        }
    }

    /**
     * Same shape as stopServers with start steps: one per server, then one wait step when the set
     * is non-empty.
     */
    private void startServers(Set<TomcatUnmanagedServer> servers, List<Step> steps) {
        boolean toWait = false;
        for (TomcatUnmanagedServer eachServer : servers) {
            steps.add(new TomcatStartServerStep(eachServer));
            toWait = true;
        }
        if (toWait) {
            steps.add(new TomcatWaitStep());
        }
    }
}
