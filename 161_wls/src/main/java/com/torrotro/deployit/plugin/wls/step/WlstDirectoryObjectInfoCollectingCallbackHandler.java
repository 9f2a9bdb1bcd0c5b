/*
 * Parses WLST listing output that arrives line by line, recording only the lines found between a
 * start marker line and an end marker line. Within that range, each line with the "dr--" prefix
 * adds its trimmed name to the base class's object-info map, as both key and value. The collecting
 * flag lives in the base class and persists across calls.
 */
package com.torrotro.deployit.plugin.wls.step;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the directory entries of a WLST listing.
 */
public class WlstDirectoryObjectInfoCollectingCallbackHandler extends WlstObjectInfoCollectingCallbackHandlerBase {

    private static final Logger logger = LoggerFactory.getLogger(WlstDirectoryObjectInfoCollectingCallbackHandler.class);

    @Override
    public void handleOutputLine(String line) {
        if (logger.isDebugEnabled()) {
            logger.debug("WLST Says:" + line);
        }
        // The start marker lacks the "dr--" prefix, so it switches collection on without being
        // recorded. The end marker switches collection off before the check below, so it is
        // skipped as well.
        if ("--KOMT IE DAN--".equals(line)) {
            setCollectData(true);
        } else if ("--WAS IE DAN HE--".equals(line)) {
            setCollectData(false);
        }

        if (!isCollectData() || line.length() <= 0) {
            return;
        }
        String strippedLine = null;
        // For example, "dr--   Servers" is stored as "Servers". Lines without the prefix are
        // ignored, and a repeated name overwrites the same key.
        if (line.startsWith("dr--")) {
            strippedLine = line.substring("dr--".length());
            strippedLine = strippedLine.trim();
            if (!StringUtils.isBlank(strippedLine))
                getObjectInfo().put(strippedLine, strippedLine);
        }
    }
}
