/*
 * Repository REST resource that adds deletion permission rules and ordering of unpaged query
 * results to RepositoryResource. Deletes need IMPORT_REMOVE where that permission applies to the
 * id, and EDIT_REPO otherwise. queryV2 results are sorted with the injected comparator only when
 * no page size is given.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.ordering.ConfigurationItemIdComparator;
import com.torrotro.deployit.core.sql.RepositoryHelper;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xldeploy.packager.SourceArtifactEnricher;
import com.torrotro.xlplatform.documentation.PublicApi;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@PublicApi
public class DeployitRepositoryResource extends RepositoryResource {

    private final ConfigurationItemIdComparator comparator;

    @Autowired
    public DeployitRepositoryResource(RepositoryService repositoryService, Validator validator, ConfigurationItemIdComparator comparator, SourceArtifactEnricher enricher, RepositoryHelper repositoryHelper) {
        super(repositoryService, validator, enricher, repositoryHelper);
        this.comparator = comparator;
    }

    @Override
    protected void checkDeletePermission(String id) {
        if (DeployitPermissions.IMPORT_REMOVE.isApplicableTo(id)) {
            checkPermission(DeployitPermissions.IMPORT_REMOVE, id);
        } else {
            checkPermission(PlatformPermissions.EDIT_REPO, id);
        }
    }

    @Override
    public List<ConfigurationItemId> queryV2(Type type, String parent, String ancestor, String namePattern, String idPattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter, long page, long resultPerPage) {
        List<ConfigurationItemId> result = super.queryV2(type, parent, ancestor, namePattern, idPattern, lastModifiedBefore, lastModifiedAfter, page, resultPerPage);
        // A page size of zero or less means no pagination, so the whole result is sorted; paged
        // results keep the order returned by the superclass.
        if (isNoPagination(resultPerPage)) {
            sort(result);
        }
        return result;
    }

    private void sort(List<ConfigurationItemId> result) {
        // Sorts in place, so the list returned by the superclass query must be modifiable.
        Collections.sort(result, comparator);
    }

    private boolean isNoPagination(long resultPerPage) {
        return resultPerPage <= 0;
    }

}
