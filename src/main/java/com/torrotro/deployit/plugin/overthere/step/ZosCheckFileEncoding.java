/*
 * Runs as a step that reports which character encodings a host offers, and it also checks the
 * local machine when that machine runs Windows. For each connection it first prints the default
 * encoding, using chcp on Windows and $LANG elsewhere. It then checks for CP1047, and on Windows
 * for UTF-8 as well. A non-zero exit code from either command is only logged as an error and does
 * not fail the step. Only an exception, such as a failed connection, yields FAIL.
 */
package com.torrotro.deployit.plugin.overthere.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.overthere.DefaultExecutionOutputHandler;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereExecutionOutputHandler;
import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.xlplatform.satellite.Satellite;
import com.torrotro.xlplatform.satellite.SatelliteAware;

public class ZosCheckFileEncoding implements SatelliteAware {

    /**
     * Set in the constructor, where hostname becomes the address property when present and the
     * host name otherwise.
     */
    private Host host;
    private String hostname;

    public ZosCheckFileEncoding(Host host) {
        this.host = host;
        if (host.hasProperty("address")) {
            this.hostname = (String) host.getProperty("address");
        } else {
            this.hostname = host.getName();
        }
    }

    public String getDescription() {
        return "Check file encoding available on " + hostname;
    }

    @Override
    public int getOrder() {
        return 50;
    }

    @Override
    public Satellite getSatellite() {
        return host.getSatellite();
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        // Four resources are opened, and the local connection opens last, so it closes first and
        // the output handlers close last.
        try (DefaultExecutionOutputHandler stdoutHandler = DefaultExecutionOutputHandler.handleStdout(ctx);
             DefaultExecutionOutputHandler stderrHandler = DefaultExecutionOutputHandler.handleStderr(ctx);
             OverthereConnection destination = host.getConnection();
             OverthereConnection source = LocalConnection.getLocalConnection();) {

            ctx.logOutput("Checking file encoding available on " + hostname + "...");
            ctx.logOutput(" ");
            checkConnection(ctx, destination, stdoutHandler, stderrHandler);

            // The local machine is checked only when it runs Windows; on other systems only the
            // remote host is checked.
            if (source.getHostOperatingSystem() == OperatingSystemFamily.WINDOWS) {
                ctx.logOutput(" ");
                ctx.logOutput("Checking file encoding available on localhost...");
                ctx.logOutput(" ");
                checkConnection(ctx, source, stdoutHandler, stderrHandler);
            }

            return StepExitCode.SUCCESS;
        } catch (Exception exc) {
            ctx.logError("Cannot execute commands on " + hostname + ". Please check the connection settings.", exc);
            return StepExitCode.FAIL;
        }
    }

    /**
     * A failed command is logged but not thrown, so execute still returns SUCCESS afterwards.
     */
    private void checkConnection(ExecutionContext ctx, OverthereConnection connection, OverthereExecutionOutputHandler stdoutHandler, OverthereExecutionOutputHandler stderrHandler) {
        // the encoding check only runs when the default encoding could be echoed
        if (echoDefaultEncoding(connection, stdoutHandler, stderrHandler, ctx) != 0
                || grepSpecificFileEncodingFormat(connection, stdoutHandler, stderrHandler, ctx) != 0) {
            ctx.logError("Failed to execute command. Please check the logs.");
        }
    }

    /**
     * Returns the command's exit code; on Windows, chcp with no argument prints the active code
     * page, and elsewhere echo prints $LANG.
     */
    private int echoDefaultEncoding(OverthereConnection connection, OverthereExecutionOutputHandler stdoutHandler, OverthereExecutionOutputHandler stderrHandler, ExecutionContext ctx) {
        ctx.logOutput("Default encoding format that is currently used - ");
        CmdLine cmdLine = new CmdLine();
        if (connection.getHostOperatingSystem() == OperatingSystemFamily.WINDOWS) {
            cmdLine.addArgument("chcp");
        } else {
            cmdLine.addArgument("echo");
            // $LANG is added raw, unquoted, so the remote shell expands the variable instead of
            // printing it literally.
            cmdLine.addRaw("$LANG");
        }
        return connection.execute(stdoutHandler, stderrHandler, cmdLine);
    }

    /**
     * On non-Windows hosts the exit code is grep's, because a shell pipeline returns the status of
     * its last command. It is 0 only when some line of iconv -l contains CP1047, so a missing
     * CP1047 counts as a failed command.
     */
    private int grepSpecificFileEncodingFormat(OverthereConnection connection, OverthereExecutionOutputHandler stdoutHandler, OverthereExecutionOutputHandler stderrHandler, ExecutionContext ctx) {
        CmdLine cmdLine;
        if (connection.getHostOperatingSystem() == OperatingSystemFamily.WINDOWS) {
            ctx.logOutput(" ");
            ctx.logOutput("Checking if UTF-8 and CP1047 are supported...");
            cmdLine = buildWindowsGrepCommandSimple(connection);
        } else {
            ctx.logOutput(" ");
            ctx.logOutput("Checking if CP1047 is supported on " + hostname + "...");
            // The pipe is added raw so the shell treats it as an operator and not as a literal
            // argument.
            cmdLine = new CmdLine()
                    .addArgument("iconv")
                    .addArgument("-l")
                    .addRaw("|")
                    .addArgument("grep")
                    .addArgument("CP1047");
        }

        return connection.execute(stdoutHandler, stderrHandler, cmdLine);
    }

    private CmdLine buildWindowsGrepCommandSimple(OverthereConnection connection) {
        // 65001 is the UTF-8 code page. && and || attach a success or failure message to each
        // chcp, and & starts the CP1047 check (chcp 1047) whatever the first chcp returned.
        return new CmdLine()
                .addArgument("chcp")
                .addArgument("65001").addRaw("&&")
                .addArgument("echo").addArgument("UTF-8").addArgument("is").addArgument("supported").addRaw("||")
                .addArgument("echo").addArgument("UTF-8").addArgument("is").addArgument("not").addArgument("supported").addRaw("&")
                .addArgument("chcp")
                .addArgument("1047").addRaw("&&")
                .addArgument("echo").addArgument("CP1047").addArgument("is").addArgument("supported").addRaw("||")
                .addArgument("echo").addArgument("CP1047").addArgument("is").addArgument("not").addArgument("supported");
    }
}
