/*
 * Gives CLI scripts a "repository" object for working with configuration items and related server
 * resources. CRUD, move, copy, rename and search calls go to the repository proxy held by
 * ProxiesInstance, and searches turn the returned ids into plain strings. Create and update
 * results pass through validation checks that report errors but never reject the item. Archived
 * tasks are read through the task block registry or streamed to local files via ExportHelp.
 * CI-tree import/export tasks and Deployfile application are sent as HTTP POSTs through a
 * RequestExecutor built on the same communicator.
 */
package com.torrotro.deployit.cli.api;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.deployit.booter.remote.DeployitCommunicator;
import com.torrotro.deployit.cli.CliObject;
import com.torrotro.deployit.cli.help.ClassHelp;
import com.torrotro.deployit.cli.help.DateHelp;
import com.torrotro.deployit.cli.help.ExportHelp;
import com.torrotro.deployit.cli.help.MethodHelp;
import com.torrotro.deployit.cli.help.ParameterHelp;
import com.torrotro.deployit.cli.rest.RequestExecutor;
import com.torrotro.deployit.cli.util.FileUtils;
import com.torrotro.deployit.cli.util.RegexMatcher;
import com.torrotro.deployit.core.api.dto.Revision;
import com.torrotro.deployit.engine.api.dto.ArtifactAndData;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CliObject(name = "repository")
@ClassHelp(description = "Gateway to doing CRUD operations on all types of CIs")
public class RepositoryClient extends DocumentedObject {
	/**
	 * Converts a ConfigurationItemId to its id string. Search methods pass it to Lists.transform,
	 * which returns a lazy view, so they wrap the result in Lists.newArrayList to get an
	 * independent, fully converted list.
	 */
	public static final Function<ConfigurationItemId, String> ciIdToString = new  Function<ConfigurationItemId, String>() {
        @Override
        public String apply(ConfigurationItemId input) {
            return input.getId();
        }
    };
	
	/**
	 * Supplies every remote proxy (repository, task registry, export, history, Deployfile). It is
	 * set only by the ProxiesInstance constructor.
	 */
	private ProxiesInstance proxies;
    /**
     * Supplies server configuration: the base URL, the extension API URL and the context path used
     * to build raw HTTP requests.
     */
    private DeployitCommunicator communicator;
    /**
     * Sends the hand-built POSTs for CI import/export and Deployfile apply, using the same
     * communicator as the proxies.
     */
    private RequestExecutor requestExecutor;

	/**
	 * Leaves proxies, communicator and requestExecutor null. Every operation below dereferences
	 * them, so only the other constructor produces a usable instance.
	 */
	public RepositoryClient() {
		super();
	}

	public RepositoryClient(ProxiesInstance proxies) {
		this.proxies = proxies;
		this.communicator = proxies.getCommunicator();
        // Takes the communicator from the proxies again, so the executor and the communicator
        // field share one connection configuration.
        this.requestExecutor = new RequestExecutor(proxies.getCommunicator());
	}

    @MethodHelp(
        description = "Create a new CI in the repository",
        parameters = {
            @ParameterHelp(name="ci", description="The CI (ConfigurationItem) that should be created in the repository")
        }
    )
    public ConfigurationItem create(ConfigurationItem object) {
        // The id is the key for the remote create, so a missing id fails here with
        // IllegalArgumentException before any network call.
        Preconditions.checkArgument(object.getId() != null, "The repository object should have a set id.");
        // The server's returned CI is kept, not the argument. Validation results attached by the
        // server can only be seen on that returned object.
        ConfigurationItem created =  this.proxies.getRepository().create(object.getId(), object);
        return checkForValidations(created);
    }

    @MethodHelp(
        description = "Create a new artifact CI in the repository",
        parameters = {
            @ParameterHelp(name="artifact", description="The Artifact that should be created in the repository")
        }
    )
    public ConfigurationItem create(ArtifactAndData artifact) {
        // The id comes from the wrapped artifact, while the whole ArtifactAndData is sent so its
        // data goes along with the item.
        Preconditions.checkArgument(artifact.getArtifact().getId() != null, "The artifact should have a set id.");
        ConfigurationItem configurationItem = this.proxies.getRepository().create(artifact.getArtifact().getId(), artifact);
        return checkForValidations(configurationItem);
    }

