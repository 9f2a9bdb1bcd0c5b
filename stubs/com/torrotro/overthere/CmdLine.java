// Stand-in for the overthere library, written for this build: a command line of quoted arguments,
// raw shell fragments and passwords (masked when rendered for logging).
package com.torrotro.overthere;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CmdLine {
    private static final int PLAIN = 0, RAW = 1, PASSWORD = 2;
    private static final Pattern SAFE_UNIX = Pattern.compile("[A-Za-z0-9_./:=@%+,-]+");
    private static final Pattern SAFE_WINDOWS = Pattern.compile("[^\\s\"&|<>^%()]+");

    private final List<String> values = new ArrayList<>();
    private final List<Integer> kinds = new ArrayList<>();

    public static CmdLine build(String... args) {
        CmdLine cmdLine = new CmdLine();
        for (String arg : args) {
            cmdLine.addArgument(arg);
        }
        return cmdLine;
    }

    public CmdLine addArgument(String arg) {
        return add(arg, PLAIN);
    }

    public CmdLine addRaw(String arg) {
        return add(arg, RAW);
    }

    public CmdLine addPassword(String arg) {
        return add(arg, PASSWORD);
    }

    private CmdLine add(String arg, int kind) {
        if (arg == null) {
            throw new NullPointerException("Command line argument cannot be null");
        }
        values.add(arg);
        kinds.add(kind);
        return this;
    }

    /** The command as a shell would read it on the given OS; passwords show as stars when forLogging. */
    public String toCommandLine(OperatingSystemFamily os, boolean forLogging) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            String v = values.get(i);
            int kind = kinds.get(i);
            if (i > 0) {
                b.append(' ');
            }
            b.append(kind == RAW ? v : kind == PASSWORD && forLogging ? "********" : quote(v, os));
        }
        return b.toString();
    }

    private static String quote(String v, OperatingSystemFamily os) {
        if (os == OperatingSystemFamily.WINDOWS) {
            return SAFE_WINDOWS.matcher(v).matches() ? v : "\"" + v.replace("\"", "\\\"") + "\"";
        }
        return SAFE_UNIX.matcher(v).matches() ? v : "'" + v.replace("'", "'\\''") + "'";
    }

    @Override
    public String toString() {
        return toCommandLine(OperatingSystemFamily.UNIX, true);
    }
}
