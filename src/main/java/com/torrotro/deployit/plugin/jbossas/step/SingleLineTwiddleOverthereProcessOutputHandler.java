/*
 * Keeps the text after the first "=" of each non-empty output line. A later matching line
 * overwrites an earlier one, and the value stays null if no line contains "=".
 */
package com.torrotro.deployit.plugin.jbossas.step;

import com.google.common.base.Strings;
import com.torrotro.overthere.OverthereProcessOutputHandler;

class SingleLineTwiddleOverthereProcessOutputHandler implements OverthereProcessOutputHandler {
    private String decodedValue;


    @Override
    public void handleOutput(char c) {
    }

    @Override
    public void handleOutputLine(String line) {
        if (Strings.isNullOrEmpty(line)) {
            return;
        }
        if (line.contains("=")) {
            // The limit of 2 keeps any further "=" inside the value, so "Name=a=b" yields "a=b".
            decodedValue = line.split("=", 2)[1];
        }
    }

    
    @Override
    public void handleErrorLine(String line) {
    }

    public String getDecodedValue() {
        return decodedValue;
    }
}
