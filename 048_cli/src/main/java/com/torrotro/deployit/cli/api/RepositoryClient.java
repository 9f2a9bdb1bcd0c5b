/*
 * Exposes repository operations to the command line as an object named "repository". Each call
 * becomes a request on the repository, query or task-export proxy, and the reply is unwrapped
 * through ResponseExtractor. Create and update calls first reject a missing id, then pass the
 * reply to checkForValidations or checkAllForValidations, which log validation messages on an
 * invalid reply but still return the objects. Two search overloads first map the type name through
 * DescriptorHelper, and all three return plain id strings. Task export either returns the archive
 * as objects or writes it to a local file, after parsing MM/dd/yyyy dates into the server's form.
 */
package com.torrotro.deployit.cli.api;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.torrotro.deployit.cli.CliObject;
import com.torrotro.deployit.cli.api.internal.DescriptorHelper;
import com.torrotro.deployit.cli.help.ClassHelp;
import com.torrotro.deployit.cli.help.ExportHelp;
import com.torrotro.deployit.cli.help.MethodHelp;
import com.torrotro.deployit.cli.help.ParameterHelp;
import com.torrotro.deployit.cli.rest.ResponseExtractor;
import com.torrotro.deployit.core.api.dto.ArtifactAndData;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDtos;
import com.torrotro.deployit.core.api.dto.ConfigurationItemId;
import com.torrotro.deployit.core.api.dto.ConfigurationItemIds;
import com.torrotro.deployit.core.api.dto.FullTaskInfos;
import com.torrotro.deployit.core.api.dto.RepositoryObject;
import com.torrotro.deployit.core.api.resteasy.Date;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CliObject(name = "repository")
@ClassHelp(description = "Gateway to doing CRUD operations on all types of CIs")
public class RepositoryClient extends DocumentedObject {
    private static final Logger logger = LoggerFactory.getLogger(RepositoryClient.class);

    /**
     * Leaves both collaborators null, so an instance built this way holds no proxies; every public
     * method below reaches the server and needs the Proxies constructor.
     */
    public RepositoryClient() {
        proxies = null;
        descriptors = null;
    }

    public RepositoryClient(final Proxies proxies) {
        this.proxies = proxies;
        // The descriptor helper is built from the same proxies and is used only by two of the
        // search overloads, to map a type name to its registered form.
        this.descriptors = DescriptorHelper.getInstance(proxies);
    }

    @MethodHelp(description = "Create a new CI in the repository", //
            parameters = { @ParameterHelp(name = "ci", description = "The CI (ConfigurationItem) that should be created in the repository") })
    public RepositoryObject create(ConfigurationItemDto dto) {
        // The id check runs before any remote call, so a DTO without an id fails here with
        // IllegalArgumentException and nothing is sent.
        Preconditions.checkArgument(dto.getId() != null, "The repository object should have a set id.");
        // The DTO's own id is passed as a separate argument alongside the body, so both always
        // agree.
        return checkForValidations(proxies.getRepository().create(dto.getId(), dto));
    }

    @MethodHelp(description = "Create a new artifact CI in the repository", //
            parameters = { @ParameterHelp(name = "artifact", description = "The Artifact that should be created in the repository") })
    public RepositoryObject create(ArtifactAndData data) {
        // For an artifact the id comes from the wrapped artifact, not the data holder; a null
        // getArtifact() throws NullPointerException here, before the check can report anything.
        Preconditions.checkArgument(data.getArtifact().getId() != null, "The artifact should have a set id.");
        return checkForValidations(proxies.getRepository().create(data.getArtifact().getId(), data));
    }


    @MethodHelp(description = "Create all new CIs in the repository, commonly used after a discovery", //
            parameters = { @ParameterHelp(name = "cis", description = "The CIs (ConfigurationItems) that should be created in the repository") })
    public ConfigurationItemDtos create(ConfigurationItemDtos dtos) {
        // All DTOs go in one createMultiple request rather than one request per CI, and the reply
        // is checked as a whole.
        return checkAllForValidations(proxies.getRepository().createMultiple(dtos));
    }

    @MethodHelp(description = "Create all new CIs in the repository, commonly used after a discovery", //
            parameters = { @ParameterHelp(name = "cis", description = "The CIs (ConfigurationItems) that should be created in the repository") })
    public ConfigurationItemDtos create(List<ConfigurationItemDto> list) {
        // Wrapping the plain list in ConfigurationItemDtos lets this overload share the batch path
        // of the one above.
        return checkAllForValidations(proxies.getRepository().createMultiple(new ConfigurationItemDtos(list)));
    }

