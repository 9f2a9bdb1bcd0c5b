/*
 * Runs one SQL script artifact against a database. It resolves the client command, uploads the
 * script's local file to a temporary file through the database host's session, and runs the client
 * with the uploaded path. It succeeds only when the exit code is zero.
 */
package com.torrotro.deployit.steps;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.StepExecutionContextCallbackHandler;
import com.torrotro.deployit.ci.Database;
import com.torrotro.deployit.ci.artifact.SqlScript;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostSession;

import java.io.File;

/**
 * Uploads a SQL script to the database's host and runs it with the database client.
 */
public class RunSqlScriptOnDatabaseStep extends AbstractDatabaseStep {

	private final SqlScript script;

	public RunSqlScriptOnDatabaseStep(Database database, SqlScript script) {
		// The script is uploaded directly in execute, so the base class gets no folder, properties
		// or placeholder format.
		super(null, database, null, null);
		this.script = script;
	}

	public String getDescription() {
		return "Run SQL script " + script + " on database " + database;
	}

	public boolean execute(StepExecutionContext ctx) {
		String runner = getSqlRunnerPath(ctx);
		HostSession s = getHostSession(ctx);
		HostFile uploaded = s.copyToTemporaryFile(new File(script.getLocation()));
		return s.execute(new StepExecutionContextCallbackHandler(ctx), runner, uploaded.getPath()) == 0;
	}
}