    @MethodHelp(
        description = "Create all new CIs in the repository, commonly used after a discovery",
        parameters = {
            @ParameterHelp(name="cis", description="The CIs (ConfigurationItems) that should be created in the repository")
        }
    )
    public List<ConfigurationItem> create(List<ConfigurationItem> cis) {
        // The batch form has no id precondition; each returned item is still checked for
        // validation errors.
        List<ConfigurationItem> response = this.proxies.getRepository().create(cis);
        return checkAllForValidations(response);
    }

    /**
     * Logs validation errors for each ValidatedConfigurationItem in the list, unlike
     * checkForValidations, which also prints to stdout. Other item types are skipped, an empty
     * list passes through, and the same list is returned unchanged.
     */
    private static List<ConfigurationItem> checkAllForValidations(List<ConfigurationItem> cis) {
        for(ConfigurationItem ci : cis){
            if(ci instanceof ValidatedConfigurationItem) {
                ValidatedConfigurationItem vci = (ValidatedConfigurationItem) ci;
                if(!vci.getValidations().isEmpty())
                    logger.error("Configuration item contained validation errors: {}", vci.getValidations());
            }
        }
        return cis;
    }

    @MethodHelp(
        description = "Read a CI form the repository",
        parameters = {
            @ParameterHelp(name="id", description="The id of the CI to read")
        }
    )
    public ConfigurationItem read(String id) {
        return this.proxies.getRepository().read(id);
    }

    @MethodHelp(
        description = "Update an existing CI in the repository",
        parameters = {
            @ParameterHelp(name="ci", description="The updated CI (ConfigurationItem) that should be stored in the repository")
        }
    )
    public ConfigurationItem update(ConfigurationItem object) {
        // Same precondition as create; the update result is checked, so server-side validation
        // errors are logged and printed.
        Preconditions.checkArgument(object.getId() != null, "The repository object should have a set id.");
		return checkForValidations(this.proxies.getRepository().update(object.getId(), object));
    }

    @MethodHelp(
        description = "Update an existing artifact in the repository",
        parameters = {
            @ParameterHelp(name="artifact", description="The updated artifact CI that should be stored in the repository")
        }
    )
    public ConfigurationItem update(ArtifactAndData artifact) {
        // Reads the id from the wrapped artifact, as the artifact create does.
        Preconditions.checkArgument(artifact.getArtifact().getId() != null, "The repository object should have a set id.");
        return checkForValidations(this.proxies.getRepository().update(artifact.getArtifact().getId(), artifact));
    }


    @MethodHelp(
        description = "Creates or updates all CIs in the repository, commonly used after a discovery",
        parameters = {
            @ParameterHelp(name="cis", description="The CIs (ConfigurationItems) that should be created or updated in the repository")
        }
    )
    public List<ConfigurationItem> update(List<ConfigurationItem> cis) {
        // Items are created or updated as one batch call, and the returned list is checked item by
        // item.
        List<ConfigurationItem> response = this.proxies.getRepository().update(cis);
        return checkAllForValidations(response);
    }


    @MethodHelp(
        description = "Move a CI from one location to another",
        parameters = {
            @ParameterHelp(name="ci", description="The CI that is to be moved"),
            @ParameterHelp(name="newId", description="The new id of the CI")
        },
        returns = "The CI with the new id"
    )
    public ConfigurationItem move(ConfigurationItem ci, String newId) {
        // Delegates using only the CI's current id; other changes made on the passed object are
        // not sent.
        return move(ci.getId(), newId);
    }

    @MethodHelp(
        description = "Move a CI from one location to another",
        parameters = {
            @ParameterHelp(name="id", description="The id of the CI that is to be moved"),
            @ParameterHelp(name="newId", description="The new id of the CI")
        },
        returns = "The CI with the new id"
    )
    public ConfigurationItem move(String id, String newId) {
        return this.proxies.getRepository().move(id, newId);
    }

    @MethodHelp(
            description = "Copy a configuration item in the repository. The item as well as all its children are copied to the new location. The parent " +
                    "reflected in the new location, must be of the same type as that of the parent of the item being copied.",
            parameters = {
                    @ParameterHelp(name = "id", description = "The id of the CI that is to be copied"),
                    @ParameterHelp(name = "newId", description = "The new id of the CI")
            },
            returns = "The CI with the new id"
    )
    public ConfigurationItem copy(String id, String newId) {
        return this.proxies.getRepository().copy(id, newId);
    }

