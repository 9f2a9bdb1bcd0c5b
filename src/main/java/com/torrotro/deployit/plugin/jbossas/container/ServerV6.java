/*
 * Adds the inspection steps for this server. Three steps each read one attribute from a JBoss
 * system MBean and store it in a property: JBossHome goes into home, ServerName into serverName
 * and VersionNumber into version. Each step uses a SimplePropertyConverter that pairs the property
 * name with a decoding function. A fourth step queries the web connector MBeans.
 */
package com.torrotro.deployit.plugin.jbossas.container;

import com.google.common.base.Functions;
import com.torrotro.deployit.plugin.api.inspection.Inspect;
import com.torrotro.deployit.plugin.api.inspection.InspectionContext;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.jbossas.step.SimplePropertyConverter;
import com.torrotro.deployit.plugin.jbossas.step.TwiddleContainerInspectionStep;
import com.torrotro.deployit.plugin.jbossas.step.TwiddleQueryConnectorContainerInspectionStep;

/**
 * Handy class for JBoss AS 6.
 */
@Metadata(description="Jboss 6 application server",inspectable=true)
public class ServerV6 extends BaseServer {

    @Inspect
    public void inspect(InspectionContext ctx) {
        ctx.addStep(new TwiddleContainerInspectionStep(this, "jboss.system:type=ServerConfig", "JBossHome",new SimplePropertyConverter<>("home",DECODE_FILE_VALUE)));
        // The identity function stores the ServerName attribute text unchanged.
        ctx.addStep(new TwiddleContainerInspectionStep(this, "jboss.system:type=ServerConfig", "ServerName",new SimplePropertyConverter<String>("serverName", Functions.<String>identity())));
        ctx.addStep(new TwiddleContainerInspectionStep(this, "jboss.system:type=Server", "VersionNumber", new SimplePropertyConverter<>("version", DECODE_VERSION)));
        // The trailing "*" makes this a JMX ObjectName pattern, so it matches every jboss.web
        // MBean of type Connector, whatever its other key properties.
        ctx.addStep(new TwiddleQueryConnectorContainerInspectionStep<>(this, "jboss.web:type=Connector,*"));
    }
}
