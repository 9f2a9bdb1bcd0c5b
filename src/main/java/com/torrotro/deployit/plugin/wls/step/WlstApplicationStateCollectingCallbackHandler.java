/*
 * Collects application name-to-state pairs from WLST output lines that fall between a start marker
 * line and an end marker line. The results go into a map that is read back through
 * getApplicationState after the command has run.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.hostsession.CommandExecutionCallbackHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WlstApplicationStateCollectingCallbackHandler implements CommandExecutionCallbackHandler {

    /**
     * The map is returned directly and keeps growing across calls, so reusing one handler
     * accumulates results from several runs.
     */
    private Map<String, String> applicationState = new HashMap<String, String>();
    private boolean collectData = false;

    public void handleErrorLine(String line) {
        System.err.println(line);
    }

    /**
     * Single characters are ignored; only complete lines are parsed.
     */
    public void handleOutput(char c) {
    }

    public void handleOutputLine(String line) {
        if (logger.isDebugEnabled()) {
            logger.debug("WLST Says:" + line);
        }
        if ("--KOMT IE DAN--".equals(line)) {
            collectData = true;
            // Returning here keeps the start marker itself from being parsed as data. The end
            // marker clears the flag before the check below, so it is not parsed either.
            return;
        } else if ("--WAS IE DAN HE--".equals(line)) {
            collectData = false;
        }

        if (collectData && line.length() > 0) {
            // The first two whitespace-separated tokens become key and value. For example, "shop
            // STATE_ACTIVE" maps shop to STATE_ACTIVE, and any further tokens are ignored. A line
            // with fewer than two tokens makes nextToken throw NoSuchElementException. A repeated
            // name overwrites its earlier state.
            StringTokenizer tokenizer = new StringTokenizer(line);
            String key = tokenizer.nextToken();
            applicationState.put(key, tokenizer.nextToken());
        }

    }

    public Map<String, String> getApplicationState() {
        return applicationState;
    }

    private static final Logger logger = LoggerFactory.getLogger(WlstApplicationStateCollectingCallbackHandler.class);
}
