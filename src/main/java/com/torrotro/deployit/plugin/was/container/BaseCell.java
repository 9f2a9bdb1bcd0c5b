/*
 * Models a WebSphere cell as a container whose configured properties drive everything else: paths
 * to the config directory, the plugin file and the bin scripts are built from wasHome plus the
 * host OS's file separator and script extension. getScriptCommandLine turns the admin settings
 * into a wsadmin invocation in a fixed argument order. The cell acts as its own cell and its own
 * Python managing container. inspect queues inspection steps in order: installation check, version
 * lookup, topology discovery, then discovery of the deployed types named in deployedsToDiscover
 * through DelegatedInspectionHelper. Two public flags can trim that sequence.
 */
package com.torrotro.deployit.plugin.was.container;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.inspection.Inspect;
import com.torrotro.deployit.plugin.api.inspection.InspectionContext;
import com.torrotro.deployit.plugin.api.inspection.InspectionProperty;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.plugin.python.ControlTaskDelegate;
import com.torrotro.deployit.plugin.python.PythonManagingContainer;
import com.torrotro.deployit.plugin.was.step.CheckWasInstallationStep;
import com.torrotro.deployit.plugin.was.step.DiscoveryWasTopologyStep;
import com.torrotro.deployit.plugin.was.step.GetWasVersionStep;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.OverthereFile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Left abstract; concrete cells such as DeploymentManager supply the cell name and the containment
 * and WAS type members not implemented here.
 */
@Metadata(description = "Base class for a Webshpere Cell", inspectable = true)
public abstract class BaseCell extends BaseContainer implements Cell {
    /**
     * getHost and getCellHost both return this host, and its OS supplies the separator and script
     * extension used in every derived path.
     */
    @Property(required = true, asContainment = true, description = "Host on which the WAS server runs")
    @InspectionProperty(required = true)
    private Host host;

    /**
     * Root of getConfigDirPath and of every bin command path built by getCommandPath.
     */
    @Property(required = true, label = "WebSphere Installation Path", description = "Path to the WebSphere profile or deployment manager profile, where bin/wsadmin can be found. For example, /opt/ws/6.1/appserver/profiles/AppSrv01", size = Property.Size.MEDIUM)
    @InspectionProperty(required = true)
    private String wasHome;

    /**
     * Used as given only when it has a non-blank value; otherwise getWsadminPath builds
     * wasHome/bin/wsadmin plus the OS script extension.
     */
    @Property(required = false, label = "WebSphere Admin Path", description = "Path to the WebSphere admin path. For example /opt/ws/6.1/appserver/profiles/AppSrv01/bin/wsadmin, default is {{wasHome}}/bin/wsadmin", size = Property.Size.MEDIUM)
    @InspectionProperty(required = false)
    private String wsAdminPath;

    /**
     * Split on runs of whitespace and appended after the -f script argument, so each
     * whitespace-separated word becomes its own argument.
     */
    @Property(required = false, label = "WebSphere Admin Script Arguments", description = "Additional arguments to pass to the WebSphere admin script. For example, -javaoption -Xms256m -Xmx512m", size = Property.Size.MEDIUM)
    @InspectionProperty(required = false)
    private String wsAdminArgs;

    /**
     * A value of 0 leaves -port out of the command line entirely; any other value is passed as its
     * decimal text.
     */
    @Property(required = true, label = "Administrative port", description = "TCP port which is used to login to the WebSphere Administration, defaults to 8880 for SA, 8879 for ND. Value of '0' has special meaning: it'used to suppress passing '-port' argument to wsadmin.")
    @InspectionProperty(required = false)
    private int port;

    /**
     * When true, credentials are kept off the command line and are offered instead as prompt
     * answers by getInteractivePromptResponses.
     */
    @Property(required = false, label = "Interactive Authentication", description = "Set to true to enable interactive username/password prompt handling.", defaultValue = "false")
    @InspectionProperty(required = false)
    private boolean interactiveMethod;

