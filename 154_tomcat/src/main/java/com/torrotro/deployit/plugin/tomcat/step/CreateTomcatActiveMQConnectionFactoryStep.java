/*
 * Writes one ActiveMQ connection factory definition into a web application's Tomcat context file
 * on an unmanaged server's admin host. The base class supplies the server, the WAR mapping and the
 * context file path; execute opens a host session, lets TomcatContextFileUtils add or update the
 * definition, and closes the session.
 */
package com.torrotro.deployit.plugin.tomcat.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.plugin.tomcat.TomcatContextFileUtils;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatActiveMQConnectionFactory;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatUnmanagedServer;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatWarMapping;

/**
 * Step creating a Tomcat ActiveMQ connection factory in the context file.
 */
public class CreateTomcatActiveMQConnectionFactoryStep extends TomcatStepBase {

    /**
     * The factory definition written by execute; set once in the constructor.
     */
    private TomcatActiveMQConnectionFactory amqcf;

    public CreateTomcatActiveMQConnectionFactoryStep(TomcatUnmanagedServer server, TomcatActiveMQConnectionFactory amqcf, TomcatWarMapping mapping) {
        super(server, mapping);
        this.amqcf = amqcf;
        setDescription("Create AMQ Connection Factory " + amqcf + " on Tomcat server " + server);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        // The session is closed in the finally block, also when reading or rewriting the file
        // throws.
        HostSession s = server.connectToAdminHost();

        try {
            HostFile dsFile = s.getFile(getContextFilePathOnServer());
            ctx.logOutput("Creating AMQ Connection Factory definition in context file " + dsFile.getPath() + " on " + server.getHost());

            TomcatContextFileUtils contextFileUtils = new TomcatContextFileUtils(dsFile);
            contextFileUtils.addOrUpdateTomcatActiveMQConnectionFactory(amqcf);
            ctx.logOutput("Done.");
            // Every normal completion returns true; a failure surfaces only as an exception.
            return true;
        } finally {
            s.close();
        }
    }
}
