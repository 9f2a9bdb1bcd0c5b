package com.torrotro.deployit.plugin.jbossdm.overthere;

import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.OverthereConnection;

import java.util.Arrays;

/** Turns CLI commands from text to command lines and back. */
public final class CmdLineUtil {
    private CmdLineUtil() {
    }

    /** Each command as one raw command line, passed on as written. */
    public static CmdLine[] convertStringArrayToCmdLineArray(String[] cmds) {
        return Arrays.stream(cmds).map(c -> new CmdLine().addRaw(c)).toArray(CmdLine[]::new);
    }

    /** Each command line as the connection's host reads it; passwords hidden when loggable. */
    public static String[] convertCmdLineArrayToStringArray(CmdLine[] cmds, boolean loggable, OverthereConnection connection) {
        return Arrays.stream(cmds).map(c -> c.toCommandLine(connection.getHostOperatingSystem(), loggable)).toArray(String[]::new);
    }
}
