/*
 * Exposes the Deployit server to CLI scripts as the object named deployit. Most methods forward
 * their arguments to one REST proxy held in the shared Proxies, wrap the raw response in a
 * ResponseExtractor, and cast its entity to the DTO they return. importPackage skips the proxies
 * and hands the authenticated HTTP client and host to ImportHelper, while describe and print pass
 * their work to helper classes. startTaskAndWait builds on startTask and the task registry's info
 * call, and blocks until the task reaches a final state. The help annotations describe each
 * documented method and its parameters.
 */
package com.torrotro.deployit.cli.api;

import com.google.common.base.Joiner;
import com.torrotro.deployit.cli.CliObject;
import com.torrotro.deployit.cli.api.internal.DescriptorHelper;
import com.torrotro.deployit.cli.api.internal.ImportHelper;
import com.torrotro.deployit.cli.api.internal.PrintHelper;
import com.torrotro.deployit.cli.help.ClassHelp;
import com.torrotro.deployit.cli.help.MethodHelp;
import com.torrotro.deployit.cli.help.ParameterHelp;
import com.torrotro.deployit.cli.rest.ResponseExtractor;
import com.torrotro.deployit.core.api.dto.Comparison;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDtos;
import com.torrotro.deployit.core.api.dto.ImportablePackages;
import com.torrotro.deployit.core.api.dto.RepositoryObject;
import com.torrotro.deployit.core.api.dto.ServerInfo;
import com.torrotro.deployit.core.api.dto.TaskInfo;
import com.torrotro.deployit.core.api.dto.TaskInfos;

import java.util.Collection;
import java.util.List;

@CliObject(name = "deployit")
@ClassHelp(description = "The main gateway to interfacing with Deployit.")
public class DeployitClient extends DocumentedObject {

	/**
	 * Supplies the REST proxies, authentication and host for the calls below, and stays null after
	 * the no-argument constructor.
	 */
	private final Proxies proxies;

	public DeployitClient() {
		// Leaves proxies null, so methods that call a getter on proxies need the other
		// constructor; describe never touches the field.
		proxies = null;
	}

	public DeployitClient(final Proxies proxies) {
		this.proxies = proxies;
	}

	/**
	 * Import the package.
	 *
	 * @param importablePackage the name of the package on the server or the path to a local package.
	 * @return the imported package.
	 */
	@MethodHelp(
			description = "Import a package located on the server or local file system.",
			parameters = {
					@ParameterHelp(name = "importablePackage",
							description = "This is either:\n\t- The name of the importable package on the server\n\t- The absolute path to a local importable package."
					)
			}
	)
	public RepositoryObject importPackage(String importablePackage) {
		// Uses the authenticated HTTP client and host directly rather than a proxy; the argument
		// may be a server-side package name or a local path, and ImportHelper receives it
		// unchanged.
		return new ImportHelper().doImport(proxies.getAuthentication().getHttpClient(), proxies.getHost(), importablePackage);
	}

	@MethodHelp(description = "List all importable packages on the server.")
	public List<String> listImportablePackages() {
		// The entity is cast to ImportablePackages, so an entity of any other type fails here with
		// ClassCastException; only its file names are returned.
		ImportablePackages importablePackages = (ImportablePackages) new ResponseExtractor(proxies.getImportablePackage().list()).getEntity();
		return importablePackages.getFiles();
	}

	@MethodHelp(
			description = "Retrieve the task information for a (running) deployment task.",
			parameters = {
					@ParameterHelp(name = "taskId", description = "The id of the task.")
			},
			returns = "The metadata associated with the task"
	)
	public TaskInfo retrieveTaskInfo(String taskId) {
		return (TaskInfo) new ResponseExtractor(proxies.getTaskRegistry().getTaskInfo(taskId)).getEntity();
	}

	@MethodHelp(
			description = "Gracefully stop an active deployment task",
			parameters = {
					@ParameterHelp(name = "taskId", description = "The id of the task.")
			}
	)
	public void stopTask(String taskId) {
		// The extractor is built only for what its constructor does with the response; no entity
		// is read, which is why the method returns nothing.
		new ResponseExtractor(proxies.getTaskRegistry().stop(taskId));
	}

	@MethodHelp(
			description = "Start a deployment task",
			parameters = {
					@ParameterHelp(name = "taskId", description = "The id of the task.")
			}
	)
	public void startTask(String taskId) {
		new ResponseExtractor(proxies.getTaskRegistry().start(taskId));
	}

