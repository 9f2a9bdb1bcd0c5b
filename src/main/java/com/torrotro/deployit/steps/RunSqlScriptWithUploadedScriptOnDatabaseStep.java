package com.torrotro.deployit.steps;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.StepExecutionContextCallbackHandler;
import com.torrotro.deployit.ci.Database;
import com.torrotro.deployit.ci.artifact.SqlFolder;
import com.torrotro.deployit.ci.artifact.mapping.PlaceholderFormat;
import com.torrotro.deployit.hostsession.HostFile;

import java.io.File;
import java.util.Map;

/**
 * Runs one script of a SQL folder with the database client; the folder is uploaded (placeholders
 * filled in) once per execution and shared by the steps of its scripts.
 */
public class RunSqlScriptWithUploadedScriptOnDatabaseStep extends AbstractDatabaseStep {

	private final File script;

	public RunSqlScriptWithUploadedScriptOnDatabaseStep(Database database, SqlFolder folder, File script, Map<String, String> properties, PlaceholderFormat placeholderFormat) {
		super(folder, database, properties, placeholderFormat);
		this.script = script;
	}

	public String getDescription() {
		return "Run SQL script " + script.getName() + " of " + source + " on database " + database;
	}

	public boolean execute(StepExecutionContext ctx) {
		String runner = getSqlRunnerPath(ctx);
		HostFile uploaded = getRemoteLocation(ctx).getFile(script.getName());
		return getHostSession(ctx).execute(new StepExecutionContextCallbackHandler(ctx), runner, uploaded.getPath()) == 0;
	}
}
