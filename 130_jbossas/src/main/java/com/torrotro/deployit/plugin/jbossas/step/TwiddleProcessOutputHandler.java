/*
 * Collects each non-empty standard-output line of a process into a list, ignoring single
 * characters and error lines; after the process ends, callers read the lines in arrival order
 * through getValues.
 */
package com.torrotro.deployit.plugin.jbossas.step;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.overthere.OverthereProcessOutputHandler;

import java.util.List;

class TwiddleProcessOutputHandler implements OverthereProcessOutputHandler {
    private final List<String> values;

    TwiddleProcessOutputHandler() {
        values = Lists.newArrayList();
    }


    @Override
    public void handleOutput(char c) {
    }

    @Override
    public void handleOutputLine(String line) {
        if (Strings.isNullOrEmpty(line)) {
            return;
        }
        values.add(line);
    }

    @Override
    public void handleErrorLine(String line) {
    }

    /**
     * Returns the live list held by this handler, so lines handled later still show up in it.
     */
    public List<String> getValues() {
        return values;
    }
}
