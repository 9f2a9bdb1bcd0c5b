package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;
import com.torrotro.deployit.plugin.wls.ci.WlsStageMode;

import java.util.Map;

public class RetrieveWlsServerStep implements Step {

    private WlsServer server;

    public RetrieveWlsServerStep(WlsServer server) {
        this.server = server;
    }

    /**
     * Reads start arguments, classpath, listen port, stage mode and log settings from the domain
     * into the server. Only the server start and server bean lookups can fail the step by returning false.
     */
    public boolean execute(StepExecutionContext ctx) {
        // Find out the server's arguments and classpath
        String containmentpath = "/Servers/" + server.getName() + "/ServerStart/" + server.getName();
        ctx.logOutput("Retrieving server arguments and classpath");
        Map<String, String> objectOnfo = server.getDomain().getObjectInfo(containmentpath);

        if (objectOnfo == null) {
            return false;
        } else {
            server.setArguments(objectOnfo.get("Arguments"));
            if (server.getArguments() != null && server.getArguments().equals("null")) {
                server.setArguments(null); // the text "null" means no value
            }
            server.setClasspath(objectOnfo.get("ClassPath"));
            if (server.getClasspath() != null && server.getClasspath().equals("null")) {
                server.setClasspath(null); // the text "null" means no value
            }
        }

        // Find out the server's listen port
        ctx.logOutput("Retrieving server listen port");
        // The listen port comes from the server bean itself, not from its ServerStart child.
        containmentpath = "/Servers/" + server.getName();
        objectOnfo = server.getDomain().getObjectInfo(containmentpath);
        if (objectOnfo == null) {
            return false;
        }
        // A missing or non-numeric ListenPort makes parseInt throw instead of returning false.
        server.setPort(Integer.parseInt(objectOnfo.get("ListenPort")));

        // Find out the server's staging mode
        ctx.logOutput("Retrieving server stage mode");
        containmentpath = "/Servers/" + server.getName();
        objectOnfo = server.getDomain().getObjectInfo(containmentpath);
        if (objectOnfo == null) {
            return false;
        }
        // Any value other than exactly "nostage", including null, maps to Stage.
        String stagedMode = objectOnfo.get("StagingMode");
        if ("nostage".equals(stagedMode)) {
            server.setStageMode(WlsStageMode.NoStage);
        } else {
            server.setStageMode(WlsStageMode.Stage);
        }

        // Retrieve logging properties
        ctx.logOutput("Retrieving server logging properties");
        containmentpath = "/Servers/" + server.getName() + "/Log/" + server.getName();
        objectOnfo = server.getDomain().getObjectInfo(containmentpath);
        // parseBoolean yields true only for "true" in any letter case; a missing attribute falls
        // back to no redirection.
        if (objectOnfo != null && objectOnfo.get("RedirectStdoutToServerLogEnabled") != null) {
            server.setEnableJVMLogRedirection(Boolean.parseBoolean(objectOnfo.get("RedirectStdoutToServerLogEnabled")));
        } else {
            // Reading log information from the server failed.
            // Leave the logging to default values for now. Execution can proceed
            server.setEnableJVMLogRedirection(false);
        }
        // FileName can still be null when the map exists but lacks that key.
        if (objectOnfo != null) {
            server.setLogFileLocation(objectOnfo.get("FileName"));
        } else {
            // Reading log information from the server failed.
            // Leave the logging to default values for now. Execution can proceed
            server.setLogFileLocation(null);
        }

        // TODO: Find out what additional parameters there are, such as the java home and java vendor

        return true;
    }

    public String getDescription() {
        return "Retrieve properties of WebLogic server \"" + server.getLabel() + "\" on host " + server.getHost();
    }
}