    @MethodHelp(
        description = "Rename a CI",
        parameters = {
            @ParameterHelp(name="ci", description="The CI to rename"),
            @ParameterHelp(name="newName", description="The new name (last part of the id)")
        },
        returns = "The CI with the updated name"
    )
    public ConfigurationItem rename(ConfigurationItem ci, String newName) {
        // Delegates by id, so only the id of the passed CI matters.
        return rename(ci.getId(), newName);
    }

    @MethodHelp(
        description = "Rename a CI",
        parameters = {
            @ParameterHelp(name="id", description="The id of the CI to rename"),
            @ParameterHelp(name="newName", description="The new name (last part of the id)")
        },
        returns = "The CI with the updated name"
    )
    public ConfigurationItem rename(String id, String newName) {
        return this.proxies.getRepository().rename(id, newName);
    }

    @MethodHelp(
        description = "Delete a CI with a specific id from the repository",
        parameters = {
            @ParameterHelp(name="id", description="The id of the CI")
        }
    )
    public void delete(String id) {
        this.proxies.getRepository().delete(id);
    }

    @MethodHelp(
            description = "Delete a CIs with a specific list of ids from the repository",
            parameters = {
                    @ParameterHelp(name = "ids", description = "The list of ids of the CI")
            }
    )
    public void deleteList(List<String> ids) {
        this.proxies.getRepository().deleteList(ids);
    }

    @MethodHelp(
        description = "Search for CIs of a specific type in the repository",
        parameters = {
            @ParameterHelp(name = "ciType", description = "")
        },
        returns = "The ids of the configuration items that fit the query."
    )
    public List<String> search(String ciType) {
        // A null ciType leaves t null, so the query runs with no type filter.
        Type t = null;
        if (ciType != null) {
            // An unknown type is reported on stderr and null is returned instead of an empty list,
            // so callers must handle null.
            if (!DescriptorRegistry.exists(ObjectFactory.toType(ciType))) {
                System.err.println("Configuration item type [" + ciType + "] not known.");
                return null;
            }
            t = ObjectFactory.toType(ciType);
        }

        // The type is the only filter set here. The parent, name and date arguments are passed as
        // null.
        List<ConfigurationItemId> ids = this.proxies.getRepository().query(t, null, null, null, null, null, 0L, -1L);
		return Lists.newArrayList(Lists.transform(ids, ciIdToString));
    }

    @MethodHelp(
        description = "Search for CIs of a specific type in the repository which are located under the specified parent node.",
        parameters = {
            @ParameterHelp(name = "ciType", description = "The type of configuration item to look for (eg. udm.DeployedApplication)"),
            @ParameterHelp(name = "parent", description = "The id of the parent node to search under (eg. Environments/env1)" )
        },
        returns = "The ids of the configuration items that fit the query."
    )
    public List<String> search(String ciType, String parent) {
        // The type is checked only when it is non-null; parent is passed to the query without any
        // check.
        if (ciType != null) {
            if (!DescriptorRegistry.exists(ObjectFactory.toType(ciType))) {
                System.err.println("Configuration item type [" + ciType + "] not known.");
                return null;
            }
        }

        // Unlike the one-argument search, toType is applied to ciType directly, including when it
        // is null.
        List<ConfigurationItemId> ids = this.proxies.getRepository().query(ObjectFactory.toType(ciType), parent, null, null, null, null, 0L, -1L);
		return Lists.newArrayList(Lists.transform(ids, ciIdToString));
    }

    

    @MethodHelp(description = "Search for CIs with a (partial) name in the repository.", parameters = {
            @ParameterHelp(name = "name", description = "The name of the configuration item to search for. Can contain '%' as wildcard")
    }, returns = "The ids of the configuration items that match the name.")
    public List<String> searchByName(String name) {
        // A null name is reported on stderr and null is returned, without querying.
        if (name == null) {
            System.err.println("No name specified to search for.");
            return null;
        }

        // The name is passed unchanged, so a '%' in it reaches the server as the wildcard.
        List<ConfigurationItemId> ids = this.proxies.getRepository().query(null, null, null, name, null, null, 0L, -1L);
		return Lists.newArrayList(Lists.transform(ids, ciIdToString));
    }

