/*
 * Buffers what a CLI command prints. Output lines joined by newlines form the result. Output lines
 * containing "failure-description", and every stderr line, are collected as errors and joined with
 * "; ". Single characters are ignored because only whole lines are used.
 */
package com.torrotro.deployit.plugin.jbossdm.step;

import com.torrotro.overthere.OverthereProcessOutputHandler;

import java.util.ArrayList;
import java.util.List;

/** Collects a CLI answer: its output lines as the result; stderr lines and failure descriptions as errors. */
class CliProcessOutputHandler implements OverthereProcessOutputHandler {
    private final StringBuilder result = new StringBuilder();
    private final List<String> errors = new ArrayList<>();

    @Override
    public void handleOutput(char c) {
    }

    @Override
    public void handleOutputLine(String line) {
        // A newline is added only between lines, so a single line has no trailing newline and no
        // output gives an empty result.
        result.append(result.length() == 0 ? "" : "\n").append(line);
        // A failure line is also kept in the result, not only in the errors.
        if (line.contains("\"failure-description\"")) {
            errors.add(line.trim());
        }
    }

    @Override
    public void handleErrorLine(String line) {
        errors.add(line);
    }

    String getResult() {
        return result.toString();
    }

    boolean hasErrors() {
        return !errors.isEmpty();
    }

    String getErrors() {
        return String.join("; ", errors);
    }
}
