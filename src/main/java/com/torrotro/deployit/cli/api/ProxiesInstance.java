/*
 * One communicator shared by every typed proxy of the server's engine API. Each getter asks the
 * communicator for the proxy of its service interface at call time. Nothing is cached in this
 * class, so all proxies go over the same connection and credentials the communicator was built
 * with.
 */
package com.torrotro.deployit.cli.api;

import com.torrotro.deployit.booter.remote.DeployitCommunicator;
import com.torrotro.deployit.core.api.DeployfileService;
import com.torrotro.deployit.core.api.InternalComparisonProxy;
import com.torrotro.deployit.core.api.InternalHistoryProxy;
import com.torrotro.deployit.core.api.PackageExportProxy;
import com.torrotro.deployit.engine.api.ControlService;
import com.torrotro.deployit.engine.api.DeploymentService;
import com.torrotro.deployit.engine.api.InspectionService;
import com.torrotro.deployit.engine.api.PackageService;
import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.ServerService;
import com.torrotro.deployit.engine.api.TaskBlockService;
import com.torrotro.deployit.engine.api.TaskService;

/**
 * The typed proxies of the server's engine API, over one communicator.
 */
public class ProxiesInstance {
    /**
     * Fixed at construction; every proxy below is made from this one instance.
     */
    private final DeployitCommunicator communicator;

    public ProxiesInstance(DeployitCommunicator communicator) {
        this.communicator = communicator;
    }

    public DeployitCommunicator getCommunicator() { return communicator; }
    /**
     * Each call asks the communicator again for a proxy of the interface instead of keeping one in
     * a field.
     */
    public RepositoryService getRepository() { return communicator.proxy(RepositoryService.class); }
    /**
     * The getter names do not follow the interface names, such as TaskService here; callers must
     * use the getter names as they stand.
     */
    public TaskService getTaskRegistry() { return communicator.proxy(TaskService.class); }
    public TaskBlockService getTaskBlockRegistry() { return communicator.proxy(TaskBlockService.class); }
    public DeploymentService getDeploymentService() { return communicator.proxy(DeploymentService.class); }
    public ServerService getServer() { return communicator.proxy(ServerService.class); }
    public ControlService getControlTask() { return communicator.proxy(ControlService.class); }
    public InspectionService getDiscovery() { return communicator.proxy(InspectionService.class); }
    public PackageService getImportablePackage() { return communicator.proxy(PackageService.class); }
    public InternalComparisonProxy getComparison() { return communicator.proxy(InternalComparisonProxy.class); }
    public PackageExportProxy getExportProxy() { return communicator.proxy(PackageExportProxy.class); }
    public DeployfileService getDeployfile() { return communicator.proxy(DeployfileService.class); }
    public InternalHistoryProxy getHistoryService() { return communicator.proxy(InternalHistoryProxy.class); }
}
