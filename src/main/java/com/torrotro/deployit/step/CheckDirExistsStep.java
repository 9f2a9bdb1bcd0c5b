/*
 * Step that succeeds only when a path on a host is an existing directory. It opens the host's
 * session, checks the path, logs the outcome, and closes the session in a finally block before
 * returning the result as the step's outcome.
 */
package com.torrotro.deployit.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostSession;

public class CheckDirExistsStep implements Step {
    protected final Host host;
    protected final String directory;

    public CheckDirExistsStep(Host host, String directory) {
        this.host = host;
        this.directory = directory;
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        boolean dirExists = false;
        HostSession rhs = host.getHostSession();
        try {
            HostFile dir = rhs.getFile(directory);
            // A regular file at that path counts as missing, just like an absent path.
            dirExists = dir.exists() && dir.isDirectory();
            if(dirExists)
                ctx.logOutput("Directory " + directory + " exists on host " + host);
            else
                ctx.logOutput("Directory " + directory + " on host " + host + " does not exist");
        } finally {
            // Closed even when getFile throws, so a failed lookup does not leave the session open.
            rhs.close();
        }
        return dirExists;
    }

    @Override
    public String getDescription() {
        return "Check existence of directory " + directory + " on host " + host + "...";
    }
}