    @MethodHelp(
        description = "Search for CIs of a specific type in the repository were created before the given date.",
        parameters = {
            @ParameterHelp(name="ciType", description="The type of configuration item to look for (eg. udm.DeployedApplication)"),
            @ParameterHelp(name="before", description="a java.util.Calendar which specifies a moment in time before which the CI has to be created")
        },
        returns = "The ids of the configuration items that fit the query."
    )
    public List<String> search(String ciType, Calendar c) {
        // This overload has no type-existence check. The Calendar is converted to a Joda DateTime
        // and passed as the creation-time bound.
        List<ConfigurationItemId> ids = this.proxies.getRepository().query(ObjectFactory.toType(ciType), null, null, null, new DateTime(c), null, 0L, -1L);
		return Lists.newArrayList(Lists.transform(ids, ciIdToString));
    }

    @MethodHelp(
        description = "Read multiple objects from the repostory in one go.",
        parameters = {
            @ParameterHelp(name = "ids", description = "The ids of the objects to read")
        }
    )
    public List<ConfigurationItem> read(List<String> ids) {
        return proxies.getRepository().read(ids);
    }

    @MethodHelp(
		description = "Get all task information, including steps and blocks, from the repository's archive. At most 1000 results (unless a different limit was configured)",
		returns = "A list of all archived tasks."
	)
	public List<TaskWithBlock> getArchivedTaskList(){
		// No date bounds and Paging.ALL. The stream is collected and returned through a raw List
		// cast.
		return (List) proxies.getTaskBlockRegistry().export(null, null, Paging.ALL).collect(Collectors.toList());
	}

	@MethodHelp(
		description = "Get all task information, including steps, from the repository's archive in the specified date range. At most 1000 results (unless a different limit was configured)",
		parameters = {
			@ParameterHelp(name = "beginDate", description = "Begin date from which to return tasks in 'MM/dd/yyyy' format"),
			@ParameterHelp(name = "endDate", description = "End date from which to return tasks in 'MM/dd/yyyy' format")
		},
		returns = "This object contains all archived tasks with their enclosed steps"
	)
	public List<TaskWithBlock> getArchivedTasksList(String beginDate, String endDate){
		// Delegates to the paged overload with page 1 and resultsPerPage -1.
		return getArchivedTasksList(beginDate, endDate, 1, -1);

	}

	@MethodHelp(
		description = "Get task information, including steps, from the repository's archive in the specified date range.",
		parameters = {
			@ParameterHelp(name = "beginDate", description = "Begin date from which to return tasks in 'MM/dd/yyyy' format"),
			@ParameterHelp(name = "endDate", description = "End date from which to return tasks in 'MM/dd/yyyy' format"),
			@ParameterHelp(name = "page", description = "Which page to retrieve"),
			@ParameterHelp(name = "resultsPerPage", description = "How many results per page. Max 1000 (unless a different limit was configured)")
		},
		returns = "This object contains all archived tasks with their enclosed steps"
	)
	public List<TaskWithBlock> getArchivedTasksList(String beginDate, String endDate, int page, int resultsPerPage){
		// The upper bound is moved one day past endDate, so tasks from the whole end day are
		// included. For example, an endDate of day N queries up to day N+1.
		return (List) proxies.getTaskBlockRegistry().export(DateHelp.toLocalDate(beginDate), DateHelp.toLocalDate(endDate).plusDays(1), new Paging(page, resultsPerPage)).collect(Collectors.toList());
	}

	@MethodHelp(
		description = "Export all task information, including steps, from the repository's archive to a local XML file",
		parameters = {
			@ParameterHelp(name = "filePath", description = "Fully qualified pathname, including the file name, as to where to store the file to. Example: '/tmp/exportedTasks.xml'")
		}
	)
	public void exportArchivedTasks(String filePath) throws IOException {
        // Streams the unfiltered archive export straight to filePath through getResourceToWrite.
        getResourceToWrite(filePath, "/task/export");
	}

