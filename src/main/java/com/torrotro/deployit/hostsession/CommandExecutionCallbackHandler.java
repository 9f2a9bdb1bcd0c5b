/*
 * Callbacks that receive command output per character or per line, and error lines.
 */
package com.torrotro.deployit.hostsession;

public interface CommandExecutionCallbackHandler {

    void handleOutput(char output);

    void handleOutputLine(String outputLine);

    void handleErrorLine(String errorLine);
}
