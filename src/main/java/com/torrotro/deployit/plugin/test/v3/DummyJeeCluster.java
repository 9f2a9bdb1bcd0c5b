/*
 * An inspectable dummy cluster container that requires a contained host. Inspection plans two
 * steps, with indexes 1 and 2. When each step runs, it sets the cluster's hostName and builds a
 * discovered server whose id is the cluster id plus /DummyJeeServer and the index. It links that
 * server to the cluster and reports it as both discovered and inspected.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.inspection.Inspect;
import com.torrotro.deployit.plugin.api.inspection.InspectionContext;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

@Metadata(inspectable = true)  
public class DummyJeeCluster extends DummyContainer {  

    @Property(required = true, asContainment = true, description = "Host on which the DummyJeeServer server runs")  
    private Container host;
    
    @Property
    private String hostName;

    @Property(required = false, password = true)
    private String password;

    public DummyJeeCluster() {
    }

    public Container getHost() {
        return host;
    }

    public void setHost(Container host) {
        this.host = host;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String name) {
        this.hostName = name;
    }

    @Inspect
    public void inspectContainer(InspectionContext context) {
        // For a cluster with id Infrastructure/c, these two steps report the servers
        // Infrastructure/c/DummyJeeServer1 and Infrastructure/c/DummyJeeServer2.
        context.addStep(new ClusterInspectionStep(this, 1));
        context.addStep(new ClusterInspectionStep(this, 2));        
    }

    class ClusterInspectionStep implements Step{
        /**
         * When built by inspectContainer, this holds the same cluster as the enclosing instance.
         * execute uses both.
         */
        DummyJeeCluster dummyJeeCluster;
        int index;
        
        public ClusterInspectionStep(DummyJeeCluster dummyJeeCluster, int index) {
            this.dummyJeeCluster = dummyJeeCluster;
            this.index = index;
        }

        public String getDescription() {
            return "Inspecting " + getPath();
        }

        public StepExitCode execute(ExecutionContext context) throws Exception {
            // This writes through the enclosing cluster, so each step run overwrites the same
            // hostName.
            DummyJeeCluster.this.setHostName("dummyhost.example");
            DummyDiscoveredJeeServer server = new DummyDiscoveredJeeServer();
            server.setId(getPath());
            server.setDummyJeeCluster(dummyJeeCluster);
            server.setHostName("dummyhost.example");
            context.getInspectionContext().discovered(server);
            context.getInspectionContext().inspected(server);
            return StepExitCode.SUCCESS;
        }

        String getPath() {
            // The path is built on every call from the enclosing id, so the description and the
            // server id always agree.
            return DummyJeeCluster.this.getId() + "/DummyJeeServer" + this.index;
        }

        public int getOrder() {
            return 50;
        }
    }
}