	@MethodHelp(
		description = "Export all task information, including steps, from the repository's archive in the specified date range to a local XML file",
		parameters = {
			@ParameterHelp(name = "filePath", description = "Fully qualified pathname, including the file name, as to where to store the file to. Example: '/tmp/exportedTasks.xml'"),
			@ParameterHelp(name = "beginDate", description = "Begin date from which to return tasks in 'MM/dd/yyyy' format"),
			@ParameterHelp(name = "endDate", description = "End date from which to return tasks in 'MM/dd/yyyy' format")
		}
	)
	public void exportArchivedTasks(String filePath, String beginDate, String endDate) throws IOException {
	    // Applies the same one-day shift as getArchivedTasksList, then formats back to MM/dd/yyyy
	    // so both dates go through the same transform.
	    String realEndDate = DateHelp.toLocalDate(endDate).plusDays(1).toString("MM/dd/yyyy", Locale.ENGLISH);
        // Each date is converted from MM/dd/yyyy to yyyy-MM-dd and URL-encoded before being placed
        // in the query string.
        getResourceToWrite(filePath, String.format("/task/export?begindate=%s&enddate=%s",DateHelp.urlEncode(DateHelp.transform(beginDate, "MM/dd/yyyy", "yyyy-MM-dd")), DateHelp.urlEncode(DateHelp.transform(realEndDate, "MM/dd/yyyy", "yyyy-MM-dd"))));
	}

    @MethodHelp(
            description = "Export a deployment package in DAR format to a local file",
            parameters = {
            @ParameterHelp(name = "directoryPath", description = "Fully qualified path of the directory where the deployment package will be exported with name '<application-name>-<version>.dar'. Directory will be created if it doesn't exist"),
            @ParameterHelp(name = "versionId", description = "Id of the deployment package that needs to be exported")
    })
    public void exportDar(String directoryPath, String versionId) throws IOException {
            // Reading by id happens first; a non-DeploymentPackage type is only reported on
            // stderr, and the export still goes ahead.
            ConfigurationItem ci = this.read(versionId);
            if(!ci.getType().equals(Type.valueOf("udm", "DeploymentPackage"))) {
                System.err.println("Export expected Id corresponding to type udm.DeploymentPackage but was actually of type "+ci.getType());
            }
            File directory= new File(directoryPath);
            // Creates any missing parent directories; the mkdirs result is not checked, so a
            // failure only shows up when the file is written.
            if(!directory.exists()) {
                directory.mkdirs();
            }
            // The last id segment is the version and the one before it is the application name.
            // For example, "Applications/app/1.0" gives version "1.0" and appName "app", so the
            // file is "app-1.0.dar". An id with no "/" makes substring(0, -1) throw
            // StringIndexOutOfBoundsException.
            String version = ci.getId().substring(ci.getId().lastIndexOf("/") + 1);
            String idWithoutVersion = ci.getId().substring(0, ci.getId().lastIndexOf("/"));
            String appName = idWithoutVersion.substring(idWithoutVersion.lastIndexOf("/") + 1);

            String filePath  = directoryPath + File.separator + appName + "-" + version + ".dar";
            // The string returned by the export proxy is appended to the internal download path to
            // fetch the DAR contents.
            String s = proxies.getExportProxy().exportDar(ci.getId());
            getResourceToWrite(filePath, "/internal/download/"+s);
    }


    @MethodHelp(
		description = "Check for existence of an id, does not guarantee read access to said configuration item.",
		parameters = {
			@ParameterHelp(name = "id", description = "The id of the configuration item")
		},
		returns = "true if there is a configuration item with that id."
	)
	public boolean exists(String id) {
		// Only checks existence; as the help text says, reading the item may still be refused.
		return proxies.getRepository().exists(id);
	}

	@MethodHelp(description = "Create a task to import CI tree from exported archive. Such archive can be created with 'repository.import'. The task is NOT started automatically.",
	parameters = {
		@ParameterHelp(name = "archiveLocation", description = "Location of the archive")
	},
	returns = "Task ID which you can start using task management tools like 'task2' or 'deployit'")
	public String importCis(String archiveLocation) throws UnsupportedEncodingException {
		// The archive location is URL-encoded as the "from" query parameter on the extension API
		// URL. The executor's response text is returned as the task id.
		String uri = communicator.getConfig().getExtensionApiUrl() + "/import/citree?from=" + URLEncoder.encode(archiveLocation, "UTF-8");
		return requestExecutor.execute(new HttpPost(uri));
	}

