/*
 * Creates the directory at the given path on a host through HostFile.mkdirs when nothing exists
 * there yet, then closes the session. The step returns true whenever no exception is thrown,
 * including when the path already exists.
 */
package com.torrotro.deployit.steps;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostSession;

public class MakeDirectoryStep extends HostSessionStep {

    private String location;
    
    public MakeDirectoryStep(Host host, String location) {
		super(host);
		this.location = location;
		setDescription("Create a remote folder " + location + " on " + host);
	}

	@Override
	public boolean execute(StepExecutionContext ctx) {
		 HostSession hostSession = getHostSession();
	        try {
	        	HostFile remoteLocation = hostSession.getFile(location);

	        	if (!remoteLocation.exists()) {
	        		remoteLocation.mkdirs();
    			} 
	            return true;
	        } finally {
	            hostSession.close();
	        }
	}

}
