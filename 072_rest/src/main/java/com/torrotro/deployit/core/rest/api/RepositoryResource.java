/*
 * Serves the repository REST operations on configuration items. Each public method checks a
 * permission for the item id, turns request DTOs into items with dtoReader, hands them to
 * repositoryService and turns the results back into DTOs with dtoWriter. Create and update share
 * one path. The item is validated first, and if any validation message comes back the response is
 * 400 carrying the item with its messages. Otherwise the item is saved and read again from the
 * repository, so the response shows the stored state. Artifact uploads are read through a
 * temporary work directory that lives only for the request.
 */
package com.torrotro.deployit.core.rest.api;

import static com.torrotro.deployit.security.permission.Permission.EDIT_REPO;
import static com.torrotro.deployit.security.permission.Permission.READ;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.torrotro.deployit.core.api.RepositoryProxy;
import com.torrotro.deployit.core.api.dto.ArtifactAndData;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDtos;
import com.torrotro.deployit.core.api.dto.RepositoryObject;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.service.validation.Validator;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class RepositoryResource extends AbstractSecuredResource implements RepositoryProxy {

	@Autowired
	private RepositoryService repositoryService;
	@Autowired
	private ConfigurationItemDtoReader dtoReader;
	@Autowired
	private ConfigurationItemDtoWriter dtoWriter;
	@Autowired
	private Validator validator;
	@Autowired
	private WorkDirFactory workDirFactory;

	@Override
	public Response create(String id, ConfigurationItemDto dto) {
		checkPermission(EDIT_REPO, id);
		// The id from the path overrides any id in the body, so the item is saved under the same
		// id that the permission was checked for.
		dto.setId(id);
		ConfigurationItem ci = dtoReader.read(dto);
		return createInternal(ci);
	}

	@Override
	public Response create(String id, ArtifactAndData dto) {
		checkPermission(EDIT_REPO, id);
		dto.getArtifact().setId(id);
		// The work directory holds the uploaded data only while the item is read and saved. The
		// finally block deletes it even when reading, validation or saving throws.
		WorkDir workDir = workDirFactory.newWorkDir();
		try {
			ConfigurationItem ci = dtoReader.read(dto, workDir);
			return createInternal(ci);
		} finally {
			workDir.delete();
		}
	}

	@Override
	public Response createMultiple(com.torrotro.deployit.core.api.dto.ConfigurationItemDtos dto) {
		// Lists.transform returns a lazy view, so each id is taken from its DTO as the loop below
		// reaches it.
		List<String> transform = Lists.transform(dto.getObjects(), new Function<RepositoryObject, String>() {
			@Override
			public String apply(RepositoryObject from) {
				return from.getId();
			}
		});

		// Every id in the batch is checked before any DTO is read or any item is created.
		for (String s : transform) {
			checkPermission(EDIT_REPO, s);
		}

		return createInternal(dtoReader.read(dto));
	}

	@Override
	public Response read(String id) {
		checkPermission(READ, id);
		ConfigurationItem entity = repositoryService.read(id);
		RepositoryObject dto = dtoWriter.write(entity);
		return ResponseFactory.status(Response.Status.OK).entity(dto).build();
	}

	@Override
	public Response move(String id, String newLocation) {
		checkPermission(EDIT_REPO, id);
		// The item is read first because repositoryService.move takes the item, not its id. The
		// response comes from read on the new location, which checks READ there.
		ConfigurationItem entity = repositoryService.read(id);
		repositoryService.move(entity, newLocation);
		return read(newLocation);
	}

	@Override
	public Response rename(@PathParam("id") String id, @QueryParam("newName") String newName) {
		checkPermission(EDIT_REPO, id);
		repositoryService.rename(id, newName);
		// The new id keeps everything up to and including the last slash and replaces the final
		// segment. For example, renaming "Infrastructure/host1" to "host2" reads
		// "Infrastructure/host2". An id without a slash gives lastIndexOf -1, so the prefix is
		// empty and the new id is just newName.
		ConfigurationItem renamedCI = repositoryService.read(id.substring(0, id.lastIndexOf('/') + 1) + newName);
		return ResponseFactory.ok(dtoWriter.write(renamedCI)).build();
	}

	@Override
	public Response update(String id, ConfigurationItemDto dto) {
		checkPermission(EDIT_REPO, id);
		dto.setId(id);
		ConfigurationItem ci = dtoReader.read(dto);
		return updateInternal(ci);
	}

	@Override
	public Response update(String id, ArtifactAndData dto) {
		checkPermission(EDIT_REPO, id);
		dto.getArtifact().setId(id);
		WorkDir workDir = workDirFactory.newWorkDir();
		try {
			ConfigurationItem ci = dtoReader.read(dto, workDir);
			return updateInternal(ci);
		} finally {
			workDir.delete();
		}
	}

	@Override
	public Response delete(String id) {
		// Ids that IMPORT_REMOVE applies to need that permission instead of EDIT_REPO. Every other
		// id needs EDIT_REPO.
		if (Permission.IMPORT_REMOVE.isApplicableTo(id)) {
			checkPermission(Permission.IMPORT_REMOVE, id);
		} else {
			checkPermission(EDIT_REPO, id);
		}
		repositoryService.delete(id);
		return ResponseFactory.noContent().build();
	}

	@Override
	public Response exists(@PathParam("id") String id) {
		// No permission is checked here. The answer is 200 or 404, with no body in either case.
		boolean exists = repositoryService.exists(id);
		if (exists) {
			return ResponseFactory.ok().build();
		} else {
			return ResponseFactory.status(404).build();
		}
	}

	private Response createInternal(ConfigurationItem ci) {
		// A null response means the item passed validation.
		Response response = validateEntityAndCreateErrorResponseIfNeeded(ci);
		if (response != null) {
			return response;
		}
		repositoryService.create(ci);
		return reloadEntityAndCreateSuccessResponse(ci);
	}

	private Response validateEntityAndCreateErrorResponseIfNeeded(ConfigurationItem ci) {
		// A single item is validated against an empty list, so no other item from the request
		// takes part in its validation.
		List<ValidationMessage> messages = validator.validate(ci, Lists.<ConfigurationItem> newArrayList());
		if (!messages.isEmpty()) {
			return ResponseFactory.status(Response.Status.BAD_REQUEST).entity(dtoWriter.write(ci, messages)).build();
		}
		return null;
	}

	private Response validateEntityAndCreateErrorResponseIfNeeded(Collection<ConfigurationItem> entities) {
		ConfigurationItemDtos repositoryObjects = new ConfigurationItemDtos();
		boolean allValid = true;

		// Every item is validated against the whole batch, itself included, so each validation
		// sees all items sent together.
		ConfigurationItem[] entitiesArray = entities.toArray(new ConfigurationItem[entities.size()]);

		// Every item goes into the error body, valid or not, with its own messages attached.
		// allValid turns false at the first item with messages and stays false.
		for (ConfigurationItem entity : entities) {
			List<ValidationMessage> messages = validator.validate(entity, entitiesArray);
			repositoryObjects.add(dtoWriter.write(entity, messages));
			allValid = allValid && messages.isEmpty();
		}

		if (!allValid) {
			return ResponseFactory.status(Response.Status.BAD_REQUEST).entity(repositoryObjects).build();
		} else {
			return null;
		}
	}

	private Response reloadEntityAndCreateSuccessResponse(ConfigurationItem ci) {
		// Reading back by id returns the stored item rather than the request's copy.
		ConfigurationItem reloaded = repositoryService.read(ci.getId());
		return ResponseFactory.created(dtoWriter.write(reloaded)).build();
	}

	private Response createInternal(Collection<ConfigurationItem> cis) {
		Response response = validateEntityAndCreateErrorResponseIfNeeded(cis);
		if (response != null) {
			return response;
		}
		ConfigurationItem[] cisArray = cis.toArray(new ConfigurationItem[cis.size()]);
		// The batch is saved in one call, and only after every item has passed validation.
		repositoryService.create(cisArray);
		return reloadEntityAndCreateSuccessResponse(cis);
	}

	private Response reloadEntityAndCreateSuccessResponse(Collection<ConfigurationItem> cis) {
		List<ConfigurationItem> reloadedDtos = Lists.newArrayList();
		for (ConfigurationItem entity : cis) {
			ConfigurationItem reloadedEntity = repositoryService.read(entity.getId());
			reloadedDtos.add(reloadedEntity);
		}
		return ResponseFactory.created(dtoWriter.write(reloadedDtos)).build();
	}

	private Response updateInternal(ConfigurationItem ci) {
		Response response = validateEntityAndCreateErrorResponseIfNeeded(ci);
		if (response != null) {
			return response;
		}
		repositoryService.update(ci);
		return reloadEntityAndCreateSuccessResponse(ci);
	}
}