	@MethodHelp(description = "Import CI tree from exported archive. Such archive can be created with 'repository.import'. The task is NOT started automatically.",
		parameters = {
			@ParameterHelp(name = "archiveLocation", description = "Location of the archive")
		})
	public void importCisAndWait(String archiveLocation) throws UnsupportedEncodingException {
		// Order matters here: the task is created, then started and awaited, and only then is its
		// final state read.
		String taskId = importCis(archiveLocation);

        DeployitClient.startTaskAndWait(taskId, proxies, true);

		TaskWithBlock task = proxies.getTaskBlockRegistry().getTask(taskId);
		// Any state other than DONE is logged and printed to stderr, but nothing is thrown, so
		// callers get no failure signal.
		if(!task.getState().equals(TaskExecutionState.DONE)){
			String msg = "Something went wrong and file could not be imported. Please check server logs.";
			logger.error(msg);
			System.err.println(msg);
		}
	}

	@MethodHelp(description = "Create a task to export CI tree into default directory on the server. The task is NOT started automatically.",
	parameters = {
		@ParameterHelp(name = "exportRootId", description = "ID of the CI to start with")
	},
	returns = "ID of the task which you can start using task management tools like 'task2' or 'deployit'")
	public String exportCis(String exportRootId) throws UnsupportedEncodingException {
		// A null exportDir makes prepareExportPost omit the exportDir query parameter, so the
		// server's default directory is used.
		return exportCis(exportRootId, null);
	}

	@MethodHelp(description = "Create a task to export CI tree into specified directory on the server. The task is NOT started automatically.",
	parameters = {
		@ParameterHelp(name = "exportRootId", description = "ID of the CI to start with"),
			@ParameterHelp(name = "exportDir", description = "Directory on the server to export into")
	},
	returns = "ID of the task which you can start using task management tools like 'task2' or 'deployit'")
	public String exportCis(String exportRootId, String exportDir) throws UnsupportedEncodingException {
		return requestExecutor.execute(prepareExportPost(exportRootId, exportDir));
	}

	@MethodHelp(description = "Export CI tree into default directory on the server.",
	parameters = {
		@ParameterHelp(name = "exportRootId", description = "ID of the CI to start with")
	},
	returns = "File path of the generated ZIP file, relative to the XL Deploy server location")
	public String exportCisAndWait(String exportRootId) throws UnsupportedEncodingException {
		// Delegates with a null export directory, the same default as exportCis.
		return exportCisAndWait(exportRootId, null);
	}

	@MethodHelp(description = "Export CI tree into default directory on the server.",
	parameters = {
		@ParameterHelp(name = "exportRootId", description = "ID of the CI to start with"),
		@ParameterHelp(name = "exportDir", description = "Directory on the server to export into")
	},
	returns = "File path of the generated ZIP file, relative to the XL Deploy server location")
	public String exportCisAndWait(String exportRootId, String exportDir) throws UnsupportedEncodingException {
		String taskId = exportCis(exportRootId, exportDir);

		// Metadata is read before the task is started, so the exported file name must already be
		// in the metadata when the task is created.
		TaskWithBlock task = proxies.getTaskBlockRegistry().getTask(taskId);
		String exportedFile = task.getMetadata().get("exportedFile");
		// A missing file name is only logged and printed. The task is still started and null is
		// returned.
		if(exportedFile == null){
			String msg = "Something went wrong and exported file name could not be found. Please check server logs.";
			logger.error(msg);
			System.err.println(msg);
		}

        DeployitClient.startTaskAndWait(taskId, proxies, true);

		return exportedFile;
	}

	@MethodHelp(
            description = "Generate Deployfile for the specified directories.",
            parameters = {
                    @ParameterHelp(name = "directories", description = "The IDs of the directories.")
            },
            returns = "Content of the Deployfile."
    )
    public String generateDeployfile(List<String> directories) {
        return this.proxies.getDeployfile().generate(directories);
    }

    @MethodHelp(
            description = "Generate Deployfile for the specified directories.",
            parameters = {
                    @ParameterHelp(name = "directories", description = "The IDs of the directories."),
                    @ParameterHelp(name = "file", description = "The path and filename of the Deployfile.")
            }
    )
    public void generateDeployfile(List<String> directories, File file) throws IOException {
        // Writes the generated content to the given file through FileUtils.
        FileUtils.writeFile(this.proxies.getDeployfile().generate(directories), file);
    }