    @Property(required = false, label = "Administrative username", description = "Username which is used to login to the WebSphere Administration.")
    @InspectionProperty(required = false)
    private String username;

    /**
     * Sent only when non-empty; unlike the username it is not trimmed before the check, so a
     * password made of spaces is still passed.
     */
    @Property(required = false, password = true, label = "Administrative password", description = "Password which is used to login to the WebSphere Administration.")
    @InspectionProperty(required = false)
    private String password;

    @Property(required = true, label = "WAS version", description = "Version of WebSphere Application Server.")
    private WasVersion version;

    @Property(required = false, label = "Use Jython 2.1")
    @InspectionProperty(required = false)
    private boolean useJython21;

    @Property(required = false, label = "Run with daemon", description = "Set to true to execute commands with the Python daemon", defaultValue = "true", hidden = true)
    private boolean runWithDaemon;

    @Property(required = false, hidden = true, defaultValue = "was/container/discover-inspect-topology-lib.py, was/container/container-lib.py", description = "List of scripts to appended to runtime script")
    private List<String> libraryScripts = Lists.newArrayList();

    @Property(hidden = true, defaultValue = "was/container/discover-inspect-topology.py", description = "Inspect script for Cell")
    private String inspectScript;

    /**
     * Each entry is a type name turned into a Type in inspect; the order of the resulting steps
     * comes from each type's discover order, not from this set.
     */
    @Property(hidden = true, defaultValue = "was.VirtualHost,was.SharedLibrary")
    private Set<String> deployedsToDiscover = Sets.newHashSet();

    /**
     * Passed as -host only when it is non-blank; otherwise no host argument is given.
     */
    @Property(required = false, label = "Hostname", description = "Hostname to which wsadmin should attempt to connect.")
    @InspectionProperty(required = false)
    private String hostname;

    @Property(required = false, label = "versionInfoNameField", defaultValue = "Name", hidden = true, description = "Translated text of \"Name\" used to resolve version of WebSphere Application Server running in a non-English language.")
    @InspectionProperty(required = false)
    private String versionInfoNameField;

    @Property(required = false, hidden = true, defaultValue = "config", description = "Config directory name of WebSphere Application Server.")
    @InspectionProperty(required = false)
    private String configDirName;

    /**
     * Forwarded unchanged, together with stringEncoding, to every discovery script as a Python
     * variable.
     */
    @Property(required = false, defaultValue = "false", description = "Appends the type to the end of the CI's name. Used when multiple items have the same name configured in WebSphere")
    @InspectionProperty(required = false)
    private boolean appendTypeToName;

    @Property(required = false, defaultValue = "utf-8", description = "Encoding of the StringNamespaceBinding value")
    @InspectionProperty(required = false)
    private String stringEncoding;

    private static final String PLUGIN_FILENAME = "plugin-cfg.xml";

    @Override
public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
public String getWasHome() {
        return wasHome;
    }

    public void setWasHome(String wasHome) {
        this.wasHome = wasHome;
    }

    @Override
public WasVersion getVersion() {
        return version;
    }

    @Override
public void setVersion(WasVersion version) {
        this.version = version;
    }

    /**
     * Returns itself, so callers that ask a container for its cell get this object.
     */
    @Override
public Cell getCell() {
        return this;
    }

    @Override
public Host getCellHost() {
        return host;
    }

    @Override
public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getConfigDirName() {
        return configDirName;
    }

    public void setConfigDirName(String configDirName) {
        this.configDirName = configDirName;
    }

    /**
     * Example: wasHome /opt/ws/AppSrv01, separator "/" and configDirName "config" give
     * /opt/ws/AppSrv01/config.
     */
    @Override
public String getConfigDirPath() {
        String fileSep = getCellHost().getOs().getFileSeparator();
        return getWasHome() + fileSep + getConfigDirName();
    }

    /**
     * Builds on getConfigDirPath; the same example gives
     * /opt/ws/AppSrv01/config/cells/plugin-cfg.xml.
     */
    @Override
public String getPluginFilePath() {
        String fileSep = getCellHost().getOs().getFileSeparator();
        return getConfigDirPath() + fileSep + "cells" + fileSep + PLUGIN_FILENAME;
    }

