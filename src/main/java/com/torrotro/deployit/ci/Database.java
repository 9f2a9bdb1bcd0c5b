/*
 * A database configuration item hosted on a Host, holding login credentials and a client command
 * template. The raw command is stored with its ${username} and ${password} placeholders.
 * getCommand builds a fresh credential map and resolves the template on every call, so a later
 * setPassword is reflected in the next result.
 */
package com.torrotro.deployit.ci;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ConfigurationItemRoot;
import com.torrotro.deployit.util.TemplateResolver;

import java.util.HashMap;
import java.util.Map;

@ConfigurationItem(category = "middleware", root = ConfigurationItemRoot.INFRASTRUCTURE, description = "A database, reached through its client on a host. SQL scripts are run by the client command, which gets the script's path as its first argument.")
public class Database extends BaseConfigurationItem implements Hosted {

	@ConfigurationItemProperty(required = true, description = "The host the database client runs on")
	private Host host;

	@ConfigurationItemProperty(description = "User to log in with")
	private String username;

	@ConfigurationItemProperty(password = true, description = "Password to log in with")
	private String password;

	@ConfigurationItemProperty(required = true, description = "Client command line running the script given as its first argument; ${username} and ${password} are filled in")
	private String command;

	public Host getHost() {
		return host;
	}

	public void setHost(Host host) {
		this.host = host;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** The client command line with the user and password filled in. */
	public String getCommand() {
		// The keys must match the placeholder names in the command text, written without the ${ }
		// around them.
		Map<String, String> credentials = new HashMap<String, String>();
		credentials.put("username", username);
		credentials.put("password", password);
		// Only the returned string is resolved; the command field keeps its placeholders, so
		// resolving again with other credentials stays possible.
		return new TemplateResolver(credentials).resolveLenient(command);
	}
}