    /**
     * Reads the entity before testing validity, so the objects are returned whether or not the
     * reply is valid. On an invalid reply each object with a non-empty validation list is logged,
     * and objects with none are skipped. This method raises nothing of its own for validation
     * failures, so callers must inspect the returned objects.
     */
    private ConfigurationItemDtos checkAllForValidations(Response response) {
        ResponseExtractor responseExtractor = new ResponseExtractor(response);
        ConfigurationItemDtos configurationItemDtos = responseExtractor.getEntity();

        if (!responseExtractor.isValidResponse()) {
            for (ConfigurationItemDto configurationItemDto : configurationItemDtos.getObjects()) {
                if (!configurationItemDto.getValidations().isEmpty()) {
                    logger.error("Configuration item contained validation errors: {}", configurationItemDto.getValidations());
                }
            }
        }


        return configurationItemDtos;
    }

    @MethodHelp(description = "Read a CI form the repository", //
            parameters = { @ParameterHelp(name = "id", description = "The id of the CI to read") })
    public RepositoryObject read(String id) {
        // The explicit type witness tells getEntity which type to return, because the result is
        // returned directly instead of going into a typed variable.
        return new ResponseExtractor(proxies.getRepository().read(id)).<RepositoryObject>getEntity();
    }

    @MethodHelp(description = "Update an existing CI in the repository", //
            parameters = { @ParameterHelp(name = "ci", description = "The updated CI (ConfigurationItem) that should be stored in the repository") })
    public RepositoryObject update(ConfigurationItemDto dto) {
        Preconditions.checkArgument(dto.getId() != null, "The repository object should have a set id.");
        // Same pattern as create: the id check comes first, then checkForValidations logs
        // validation errors instead of throwing them.
        return checkForValidations(proxies.getRepository().update(dto.getId(), dto));
    }

    @MethodHelp(description = "Update an existing artifact in the repository", //
            parameters = { @ParameterHelp(name = "artifact", description = "The updated artifact CI that should be stored in the repository") })
    public RepositoryObject update(ArtifactAndData data) {
        Preconditions.checkArgument(data.getArtifact().getId() != null, "The repository object should have a set id.");
        return checkForValidations(proxies.getRepository().update(data.getArtifact().getId(), data));
    }

    @MethodHelp(description = "Move a CI from one location to another", //
            returns = "The CI with the new id", //
            parameters = { @ParameterHelp(name = "ci", description = "The CI that is to be moved"), //
            @ParameterHelp(name = "newId", description = "The new id of the CI") })
    public RepositoryObject move(ConfigurationItemDto dto, String newId) {
        // Only the DTO's id is sent; the DTO's other fields never reach the server, so unsaved
        // edits to it are not carried along by the move.
        return move(dto.getId(), newId);
    }

    @MethodHelp(description = "Move a CI from one location to another", //
            returns = "The CI with the new id", //
            parameters = { @ParameterHelp(name = "id", description = "The id of the CI that is to be moved"), //
            @ParameterHelp(name = "newId", description = "The new id of the CI") })
    public RepositoryObject move(String id, String newId) {
        return new ResponseExtractor(proxies.getRepository().move(id, newId)).getEntity();
    }

    @MethodHelp(description = "Rename a CI", //
            returns = "The CI with the updated name", //
            parameters = { @ParameterHelp(name = "ci", description = "The CI to rename"), //
            @ParameterHelp(name = "newName", description = "The new name (last part of the id)") })
    public RepositoryObject rename(ConfigurationItemDto dto, String newName) {
        // As with move, only the id of the DTO reaches the server.
        return rename(dto.getId(), newName);
    }

    @MethodHelp(description = "Rename a CI", //
            returns = "The CI with the updated name", //
            parameters = { @ParameterHelp(name = "id", description = "The id of the CI to rename"), //
            @ParameterHelp(name = "newName", description = "The new name (last part of the id)") })
    public RepositoryObject rename(String id, String newName) {
        return new ResponseExtractor(proxies.getRepository().rename(id, newName)).getEntity();
    }

    @MethodHelp(description = "Delete a CI with a specific id from the repository", //
            parameters = { @ParameterHelp(name = "id", description = "The id of the CI") })
    public void delete(String id) {
        // The extractor is created and discarded without reading an entity, so delete returns
        // nothing and any handling of the reply is left to ResponseExtractor's constructor.
        new ResponseExtractor(proxies.getRepository().delete(id));
    }

    @MethodHelp(description = "Search for CIs of a specific type in the repository", //
            returns = "The ids of the configuration items that fit the query.",
            parameters = { @ParameterHelp(name = "ciType", description = "") })
    public List<String> search(String ciType) {
        // A null ciType skips the lookup and is passed to the query as the type unchanged.
        String registeredType = null;
        if (ciType != null) {
            registeredType = descriptors.getRegisteredType(ciType);
            // An unknown type is reported on standard error, and the method returns null rather
            // than an empty list, so callers must check for null.
            if (registeredType == null) {
                System.err.println("Configuration item type [" + ciType + "] not known.");
                return null;
            }
        }

        // Lists.transform gives a lazy view that reapplies ciIdToString on each access; copying it
        // into a new ArrayList converts every id once and gives a list that no longer depends on
        // the response entity.
        return Lists.newArrayList(
                Lists.transform(
                        new ResponseExtractor(proxies.getQuery().list(registeredType, false, 0, -1, null, null, null))
                                .<ConfigurationItemIds>getEntity().getConfigurationItemIds(), ciIdToString)
        );
    }