    @MethodHelp(
            description = "Apply Deployfile.",
            parameters = {
                    @ParameterHelp(name = "file", description = "The path and filename of the Deployfile.")
            }
    )
    public void applyDeployfile(File file) throws IOException {
        // Files referenced in the Deployfile are resolved against the directory that contains the
        // Deployfile.
        String deployfile = FileUtils.readFile(file);
        buildDeployFileRequest(deployfile, file.getParent());
    }

    @MethodHelp(
            description = "Apply Deployfile.",
            parameters = {
                    @ParameterHelp(name = "deployfile", description = "Content of the Deployfile to apply.")
            }
    )
    public void applyDeployfile(String deployfile) throws IOException {
        // With only the content given, referenced files are resolved against the JVM's current
        // working directory.
        buildDeployFileRequest(deployfile, System.getProperty("user.dir"));
    }

    private void buildDeployFileRequest(String deployfile, String artifactsPath) throws IOException {
        // Extracts the file references that must be uploaded from the Deployfile text; each one is
        // then loaded relative to artifactsPath.
        List<String> filesToUpload = RegexMatcher.findMatchForUpload(deployfile);
        List<File> files = FileUtils.readFiles(filesToUpload, artifactsPath);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // The Deployfile text goes in a "deployFile" part, and each referenced file becomes a
        // separate "artifacts" part carrying its file name.
        builder.addTextBody("deployFile", deployfile, ContentType.TEXT_PLAIN);
        for(File file : files) {
            builder.addBinaryBody("artifacts", file, ContentType.DEFAULT_BINARY, file.getName());
        }
        HttpEntity httpEntity = builder.build();

        // Uses the main server URL, not the extension API URL used by import/export. The
        // executor's response is discarded.
        HttpPost post = new HttpPost(communicator.getConfig().getUrl() + "/deployfile/apply");
        post.setEntity(httpEntity);

        requestExecutor.execute(post);
    }

    private HttpPost prepareExportPost(String id, String exportDir) throws UnsupportedEncodingException {
		// A null id becomes an empty string before encoding, so the path segment is empty rather
		// than the text "null".
		String uri = proxies.getCommunicator().getConfig().getExtensionApiUrl() + "/export/citree/"+URLEncoder.encode(Strings.nullToEmpty(id), "UTF-8");
		// exportDir is added as an encoded query parameter only when given; otherwise the server
		// chooses the directory.
		if(exportDir != null)
			uri = uri + "?exportDir="+URLEncoder.encode(exportDir, "UTF-8");
		return new HttpPost(uri);
	}

    public List<Revision> getVersionHistory(String id) {
        // Returns the stored revisions of the CI with this id from the history service.
        return proxies.getHistoryService().readRevisions(id);
    }

	/**
	 * Reports validation errors on the single CI through both the logger and stdout, including the
	 * id. It never throws and always returns the same object, so callers get the item even when it
	 * is invalid.
	 */
	private static ConfigurationItem checkForValidations(ConfigurationItem ci) {
		if(ci instanceof ValidatedConfigurationItem) {
			if(!((ValidatedConfigurationItem) ci).getValidations().isEmpty()) {
				logger.error("Configuration item contained validation errors: {}", ((ValidatedConfigurationItem) ci).getValidations());
                System.out.printf("Configuration item %s contained validation errors: %s\n", ci.getId(), ((ValidatedConfigurationItem) ci).getValidations());
			}
		}
		return ci;
	}

    private void getResourceToWrite(String filePath, String resourcePath) throws IOException {
        final ExportHelp exportHelper = new ExportHelp(communicator);
        // The resource path is prefixed with the configured context path before ExportHelp writes
        // the response to filePath.
        final long bytesWritten = exportHelper.writeResourceToLocalFile(filePath, communicator.getConfig().getContext() + resourcePath);
        // A zero byte count is only reported on stdout; no exception is thrown, and the empty file
        // is left in place.
        if (bytesWritten > 0)
            System.out.println(String.format("finished writing file to %s", filePath));
        else {
            System.out.println("File was created but no bytes were written to the file.\n");
            System.out.println("Maybe the requested resource was not available or zero size!?");
        }
    }

	/**
	 * Static, so the static validation helpers above can use it.
	 */
	private static final Logger logger = LoggerFactory.getLogger(RepositoryClient.class);

}
