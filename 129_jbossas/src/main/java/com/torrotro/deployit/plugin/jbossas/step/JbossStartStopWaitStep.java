package com.torrotro.deployit.plugin.jbossas.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.CapturingCommandExecutionCallbackHandler;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.plugin.jbossas.ci.JbossasServer;

import java.util.Date;

/**
 * Polls a JBoss server through twiddle until a start or stop has finished, or the wait limit
 * passes.
 */
public class JbossStartStopWaitStep extends JbossasStepBase{

	private String actionType;
    /**
     * 8 * 60 * 1000 = 480000 ms; at 3000 ms per check that allows about 160 checks.
     */
    private int MAX_WAIT_TIME = 8 * 60 * 1000;  //max wait time 8 minutes
    private int CHECK_INTERVAL = 3 * 1000;  //check server status every 3 secs

    public static String JBOSS_SERVER_START_ACTION = "start action";
    public static String JBOSS_SERVER_STOP_ACTION = "stop action";

    /**
     * action must equal one of the two action constants, or every check fails and the step waits
     * the full limit.
     */
    protected JbossStartStopWaitStep(JbossasServer server,  String action) {
        super(server);
        actionType = action;
    }

    public boolean execute(StepExecutionContext ctx)
    {
        boolean actionCompletedSuccessfully = false;
        long actionStartTime = new Date().getTime();
        long actionEndTime =  new Date().getTime();

        actionCompletedSuccessfully = getServerStatus(actionType);
        // At least one interval is slept before success is reported, even if the server is already
        // in the wanted state.
        while (  !(timeExpired(actionStartTime, actionEndTime))) {
            waitForServerActionCompletion(ctx, actionStartTime, actionEndTime);
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            actionEndTime =  new Date().getTime();
            actionCompletedSuccessfully = getServerStatus(actionType);
            if (actionCompletedSuccessfully) {
                ctx.logError("server's " + actionType + " completed in " + (actionEndTime - actionStartTime) + " millesecs\n");
                return true;
            }
        }

        ctx.logError("Maximum wait time for server's "+ actionType +" expired!\n");
        return false;
    }

    private void waitForServerActionCompletion(StepExecutionContext ctx, long actionStartTime, long actionEndTime) {
        ctx.logOutput("Waiting " + CHECK_INTERVAL/1000 + "secs for server's " + actionType + " to complete, time elased:" + (actionEndTime - actionStartTime)/1000 + " secs\n");
        try {
            Thread.sleep(CHECK_INTERVAL);
        } catch (InterruptedException e) {
        	// Restoring the flag lets execute see the interruption and end the wait.
        	Thread.currentThread().interrupt();
        }
    }

    private boolean timeExpired(long actionStartTime, long actionEndTime) {
        // Strictly greater, so an elapsed time of exactly 480000 ms still allows one more check.
        return (actionEndTime - actionStartTime) > MAX_WAIT_TIME;
    }

    private boolean getServerStatus(String serverAction) {
        if (JBOSS_SERVER_START_ACTION.equals(serverAction)) {
            return checkIfServerStarted();
        }else  if (JBOSS_SERVER_STOP_ACTION.equals(serverAction)) {
            return checkIfServerStopped();
        }else {
            return false;
        }
    }

    /*
     * use of "Started=true" output string from JBoss Twiddle program to check if Jboss has started
     * successfully. This may not be the best way to do it (its hard coded to some extent..)
     */
    private boolean checkIfServerStarted() {
        // Each check opens its own session and closes it in finally, even when execute throws.
        HostSession s = server.getHost().getHostSession();
         CapturingCommandExecutionCallbackHandler capturedOutput = new CapturingCommandExecutionCallbackHandler();
        try {
            s.execute(capturedOutput, new String[] { getTwiddleFilePath(), "-s", server.getHost().getAddress(), "get", "jboss.system:type=Server", "Started" });
            String output = capturedOutput.getOutput() ;
            //output will be like : Started=true
            if ( !output.contains("Started=true")) {
                return false;
            } else {
                return true;
            }
        } finally {
            s.close();
        }
    }


    /*
     * use of "Connection refused" output string from JBoss Twiddle program to check if Jboss has stopped
     * successfully. This may not be the best way to do it (its hard coded to some extent..)
     */
    private boolean checkIfServerStopped() {
        // Each check opens its own session and closes it in finally, even when execute throws.
        HostSession s = server.getHost().getHostSession();
        try {
             CapturingCommandExecutionCallbackHandler capturedOutput = new CapturingCommandExecutionCallbackHandler();
            s.execute(capturedOutput, new String[] { getTwiddleFilePath(), "-s", server.getHost().getAddress(), "query", "jboss.system:type=Server" });
            String output = capturedOutput.getAll();
            // Taken as stopped once twiddle can no longer connect to the server.
            if ( !output.contains("Connection refused")) {
                return false;
            } else {
                return true;
            }
        } finally {
            s.close();
        }
    }

    private String getTwiddleFilePath() {
        Host jbossHost = server.getHost();
        String fileSep = jbossHost.getFileSeparator();
        // e.g. home /opt/jboss, separator / and extension .sh give /opt/jboss/bin/twiddle.sh.
        return server.getHome() + fileSep + "bin" + fileSep + "twiddle" + jbossHost.getScriptExtension();
    }
}
