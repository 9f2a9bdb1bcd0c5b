package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.HostSession;

import java.util.Collection;
import java.util.Map;

/**
 * Cell-level scope. It exposes the settings used to reach wsadmin on the cell host and queries
 * that return configuration objects as string maps.
 */
public interface WasCell extends WasScope {

    String getCellName();

    void setCellName(String cellName);

    WasVersion getVersion();

    void setVersion(WasVersion wasVersion);

    String getWasHome();

    void setWasHome(String wasHome);

    int getPort();

    void setPort(int port);

    Host getCellHost();

    String getUsername();

    String getPassword();

    String getConfigDirPath();

    String getPluginFilePath();

    String getVersionInfoPath();

    String getWsadminPath();

    String getStartServerPath();

    String getStopServerPath();

    String getServerStatusPath();

    /**
     * Returns a session on the cell host. Callers that open one should close it when done.
     */
    HostSession connectToAdminHost();

    /**
     * Executes the given scriptPath with the given args.  Before executing the scriptPath, the function sets up the wsadmin variable
     * sys.argv based on the args.  The script can access the value of the first argument as follows:
     * 
     * import sys
     * value = sys.argv[0]
     * 
     * @param ctx          The context used for logging the output of wsadmin
     * @param hostSession  The hostSession in which to execute the wsadmin command
     * @param scriptPath   The path on the cell host of the script to be executed by wsadmin
     * @param args         The arguments that get set to sys.argv which are accessible from the Jython wsadmin script.
     * @return int		   The exit code of wsadmin.  0 on success, anything else indicates some sort of failure.
     */
    int executeWsadminJythonScript(StepExecutionContext ctx, HostSession hostSession, String scriptPath, String... args);

    /**
     * The map holds the attributes of the object at the containment path. In
     * WasCellConfigurationExecutor the result is null when the query script exits non-zero.
     */
    Map<String, String> getObjectInfo(StepExecutionContext ctx, String objectContainmentPath);

    Map<String, String> getObjectInfoWithSubLevelByName(StepExecutionContext ctx, String objectContainmentPath, String subLevelName);

    Map<String, String> getObjectInfoWithSubLevelByType(final StepExecutionContext ctx, final String objectContainmentPath, final String subLevelType);

    Map<String, String> getObjectInfoWithSubLevelByTypeAndName(StepExecutionContext ctx, String objectContainmentPath, String subLevelType, String subLevelName);

    /**
     * Returns only the names of the sub-level objects of the given type, not their attributes.
     */
    Collection<String> getObjectInfoWithSubLevelByTypeNamesOnly(StepExecutionContext ctx, String objectContainmentPath, String subLevelType);

    /**
     * Queries the cell itself, so no containment path is needed.
     */
    Map<String, String> getCellPropertiesInfo(StepExecutionContext ctx);

    Map<String, String> getObjectInfoById(StepExecutionContext ctx, String objectId);

}