    /**
     * A null value or one that is only spaces counts as unset and falls back to the path derived
     * from wasHome.
     */
    @Override
public String getWsadminPath() {
        if (wsAdminPath != null && !wsAdminPath.trim().isEmpty()) {
            return wsAdminPath;
        } else {
            return getCommandPath("wsadmin");
        }
    }

    public String getWsAdminArgs() {
        return wsAdminArgs;
    }

    public void setWsadminPath(String wsAdminPath) {
        this.wsAdminPath = wsAdminPath;
    }

    public void setWsadminArgs(String wsAdminArgs) {
        this.wsAdminArgs = wsAdminArgs;
    }

    @Override
    public String getVersionInfoPath() {
        return getCommandPath("versionInfo");
    }

    @Override
    public String getStartServerPath() {
        return getCommandPath("startServer");
    }

    @Override
    public String getStopServerPath() {
        return getCommandPath("stopServer");
    }

    @Override
    public String getServerStatusPath() {
        return  getCommandPath("serverStatus");
    }

    /**
     * Shared by all script-path getters. Example: wasHome /opt/was, separator "/", script
     * extension ".sh" and command "wsadmin" give /opt/was/bin/wsadmin.sh.
     */
    private String getCommandPath(String command) {
        String fileSep = getCellHost().getOs().getFileSeparator();
        String scriptExt = getCellHost().getOs().getScriptExtension();
        return getWasHome() + fileSep + "bin" + fileSep + command + scriptExt;
    }

    public boolean useJython21() {
        return useJython21;
    }

    public void setUseJython21(boolean useJython21) {
        this.useJython21 = useJython21;
    }

    public boolean runWithDaemon() {
        return runWithDaemon;
    }

    public void setRunWithDaemon(boolean runWithDaemon) {
        this.runWithDaemon = runWithDaemon;
    }

    public boolean isInteractiveMethod() {
        return interactiveMethod;
    }

    public void setInteractiveMethod(boolean interactiveMethod) {
        this.interactiveMethod = interactiveMethod;
    }

    public List<String> getLibraryScripts() {
        return libraryScripts;
    }

    /**
     * The cell runs its own Python scripts; DelegatedInspectionHelper passes this result to each
     * PythonInspectionStep it creates.
     */
    @Override
public PythonManagingContainer getManagingContainer() {
        return this;
    }

    /**
     * Returns null unless interactive mode is on and the username is non-blank. The map always
     * holds the username under "Username:" and holds the password under "Password:" only when the
     * password is non-empty.
     */
    public Map<String, String> getInteractivePromptResponses() {
        if (isInteractiveMethod() && getUsername() != null && ! getUsername().trim().isEmpty()) {
            Map<String, String> responses = new HashMap<String, String>();
            responses.put("Username:", getUsername());
            if (getPassword() != null && ! getPassword().isEmpty()) {
                responses.put("Password:", getPassword());
            }
            return responses;
        }
        return null;
    }