    /**
     * Shared converter from a ConfigurationItemId to its id string, used by all three search
     * overloads; one static instance serves every call.
     */
    public static final Function<ConfigurationItemId, String> ciIdToString = new Function<ConfigurationItemId, String>() {
        @Override
        public String apply(final ConfigurationItemId ciId) {
            return ciId.getId();
        }
    };

    @MethodHelp(description = "Search for CIs of a specific type in the repository which are located under the specified parent node.", //
            returns = "The ids of the configuration items that fit the query.", //
            parameters = { @ParameterHelp(name = "ciType", description = "The type of configuration item to look for (eg. udm.DeployedApplication)"),
                    @ParameterHelp(name = "parent", description = "The id of the parent node to search under (eg. Environments/env1)") })
    public List<String> search(String ciType, String parent) {
        // Unlike the one-argument search, the lookup runs before the null test, so a null ciType
        // reaches getRegisteredType; only a non-null type that resolves to null is rejected.
        String registeredType = descriptors.getRegisteredType(ciType);
        if (ciType != null && registeredType == null) {
            System.err.println("Configuration item type [" + ciType + "] not known.");
            return null;
        }

        // The parent id fills the slot that the one-argument search leaves null; that argument is
        // the only difference between the two queries.
        return Lists.newArrayList(
                Lists.transform(
                        new ResponseExtractor(proxies.getQuery().list(registeredType, false, 0, -1, null, parent, null))
                                .<ConfigurationItemIds>getEntity().getConfigurationItemIds(), ciIdToString)
        );
    }


    @MethodHelp(description = "Search for CIs of a specific type in the repository were created before the given date.", //
            returns = "The ids of the configuration items that fit the query.", //
            parameters = { @ParameterHelp(name = "ciType", description = "The type of configuration item to look for (eg. udm.DeployedApplication)"),
                    @ParameterHelp(name = "before", description = "a java.util.Calendar which specifies a moment in time before which the CI has to be created") })
    public List<String> search(String ciType, Calendar before) {
        // No registered-type lookup happens here: ciType goes to the search query as given, and
        // the Calendar is wrapped in the API's Date type for the request.
        return Lists.newArrayList(
                Lists.transform(
                        new ResponseExtractor(proxies.getQuery().search(ciType, new Date(before)))
                                .<ConfigurationItemIds>getEntity().getConfigurationItemIds(), ciIdToString)
        );
    }

    @MethodHelp(description = "Read multiple objects from the repostory in one go.", //
            parameters = { @ParameterHelp(name = "ids", description = "The ids of the objects to read") })
    public List<ConfigurationItemDto> read(String... ids) {
        // Each id string becomes a ConfigurationItemId with a null second argument; the list set
        // here is a lazy transform view, so that conversion runs each time the list is read.
        ConfigurationItemIds ciIds = new ConfigurationItemIds();
        ciIds.setConfigurationItemIds(
                Lists.transform(Arrays.asList(ids), new Function<String, ConfigurationItemId>() {
                    @Override
                    public ConfigurationItemId apply(String id) {
                        return new ConfigurationItemId(id, null);
                    }
                })
        );
        // One readMultiple call fetches all requested ids, and the DTOs are returned as the
        // entity's object list.
        return new ResponseExtractor(proxies.getQuery().readMultiple(ciIds)).<ConfigurationItemDtos>getEntity().getObjects();
    }


    @MethodHelp(description = "Get all task information, including steps, from the repository's archive.", //
            returns = "This object contains all archived tasks with their enclosed steps")
    public FullTaskInfos getArchivedTasks() {
        // No date bounds are sent, so the whole archive is requested in a single call.
        return new ResponseExtractor(proxies.getTaskExport().getFullArchivedTasks()).getEntity();
    }

