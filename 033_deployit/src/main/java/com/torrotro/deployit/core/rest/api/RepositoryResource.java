/*
 * Serves repository create, read, update and delete calls over REST. Each write first checks the
 * EDIT_REPO permission for the affected ids, then stamps the path id onto the DTO and converts it
 * with DtoConverter. The result is validated, and only if no messages come back is it written
 * through RepositoryService and read back to build the response. A validation failure returns
 * BAD_REQUEST with the converted objects and their messages, and nothing is written.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.torrotro.deployit.core.api.RepositoryProxy;
import com.torrotro.deployit.core.api.dto.ArtifactAndData;
import com.torrotro.deployit.core.api.dto.RepositoryObject;
import com.torrotro.deployit.core.api.dto.RepositoryObjects;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.repository.RepositoryObjectEntity;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.service.validation.Validator.Validations;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.google.common.collect.Collections2.transform;

@Controller
public class RepositoryResource extends AbstractSecuredResource implements RepositoryProxy {
    @Autowired private RepositoryService repositoryService;
    @Autowired private DtoConverter dtoConverter;
    @Autowired private Validator validator;

    @Override
    public Response create(String id, RepositoryObject dto) {
        checkPermission(Permission.EDIT_REPO, id);
        // The path id replaces any id in the body, so the path decides which object is written.
        dto.setId(id);
        RepositoryObjectEntity entity = dtoConverter.fromDto(dto);
        return createInternal(entity);
    }

    @Override
    public Response create(String id, ArtifactAndData dto) {
        checkPermission(Permission.EDIT_REPO, id);
        dto.getArtifact().setId(id);
        RepositoryObjectEntity entity = dtoConverter.fromDto(dto);
        return createInternal(entity);
    }

    @Override
    public Response createMultiple(RepositoryObjects dto) {
        // With no path id, the ids come from the body objects and are checked together, in body
        // order, before any conversion.
        checkPermission(Permission.EDIT_REPO, Lists.newArrayList(transform(dto.getObjects(), new Function<RepositoryObject, String>() {
            @Override public String apply(RepositoryObject from) {
                return from.getId();
            }
        })));
        Collection<RepositoryObjectEntity> entities = dtoConverter.fromDto(dto);

        return createInternal(entities);
    }


    @Override
    public Response read(String id) {
        // The converter masks password values before the object is returned.
        RepositoryObjectEntity entity = repositoryService.read(id);
        RepositoryObject dto = dtoConverter.toDto(entity);
        return ResponseFactory.status(Response.Status.OK).entity(dto).build();
    }

    @Override
    public Response update(String id, RepositoryObject dto) {
        checkPermission(Permission.EDIT_REPO, id);
        dto.setId(id);
        RepositoryObjectEntity entity = dtoConverter.fromDto(dto);
        return updateInternal(entity);
    }

    @Override
    public Response update(String id, ArtifactAndData dto) {
        checkPermission(Permission.EDIT_REPO, id);
        dto.getArtifact().setId(id);
        RepositoryObjectEntity entity = dtoConverter.fromDto(dto);
        return updateInternal(entity);
    }

    @Override
    public Response delete(String id) {
        checkPermission(Permission.EDIT_REPO, id);
        // Returns no content on success.
        repositoryService.delete(id);
        return ResponseFactory.noContent().build();
    }

    /**
     * Validation runs before the write, so an invalid entity never reaches the repository.
     */
    private Response createInternal(RepositoryObjectEntity entity) {
        Response response = validateEntityAndCreateErrorResponseIfNeeded(entity);

        if (response != null) {
            return response;
        }

        repositoryService.create(entity);
        return reloadEntityAndCreateSuccessResponse(entity);
    }

    /**
     * Returns null when everything is valid. A single entity is validated on its own, while
     * several entities are each validated with the whole array passed as context. In the batch
     * case every object is converted and returned with its messages if any one fails. An empty
     * array goes to the batch branch, loops zero times and returns null.
     */
    private Response validateEntityAndCreateErrorResponseIfNeeded(RepositoryObjectEntity... entities ) {
        if(entities.length == 1) {
            RepositoryObjectEntity entity = entities[0];
            Validations validations = validator.validate(entity);
            if (validations.hasMessages()) {

                return ResponseFactory.status(Response.Status.BAD_REQUEST).entity(dtoConverter.toDto(entity, validations)).build();
            }
        } else {
            RepositoryObjects repositoryObjects = new RepositoryObjects();
            boolean allValid = true;
            for (RepositoryObjectEntity entity : entities) {
                Validations validations = validator.validate(entity, entities);
                repositoryObjects.add(dtoConverter.toDto(entity, validations));
                allValid = allValid && !validations.hasMessages();
            }
            if (!allValid) {
                return ResponseFactory.status(Response.Status.BAD_REQUEST).entity(repositoryObjects).build();
            }
        }
        return null;
    }

    private Response reloadEntityAndCreateSuccessResponse(RepositoryObjectEntity entity) {
        // The response is built from what the repository returns after the write rather than from
        // the submitted entity.
        final RepositoryObjectEntity reloaded = repositoryService.read(entity.getId());
        return ResponseFactory.created(dtoConverter.toDto(reloaded)).build();
    }

    private Response createInternal(Collection<RepositoryObjectEntity> entities) {
        // The array form serves both the varargs validation call and the batch create.
        RepositoryObjectEntity[] entitiesArray = entities.toArray(new RepositoryObjectEntity[entities.size()]);
        Response response = validateEntityAndCreateErrorResponseIfNeeded(entitiesArray);
        if (response != null) {
            return response;
        }
        repositoryService.create(entitiesArray);
        return reloadEntityAndCreateSuccessResponse(entities);
    }

    private Response reloadEntityAndCreateSuccessResponse(Collection<RepositoryObjectEntity> entities) {
        List<RepositoryObjectEntity> reloadedDtos = Lists.newArrayList();
        for(RepositoryObjectEntity entity : entities) {
            RepositoryObjectEntity reloadedEntity = repositoryService.read(entity.getId());
            reloadedDtos.add(reloadedEntity);
        }

        // The raw Collection cast selects the collection overload of toDto rather than another
        // overload.
        return ResponseFactory.created(dtoConverter.toDto((Collection)reloadedDtos)).build();
    }

    /**
     * Takes the same validate, write and reload path as single creation, but writes through
     * update.
     */
    private Response updateInternal(RepositoryObjectEntity entity) {
        Response response = validateEntityAndCreateErrorResponseIfNeeded(entity);

        if (response != null) {
            return response;
        }

        repositoryService.update(entity);
        return reloadEntityAndCreateSuccessResponse(entity);
    }
}
