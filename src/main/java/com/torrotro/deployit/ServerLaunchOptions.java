/*
 * Holds the server's command-line switches, which args4j fills from the @Option annotations on the
 * fields when parseCommandLine runs. A process-wide copy sits in a static field that only
 * setInstance writes, so getInstance gives null until that call. Options left off the command line
 * keep the field defaults: false for each flag and null for each string.
 */
package com.torrotro.deployit;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/** The server's command-line options. */
public class ServerLaunchOptions {
    /**
     * Shared options, null until setInstance; parseCommandLine returns a new instance without
     * storing it here.
     */
    private static ServerLaunchOptions instance;

    @Option(name = "-setup", usage = "Runs the setup wizard")
    private boolean doSetup;

    @Option(name = "-reinitialize", usage = "Reinitializes the configuration with default values (only with -setup)")
    private boolean reinitialize;

    @Option(name = "-force", usage = "Does not ask for confirmation of -reinitialize")
    private boolean force;

    @Option(name = "-recovery", usage = "Starts in recovery mode")
    private boolean recovery;

    @Option(name = "-force-upgrades", usage = "Runs the upgrades without asking for confirmation")
    private boolean forceUpgrades;

    @Option(name = "-repository-keystore-password", metaVar = "PASSWORD", usage = "The password of the repository key store")
    private String repositoryKeystorePassword;

    @Option(name = "-previous-installation", metaVar = "DIR", usage = "Copies the data of a previous installation (only with -setup)")
    private String previousInstallation;

    @Option(name = "-defaults", metaVar = "FILE", usage = "Properties file with the default values for -reinitialize")
    private String defaultsFile;

    @Option(name = "-support", usage = "Starts the repository support tool instead of the server")
    private boolean supportMode;

    public static ServerLaunchOptions getInstance() {
        return instance;
    }

    public static void setInstance(ServerLaunchOptions options) {
        instance = options;
    }

    /** Gives null after printing the error and the usage when the arguments do not parse. */
    public static ServerLaunchOptions parseCommandLine(String[] args) {
        ServerLaunchOptions options = new ServerLaunchOptions();
        CmdLineParser parser = new CmdLineParser(options);
        try {
            // Throws CmdLineException on an unknown option or on a string option given without its
            // value.
            parser.parseArgument(args);
            return options;
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            System.err.println("Usage: run.sh [options]");
            parser.printUsage(System.err);
            // Callers must check for null, because the failure is reported only on standard error.
            return null;
        }
    }

    public boolean isDoSetup() { return doSetup; }
    public boolean isReinitialize() { return reinitialize; }
    public boolean isForce() { return force; }
    public boolean isRecovery() { return recovery; }
    public boolean isForceUpgrades() { return forceUpgrades; }
    public String getRepositoryKeystorePassword() { return repositoryKeystorePassword; }
    public String getPreviousInstallation() { return previousInstallation; }
    public String getDefaultsFile() { return defaultsFile; }
    public boolean isSupportMode() { return supportMode; }
}
