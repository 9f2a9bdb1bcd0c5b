/*
 * Plans inspection of a JBoss 5.x server with the same four steps as the 4.x type. Each of the
 * first three reads one attribute of the jboss.system ServerConfig MBean, and its
 * SimplePropertyConverter names the server property that receives the value. The last step queries
 * connector MBeans.
 */
package com.torrotro.deployit.plugin.jbossas.container.v5;

import com.google.common.base.Functions;
import com.torrotro.deployit.plugin.api.inspection.Inspect;
import com.torrotro.deployit.plugin.api.inspection.InspectionPlanningContext;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.jbossas.container.BaseServer;
import com.torrotro.deployit.plugin.jbossas.step.SimplePropertyConverter;
import com.torrotro.deployit.plugin.jbossas.step.TwiddleContainerInspectionStep;
import com.torrotro.deployit.plugin.jbossas.step.TwiddleQueryConnectorContainerInspectionStep;

/**
 * Jboss 5.x server.
 */
@Metadata(description = "Jboss 5.x server")
public class Server extends BaseServer {

    @Inspect
    public void inspect(InspectionPlanningContext context) {
        // HomeDir is stored as home without change, because the identity function returns its
        // input as is.
        context.addStep(new TwiddleContainerInspectionStep<>(this, "jboss.system:type=ServerConfig", "HomeDir",
                new SimplePropertyConverter<>("home", Functions.identity())));
        context.addStep(new TwiddleContainerInspectionStep<>(this, "jboss.system:type=ServerConfig", "ServerName",
                new SimplePropertyConverter<>("serverName", Functions.identity())));
        // Only the version property goes through DECODE_VERSION, which is inherited from
        // BaseServer rather than declared here.
        context.addStep(new TwiddleContainerInspectionStep<>(this, "jboss.system:type=ServerConfig",
                "SpecificationVersion", new SimplePropertyConverter<>("version",
                DECODE_VERSION)));
        // With the ",*" wildcard, the JMX pattern matches each Connector MBean in the jboss.web
        // domain, not one fixed name.
        context.addStep(new TwiddleQueryConnectorContainerInspectionStep<>(this, "jboss.web:type=Connector,*"));
    }
}
