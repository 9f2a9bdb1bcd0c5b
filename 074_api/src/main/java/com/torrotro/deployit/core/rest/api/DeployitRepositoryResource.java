package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.ordering.ConfigurationItemIdComparator;
import com.torrotro.deployit.engine.api.RoleService;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.repository.sql.XldSearchParameters;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xldeploy.packager.SourceArtifactEnricher;
import com.torrotro.xlplatform.documentation.PublicApi;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;

/**
 * Adds sorting on the server for unpaged queries, and a v2 query that can also filter by id
 * pattern.
 */
@Controller
@Path("/repository")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@PublicApi
public class DeployitRepositoryResource extends RepositoryResource {

    // Applied only to unpaged results.
    private final ConfigurationItemIdComparator comparator;

    @Autowired
    private RepositoryService repositoryService;

    /**
     * Creates a repository resource.
     *
     * @param validator         to validate the ci before creation or update
     * @param comparator        to use for client-sorting of query results
     */
    @Autowired
    public DeployitRepositoryResource(RepositoryService repositoryService, Validator validator, RoleService roleService, WorkDirFactory workDirFactory, ConfigurationItemIdComparator comparator, SourceArtifactEnricher enricher, @Value("#{allowedConvertibleTypes}") List<Type> allowedConvertibleTypes) {
        super(repositoryService, validator, roleService, workDirFactory, enricher, allowedConvertibleTypes);
        this.comparator = comparator;
    }

    @Override
    protected void checkDeletePermission(String id) {
        // Ids to which IMPORT_REMOVE applies need that permission. All others need EDIT_REPO.
        if (DeployitPermissions.IMPORT_REMOVE.isApplicableTo(id)) {
            checkPermission(DeployitPermissions.IMPORT_REMOVE, id);
        } else {
            checkPermission(PlatformPermissions.EDIT_REPO, id);
        }
    }

    /**
     * Query the ConfigurationItem ids present in the repository by type and other filters.
     *
     * @param type      of instances you want to query (like Application, Environment, etc)
     * @param parent    the ID of the parent ci
     * @param namePattern a string pattern that contains wildcards to match ci names
     * @param lastModifiedAfter the date and time after which the repository item must have been last modified
     * @param lastModifiedBefore the date and time before which the repository item must have been last modified
     * @param page      the page to return
     * @param resultPerPage amount of items to display on a page
     *
     * @return a list of ConfigurationItemId objects containing repository ids
     */
    @Override
    public List<ConfigurationItemId> query(final Type type, String parent, String ancestor, final String namePattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter, final long page, final long resultPerPage) {
        // Arguments are passed on in the signature's order: before, then after.
        final List<ConfigurationItemId> result = super.query(type, parent, ancestor, namePattern, lastModifiedBefore, lastModifiedAfter, page, resultPerPage);
        // Paged results keep the repository order. Sorting a single page would not give a
        // consistent order across pages.
        if(isNoPagination(resultPerPage))
            sort(result);
        return result;
    }

    @GET
    @Path("v2/query")
    @SuppressWarnings("PMD")
    public List<ConfigurationItemId> queryV2(@QueryParam("type") final Type type, @QueryParam("parent") String parent, @QueryParam("ancestor") String ancestor,
                                           @QueryParam("namePattern") final String namePattern, @QueryParam("idPattern") String idPattern, @QueryParam("lastModifiedBefore") DateTime lastModifiedBefore, @QueryParam("lastModifiedAfter") DateTime lastModifiedAfter,
                                           @QueryParam("page") final long page, @QueryParam("resultsPerPage") final long resultPerPage) {

        // Null dates stay null. Non-null ones are converted to GregorianCalendar.
        XldSearchParameters parameters = new XldSearchParameters(
                SearchParametersFactory.createSearchParams(type, page, resultPerPage, parent, ancestor, namePattern, lastModifiedBefore  != null ? lastModifiedBefore.toGregorianCalendar() : null,  lastModifiedAfter  != null ? lastModifiedAfter.toGregorianCalendar() : null, 0));
        // Without idPattern, no id filter is set.
        if(idPattern != null) {
            parameters.setId(idPattern);
        }

        // The read filter runs after the repository has paged the results, so a page may hold
        // fewer items than resultsPerPage.
        List<ConfigurationItemId> result = repositoryService.list(parameters)
                .stream()
                .filter(hasReadRight)
                .map(DtoReader.ciDataToCiId)
                .collect(Collectors.toList());

        if(isNoPagination(resultPerPage)){
            sort(result);
        }

        return result;
    }

    private void sort(List<ConfigurationItemId> result) {
        Collections.sort(result, comparator);
    }

    // Zero or negative means unpaged. For example, resultsPerPage=0 returns everything readable,
    // sorted.
    private boolean isNoPagination(long resultPerPage) {
        return resultPerPage <= 0;
    }
}
