// Stand-in for the overthere library, written for this build: passes output on to several handlers.
package com.torrotro.overthere.util;

import com.torrotro.overthere.OverthereProcessOutputHandler;

public class MultipleOverthereProcessOutputHandler implements OverthereProcessOutputHandler {
    private final OverthereProcessOutputHandler[] handlers;

    private MultipleOverthereProcessOutputHandler(OverthereProcessOutputHandler[] handlers) {
        this.handlers = handlers;
    }

    public static MultipleOverthereProcessOutputHandler multiHandler(OverthereProcessOutputHandler... handlers) {
        return new MultipleOverthereProcessOutputHandler(handlers);
    }

    @Override
    public void handleOutput(char c) {
        for (OverthereProcessOutputHandler h : handlers) {
            h.handleOutput(c);
        }
    }

    @Override
    public void handleOutputLine(String line) {
        for (OverthereProcessOutputHandler h : handlers) {
            h.handleOutputLine(line);
        }
    }

    @Override
    public void handleErrorLine(String line) {
        for (OverthereProcessOutputHandler h : handlers) {
            h.handleErrorLine(line);
        }
    }
}
