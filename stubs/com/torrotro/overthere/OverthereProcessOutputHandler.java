// Stand-in for the overthere library, written for this build: receives a command's output,
// stdout char by char and line by line, stderr line by line.
package com.torrotro.overthere;

public interface OverthereProcessOutputHandler {
    void handleOutput(char c);

    void handleOutputLine(String line);

    void handleErrorLine(String line);
}