    @MethodHelp(description = "Get all task information, including steps, from the repository's archive in the specified date range.", //
            returns = "This object contains all archived tasks with their enclosed steps",
            parameters = { @ParameterHelp(name = "beginDate", description = "Begin date from which to return tasks in 'MM/dd/yyyy' format"),
                    @ParameterHelp(name = "endDate", description = "End date from which to return tasks in 'MM/dd/yyyy' format") })
    public FullTaskInfos getArchivedTasks(String beginDate, String endDate) {
        // Both dates are parsed from the MM/dd/yyyy form users type and rewritten in the "dd MMM
        // yyyy HH:mm z" form before being wrapped in Date; how a badly formed input is treated is
        // decided in ExportHelp.parseDateFormat.
        return new ResponseExtractor(proxies.getTaskExport().getFullArchivedTasksInDateRange(
                new Date(ExportHelp.parseDateFormat(beginDate, PARSE_DATE_FORMAT, RESULT_DATE_FORMAT)),
                new Date(ExportHelp.parseDateFormat(endDate, PARSE_DATE_FORMAT, RESULT_DATE_FORMAT)))
        ).getEntity();
    }

    @MethodHelp(description = "Export all task information, including steps, from the repository's archive to a local XML file",
            parameters = { @ParameterHelp(name = "filePath", description = "Fully qualified pathname, including the file name, as to where to store the file to. Example: '/tmp/exportedTasks.xml'") })
    public void exportArchivedTasks(final String filePath) throws IOException {
        // The fixed path names the export resource for the whole archive; getResourceToWrite
        // streams it to filePath and prints the outcome.
        getResourceToWrite(filePath, "/deployit/export/tasks");
    }

    @MethodHelp(description = "Export all task information, including steps, from the repository's archive in the specified date range to a local XML file",
            parameters = { @ParameterHelp(name = "filePath", description = "Fully qualified pathname, including the file name, as to where to store the file to. Example: '/tmp/exportedTasks.xml'"),
                    @ParameterHelp(name = "beginDate", description = "Begin date from which to return tasks in 'MM/dd/yyyy' format"),
                    @ParameterHelp(name = "endDate", description = "End date from which to return tasks in 'MM/dd/yyyy' format") })
    public void exportArchivedTasks(final String filePath, final String beginDate, final String endDate) throws IOException {
        // Dates are first converted to the server's text form and then URL-encoded as UTF-8,
        // because that form contains spaces and a zone name that cannot go raw into a query
        // string.
        String resourcePath = String.format("/deployit/export/taskrange?begin=%s&end=%s",
                ExportHelp.encodeURIDateFormat(ExportHelp.parseDateFormat(beginDate, PARSE_DATE_FORMAT, RESULT_DATE_FORMAT), "UTF-8"),
                ExportHelp.encodeURIDateFormat(ExportHelp.parseDateFormat(endDate, PARSE_DATE_FORMAT, RESULT_DATE_FORMAT), "UTF-8"));
        getResourceToWrite(filePath, resourcePath);
    }

    @MethodHelp(description = "Check for existence of an id, does not guarantee read access to said configuration item.", //
            returns = "true if there is a configuration item with that id.", //
            parameters = { @ParameterHelp(name = "id", description = "The id of the configuration item")})
    public boolean exists(String id) {
        // Only the validity of the reply is used and any entity is ignored: true means the
        // existence check got a valid reply, and false covers every other reply.
        ResponseExtractor responseExtractor = new ResponseExtractor(proxies.getRepository().exists(id));
        return responseExtractor.isValidResponse();
    }

    /**
     * Single-object counterpart of checkAllForValidations: the entity is read first and returned
     * either way, and on an invalid reply its validation messages are logged if there are any.
     */
    private RepositoryObject checkForValidations(Response response) {
        ResponseExtractor responseExtractor = new ResponseExtractor(response);
        RepositoryObject responseConfigurationItemDto = responseExtractor.getEntity();

        if (!responseExtractor.isValidResponse()) {
            if (!responseConfigurationItemDto.getValidations().isEmpty()) {
                logger.error("Configuration item contained validation errors: {}", responseConfigurationItemDto.getValidations());
            }
        }

        return responseConfigurationItemDto;
    }

    private final void getResourceToWrite(String filePath, String resourcePath) throws IOException {
        // A byte count of zero or less falls to the else branch, which only prints a notice;
        // nothing is thrown here, so an empty export does not stop a running script.
        long bytesWritten = ExportHelp.writeResourceToLocalFile(proxies.getAuthentication(), filePath, resourcePath);
        if (bytesWritten > 0) {
            System.out.println(String.format("Written archived tasks to %s", filePath));
        } else {
            System.out.println("File was created but no bytes were written to the file.\n");
            System.out.println("Maybe the requested resource was not available or zero size!?");
        }
    }

    private final Proxies proxies;
    private final DescriptorHelper descriptors;
    /**
     * PARSE_DATE_FORMAT is the layout users type and RESULT_DATE_FORMAT the one dates are
     * rewritten to; both are passed to every ExportHelp.parseDateFormat call above.
     */
    private final String PARSE_DATE_FORMAT = "MM/dd/yyyy";
    private final String RESULT_DATE_FORMAT = "dd MMM yyyy HH:mm z";
}
