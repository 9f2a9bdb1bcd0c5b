/*
 * Plans inspection of a JBoss 4.x server by adding four steps to the given context: three read
 * single ServerConfig MBean attributes and map each into a named property, and one queries web
 * connector MBeans.
 */
package com.torrotro.deployit.plugin.jbossas.container.v4;

import com.google.common.base.Functions;
import com.torrotro.deployit.plugin.api.inspection.Inspect;
import com.torrotro.deployit.plugin.api.inspection.InspectionPlanningContext;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.jbossas.container.BaseServer;
import com.torrotro.deployit.plugin.jbossas.step.SimplePropertyConverter;
import com.torrotro.deployit.plugin.jbossas.step.TwiddleContainerInspectionStep;
import com.torrotro.deployit.plugin.jbossas.step.TwiddleQueryConnectorContainerInspectionStep;

/**
 * Jboss 4.x server.
 */
@Metadata(description = "Jboss 4.x server")
public class Server extends BaseServer {

	@Inspect
	public void inspect(InspectionPlanningContext context) {
		// Functions.identity() keeps the HomeDir value unchanged for the home property.
		context.addStep(new TwiddleContainerInspectionStep<>(this, "jboss.system:type=ServerConfig", "HomeDir",
				new SimplePropertyConverter<>("home", Functions.identity())));
		context.addStep(new TwiddleContainerInspectionStep<>(this, "jboss.system:type=ServerConfig", "ServerName",
				new SimplePropertyConverter<>("serverName", Functions.identity())));
		// DECODE_VERSION is inherited from BaseServer and transforms SpecificationVersion before
		// it becomes version.
		context.addStep(new TwiddleContainerInspectionStep<>(this, "jboss.system:type=ServerConfig",
				"SpecificationVersion", new SimplePropertyConverter<>("version",
						DECODE_VERSION)));
		// The trailing ",*" makes this a JMX pattern matching every jboss.web Connector MBean,
		// whatever its other key properties.
		context.addStep(new TwiddleQueryConnectorContainerInspectionStep<>(this, "jboss.web:type=Connector,*"));
	}
}
