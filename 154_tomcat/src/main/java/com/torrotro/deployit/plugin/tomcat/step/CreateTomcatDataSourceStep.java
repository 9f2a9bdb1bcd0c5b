/*
 * Writes one datasource definition into the Tomcat context file of the web application given by
 * the WAR mapping, on an unmanaged server's admin host. execute opens a host session, takes the
 * context file path from the base class and lets TomcatContextFileUtils add the datasource or
 * update an existing one; the session is closed in finally.
 */
package com.torrotro.deployit.plugin.tomcat.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.plugin.tomcat.TomcatContextFileUtils;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatDataSource;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatUnmanagedServer;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatWarMapping;

/**
 * Step creating a DataSource DeployedResource.
 */
public class CreateTomcatDataSourceStep extends TomcatStepBase {

    private TomcatDataSource dataSource;

    public CreateTomcatDataSourceStep(TomcatUnmanagedServer server, TomcatDataSource dataSource, TomcatWarMapping mapping) {
        super(server, mapping);
        this.dataSource = dataSource;
        // contextRoot is inherited and read only after super has run with the mapping.
        setDescription("Create datasource " + dataSource + " on Tomcat server " + server + " on context " + contextRoot);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        HostSession s = server.connectToAdminHost();

        try {
            HostFile dsFile = s.getFile(getContextFilePathOnServer());
            ctx.logOutput("Creating datasource definition in context file " + dsFile.getPath() + " on " + server.getHost());

            TomcatContextFileUtils contextFileUtils = new TomcatContextFileUtils(dsFile);
            contextFileUtils.addOrUpdateDataSource(dataSource);
            ctx.logOutput("Done.");
            // There is no false return; failures propagate as exceptions once the session is
            // closed.
            return true;
        } finally {
            s.close();
        }
    }
}
