/*
 * Declares an inspectable JBoss AS 7 server type. Its inspection queues four CLI steps on the
 * context. Three of them each read one management attribute and store it on the server as the
 * home, version or serverName property. The fourth discovers the ports of the server's socket
 * bindings.
 */
package com.torrotro.deployit.plugin.jbossas.container;

import com.google.common.base.Functions;
import com.torrotro.deployit.plugin.api.inspection.Inspect;
import com.torrotro.deployit.plugin.api.inspection.InspectionContext;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.jbossas.step.CliReadAttributeInspectionStep;
import com.torrotro.deployit.plugin.jbossas.step.CliSocketBindingsInspectionStep;
import com.torrotro.deployit.plugin.jbossas.step.SimplePropertyConverter;

@Metadata(description = "JBoss AS 7 application server", inspectable = true)
public class ServerV7 extends BaseServer {

    public ServerV7() {
    }

    @Inspect
    public void inspect(InspectionContext ctx) {
        ctx.addStep(new CliReadAttributeInspectionStep(this, "/core-service=server-environment",
                "home-dir", new SimplePropertyConverter<>("home", com.google.common.base.Functions.<String>identity())));
        // The product version is passed through DECODE_VERSION, inherited from BaseServer, before
        // it is stored. The home directory and the server name are stored exactly as read, through
        // the identity function.
        ctx.addStep(new CliReadAttributeInspectionStep(this, "/", "product-version",
                new SimplePropertyConverter<>("version", DECODE_VERSION)));
        ctx.addStep(new CliReadAttributeInspectionStep(this, "/", "name",
                new SimplePropertyConverter<>("serverName", com.google.common.base.Functions.<String>identity())));
        ctx.addStep(new CliSocketBindingsInspectionStep(this));
    }

}
