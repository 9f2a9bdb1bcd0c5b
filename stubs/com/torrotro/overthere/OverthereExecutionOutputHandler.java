// Stand-in for the overthere library, written for this build: receives one output stream of a
// command char by char and line by line (line without its terminator).
package com.torrotro.overthere;

public interface OverthereExecutionOutputHandler {
    void handleLine(String line);

    void handleChar(char c);
}