	@MethodHelp(
			description = "Start a deployment task and wait for it to finish",
			parameters = {
					@ParameterHelp(name = "taskId", description = "The id of the task.")
			}
	)
	public void startTaskAndWait(String taskId) {
		startTask(taskId);
		boolean isDone = false;
		String state = null;
		// Poll the task state once a second until it reaches a final state
		while (!isDone) {
			state = ((TaskInfo) new ResponseExtractor(proxies.getTaskRegistry().getTaskInfo(taskId)).getEntity()).getState();
			// Only DONE, ABORTED and STOPPED end the loop, and any other state, null included,
			// keeps it polling. For example, the states RUNNING, RUNNING, DONE give three info
			// calls and three one-second sleeps, because the sleep below still runs on the pass
			// that sees DONE.
			if ("DONE".equals(state) || "ABORTED".equals(state) || "STOPPED".equals(state)) {
				isDone = true;
			}
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				// Restores the thread's interrupt flag so callers can still see the interruption;
				// the loop itself does not stop because of it.
				Thread.currentThread().interrupt();
			}
		}
	}

	@MethodHelp(
			description = "Abort an active deployment task",
			parameters = {
					@ParameterHelp(name = "taskId", description = "The id of the task.")
			}
	)
	public void abortTask(String taskId) {
		new ResponseExtractor(proxies.getTaskRegistry().abort(taskId));
	}

	@MethodHelp(
			description = "Cancel a stopped deployment task",
			parameters = {
					@ParameterHelp(name = "taskId", description = "The id of the task.")
			}
	)
	public void cancelTask(String taskId) {
		new ResponseExtractor(proxies.getTaskRegistry().cancel(taskId));
	}

	@MethodHelp(
			description = "List unfinished tasks for the current user."
	)
	public List<TaskInfo> listUnfinishedTasks() {
		return ((TaskInfos) new ResponseExtractor(proxies.getTaskRegistry().getUnfinishedTasks()).getEntity()).getTasks();
	}

	@MethodHelp(
			description = "List all unfinished tasks registered in the server. Requires administrative permission."
	)
	public List<TaskInfo> listAllUnfinishedTasks() {
		return ((TaskInfos) new ResponseExtractor(proxies.getTaskRegistry().getAllUnfinishedTasks()).getEntity()).getTasks();
	}

	@MethodHelp(
			description = "(Un)skip steps of the task.\n" +
					"- If a step is in the PENDING or FAILED state, it will be SKIPPED.\n" +
					"- If a step is in the SKIPPED state it will be PENDING. ",
			parameters = {
					@ParameterHelp(name = "taskId", description = "The id of the task"),
					@ParameterHelp(name = "stepIds", description = "The ids of the steps to skip or unskip")
			}
	)
	public void skipSteps(String taskId, Integer[] stepIds) {
		// Joins the ids with commas, so {3, 5, 8} becomes "3,5,8". Guava's Joiner throws
		// NullPointerException if any element is null.
		String stepIdList = Joiner.on(",").join(stepIds);
		new ResponseExtractor(proxies.getTaskRegistry().toggleSkipSteps(taskId, stepIdList));
	}

	@MethodHelp(
			description = "Assign a pending task to another principal",
			parameters = {
					@ParameterHelp(name = "taskId", description = "The id of the task."),
					@ParameterHelp(name = "owner", description = "The new task owner.")
			}
	)
	public void assignTask(String taskId, String owner) {
		new ResponseExtractor(proxies.getTaskRegistry().assignTask(taskId, owner));
	}

	@MethodHelp(
			description = "Discover middleware associated with the specified discoverable configuration item. " +
					"Refer to plugin configuration item documentation to see which fields are required for discover.",
			parameters = {
					@ParameterHelp(name = "ci", description = "The configuration item with all required discovery fields filled in")
			},
			returns = "RepositoryObjects containing all discovered middleware associated with the specified discoverable ci"
	)
	public ConfigurationItemDtos discover(ConfigurationItemDto ci) {

		// Sends the whole DTO, unlike executeControlTask, which sends only the id; the response
		// entity is cast to ConfigurationItemDtos.
		return (ConfigurationItemDtos) new ResponseExtractor(proxies.getDiscovery().discover(ci)).getEntity();
	}

	@MethodHelp(
			description = "Execute the control task on the provided configuration item. " +
					"If the control tasks executes successfully, no output is shown. " +
					"In the case of an error, log output is shown.",
			parameters = {
					@ParameterHelp(name = "taskName", description = "The control task name eg. \"start\""),
					@ParameterHelp(name = "ci", description = "The configuration item to execute the control task on")
			}
	)
	public void executeControlTask(String taskName, ConfigurationItemDto ci) {
		// Only the CI's id reaches the server, so other fields set on ci locally are not sent; a
		// null ci throws NullPointerException here.
		new ResponseExtractor(proxies.getControlTask().execute(taskName, ci.getId()));
	}

	@MethodHelp(
			description = "Describe the CI class, with all the values it takes.",
			parameters = {
					@ParameterHelp(name = "shortName", description = "The (Short) name of the CI eg. \"Host\", \"WasDataSource\", etc")
			}
	)
	public void describe(String shortName) {
		// A static helper call that does not use proxies, so it also works on an instance built
		// without them.
		DescriptorHelper.describe(shortName);
	}

	@MethodHelp(
			description = "Print a tree-view of a CI",
			parameters = {
					@ParameterHelp(name = "ci", description = "The CI to print")
			}
	)
	public void print(RepositoryObject ci) {
		// Delegates to the shared PrintHelper instance and passes proxies along with the CI.
		PrintHelper.getInstance().printCi(ci, proxies);
	}

	public void print(Collection<RepositoryObject> cis) {
		// Collection form of print, which goes through printCis on the same shared helper.
		PrintHelper.getInstance().printCis(cis, proxies);
	}


	public Comparison compare(String id, List<String> ids) {
		// Sends one reference id and the list of ids to compare it with; the entity is cast to
		// Comparison.
		return (Comparison) new ResponseExtractor(proxies.getQuery().compare(id, ids)).getEntity();
	}

	@MethodHelp(
			description = "Retrieve Deployit server information"
	)
	public ServerInfo info() {
		return (ServerInfo) new ResponseExtractor(proxies.getServer().getInfo()).getEntity();
	}

	@MethodHelp(
			description = "Run the Deployit server garbage collector"
	)
	public void runGarbageCollector() {
		new ResponseExtractor(proxies.getServer().gc());
	}

	@MethodHelp(
			description = "Shutdown the Deployit server"
	)
	public void shutdown() {
		new ResponseExtractor(proxies.getServer().shutdown());
	}
}
