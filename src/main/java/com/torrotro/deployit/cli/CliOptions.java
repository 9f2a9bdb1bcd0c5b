/*
 * The CLI's command line, parsed with args4j into the annotated fields. parse returns null after
 * printing usage when the line is wrong or -help is given. Otherwise the getters give the server
 * URL, login details, script file and script arguments. Every field keeps its default when its
 * option is absent.
 */
package com.torrotro.deployit.cli;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.StopOptionHandler;

/**
 * The command line of the CLI. Arguments after the options (or after "--") are handed to the
 * script as sys.argv.
 */
public class CliOptions {
    /**
     * Together with port, context and secured, this feeds getUrl.
     */
    @Option(name = "-host", usage = "Server host (default 127.0.0.1)")
    private String host = "127.0.0.1";
    @Option(name = "-port", usage = "Server port (default 4516)")
    private int port = 4516;
    @Option(name = "-context", usage = "Context the server's REST API is served under (default deployit)")
    private String context = "deployit";
    @Option(name = "-secure", usage = "Connect over HTTPS")
    private boolean secured;
    @Option(name = "-username", usage = "User to log in as")
    private String username;
    @Option(name = "-password", usage = "Password of the user")
    private String password;
    @Option(name = "-f", aliases = "-source", metaVar = "FILE", usage = "Run this script file and exit")
    private String sourceFileName;
    @Option(name = "-q", aliases = "-quiet", usage = "Print no banner and help")
    private boolean quiet;
    @Option(name = "-expose-proxies", usage = "Bind the REST proxies as 'proxies'")
    private boolean exposeProxies;
    /**
     * Only the folder is an option; getConfigurationFile always appends deployit.conf to it.
     */
    @Option(name = "-configuration", metaVar = "DIR", usage = "Folder with deployit.conf (cli.username, cli.password; default conf)")
    private File configurationDir = new File("conf");
    @Option(name = "-help", aliases = "-h", usage = "Print this help")
    private boolean help;
    /**
     * Collects plain arguments, and after -- everything left, even text that looks like an option,
     * goes here and not to the other fields.
     */
    @Argument(metaVar = "ARGS", usage = "Arguments of the script")
    @Option(name = "--", handler = StopOptionHandler.class, usage = "The rest are arguments of the script")
    private List<String> scriptArgs = new ArrayList<>();

    /** @return the options, or null when the command line is wrong or help was asked (usage is printed) */
    public static CliOptions parse(String... args) {
        // A new instance per call, so its field defaults are the starting values the parser
        // overwrites.
        CliOptions options = new CliOptions();
        CmdLineParser parser = new CmdLineParser(options);
        try {
            parser.parseArgument(args);
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            options.help = true;
        }
        if (options.help) {
            System.err.println("Usage: cli [options] [-- script arguments]");
            // Prints usage from a fresh, unparsed instance, so the usage text does not depend on
            // what was parsed.
            new CmdLineParser(new CliOptions()).printUsage(System.err);
            return null;
        }
        return options;
    }

    public String getUrl() {
        return String.format("http%s://%s:%d/%s", secured ? "s" : "", host, port, context);
    }

    public String getHost() { return host; }
    public int getPort() { return port; }
    public boolean isSecured() { return secured; }
    public boolean isExposeProxies() { return exposeProxies; }
    public boolean isQuiet() { return quiet; }
    /**
     * A null username means it was not given, so the caller can look for it in the configuration
     * file instead.
     */
    public boolean isUsernameOnCommandline() { return username != null; }
    public String getUsername() { return username; }
    public boolean isPasswordOnCommandline() { return password != null; }
    public String getPassword() { return password; }
    /**
     * With the default folder this is conf/deployit.conf, relative to the working directory.
     */
    public File getConfigurationFile() { return new File(configurationDir, "deployit.conf"); }
    public boolean interpretSourceFile() { return sourceFileName != null; }
    public String getSourceFileName() { return sourceFileName; }
    public List<String> getScriptArgs() { return scriptArgs; }
}