    /**
     * Argument order is fixed: wsadmin path, credentials, port, host, language, Jython flag,
     * script file, extra arguments. Example: user admin, password pw, port 8879, no hostname,
     * Jython 2.1 off and extra args "-javaoption -Xmx512m" give: wsadmin -user admin -password pw
     * -port 8879 -lang jython -f <script> -javaoption -Xmx512m.
     */
    public CmdLine getScriptCommandLine(OverthereFile pyFile) {
        CmdLine commandLine = new CmdLine();

        commandLine.addArgument(getWsadminPath());

        // Credentials go on the command line only in non-interactive mode; in interactive mode
        // getInteractivePromptResponses supplies them instead.
        if( !isInteractiveMethod() && getUsername() != null && ! getUsername().trim().isEmpty()) {
            commandLine.addArgument("-user");
            commandLine.addArgument(getUsername());

            // only when username is specified and password is not set, omit the password.

            if (getPassword() != null && ! getPassword().isEmpty()) {
                commandLine.addArgument("-password");
                commandLine.addPassword(getPassword());
            }
        }

        // port equals to 0 -> set no port.
        if (getPort() != 0) {
            commandLine.addArgument("-port");
            commandLine.addArgument(Integer.toString(getPort()));
        }

        if( getHostname() != null && !getHostname().trim().isEmpty()) {
            commandLine.addArgument("-host");
            commandLine.addArgument(getHostname());
        }
        commandLine.addArgument("-lang");
        commandLine.addArgument("jython");

        // Adds the pair "-useJython21 true" only when the flag is set; nothing is passed when it
        // is false.
        if(useJython21()) {
            commandLine.addArgument("-useJython21");
            commandLine.addArgument("true");
        }

        commandLine.addArgument("-f");
        commandLine.addArgument(pyFile.getPath());

        // Leading and trailing spaces are trimmed first, so the split yields no empty tokens; for
        // example " -a  b " becomes "-a" and "b".
        if (getWsAdminArgs() != null && ! getWsAdminArgs().trim().isEmpty()) {
            String wsAdminArgs = getWsAdminArgs();
            String wsAdminArgsList[] = wsAdminArgs.trim().split("\\s+");
            for (String arg: wsAdminArgsList) {
                commandLine.addArgument(arg);
            }

        }

        return commandLine;
    }

    public Set<String> getDeployedsToDiscover() {
        return deployedsToDiscover;
    }

    public void setDeployedsToDiscover(Set<String> deployedsToDiscover) {
        this.deployedsToDiscover = deployedsToDiscover;
    }

    /**
     * A fixed relative path; it does not depend on wasHome or on the host.
     */
    public String getRuntimePath() {
        return "was/runtime";
    }

    public String getInspectScript() {
        return inspectScript;
    }

/**
 * Hands the named control task and its arguments to ControlTaskDelegate, passing this cell in both
 * object positions, and returns the steps it produces.
 */
public List<Step> controlTaskDispatch(String name, Map<String, String> args) {
        return ControlTaskDelegate.dispatch(name, args, this, this);
    }

    // When set, inspection skips CheckWasInstallationStep and GetWasVersionStep
    public boolean skipTopologyDiscovery;

    // When set, inspection performs only the DiscoveryWasTopologyStep
   public boolean performOnlyTopologyDiscovery;
   /**
    * Step order matters: installation check and version lookup come before topology discovery.
    * skipTopologyDiscovery removes the first two and is also handed to the topology step.
    * performOnlyTopologyDiscovery drops deployed discovery. With both flags set, only the topology
    * step is added.
    */
   @Inspect
    public void inspect(InspectionContext ctx) {
        if (!skipTopologyDiscovery) {
            ctx.addStep(new CheckWasInstallationStep(this));
            ctx.addStep(new GetWasVersionStep(this));
        }
        ctx.addStep(new DiscoveryWasTopologyStep(this, skipTopologyDiscovery));

        if (!performOnlyTopologyDiscovery) {            
                    // discover deployeds
                    Iterable<Type> typesToDiscovery = Iterables.transform(deployedsToDiscover, new Function<String, Type>() {
                        @Override
                        public Type apply(String input) {
                            return Type.valueOf(input);
                        }
                    });

            // Discovery is limited to the listed types; the overload that takes no type list would
            // instead consider every PythonManagedDeployed subtype.
            DelegatedInspectionHelper.discoverDeployeds(this, ctx, Lists.newArrayList(typesToDiscovery), appendTypeToName, stringEncoding);
        }

    }

    public boolean appendTypeToName() {
        return appendTypeToName;
    }

    public void setAppendTypeToName(boolean appendTypeToName) {
        this.appendTypeToName = appendTypeToName;
    }

    public String getStringEncoding() {
        return stringEncoding;
    }

    public void setStringEncoding(String stringEncoding) {
        this.stringEncoding = stringEncoding;
    }
}
