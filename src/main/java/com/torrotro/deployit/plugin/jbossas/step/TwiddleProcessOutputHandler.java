/*
 * Gathers every non-empty stdout and stderr line, in arrival order, into one shared list that
 * inspection steps parse after the process ends. Single-character output is ignored.
 */
package com.torrotro.deployit.plugin.jbossas.step;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.overthere.OverthereProcessOutputHandler;

import java.util.List;

class TwiddleProcessOutputHandler implements OverthereProcessOutputHandler {
    private final List<String> values = Lists.newArrayList();

    public void handleOutput(char c) {
    }

    public void handleOutputLine(String line) {
        if (Strings.isNullOrEmpty(line)) return;
        values.add(line);
    }

    public void handleErrorLine(String line) {
        if (Strings.isNullOrEmpty(line)) return;
        // Keep error lines as well
        values.add(line);
    }

    /**
     * Returns the handler's own list, not a copy.
     */
    public List<String> getValues() {
        return values;
    }
}
