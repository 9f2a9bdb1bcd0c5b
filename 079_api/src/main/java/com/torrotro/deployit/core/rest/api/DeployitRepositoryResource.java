/*
 * Extends the base repository resource with a choice of delete permission and with ordering of
 * query results. Spring injects the services, passes four of them to the parent and keeps the
 * comparator here. Queries run in the parent first, and this class only reorders what it returns.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.ordering.ConfigurationItemIdComparator;
import com.torrotro.deployit.engine.api.RoleService;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.service.validation.Validator;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Spring MVC Controller for the repository REST API. Performs security permission checks on delete and sorts
 * query results when no pagination is requested.
 */
@Controller
public class DeployitRepositoryResource extends RepositoryResource {

    /**
     * Used only to order unpaginated query results.
     */
    private final ConfigurationItemIdComparator comparator;

    @Autowired
    public DeployitRepositoryResource(RepositoryService repositoryService, Validator validator, RoleService roleService,
                                      WorkDirFactory workDirFactory, ConfigurationItemIdComparator comparator) {
        super(repositoryService, validator, roleService, workDirFactory);
        this.comparator = comparator;
    }

    /**
     * Ids to which IMPORT_REMOVE applies are checked against that permission alone; every other id
     * needs EDIT_REPO instead.
     */
    protected void checkDeletePermission(String id) {
        if (DeployitPermissions.IMPORT_REMOVE.isApplicableTo(id)) {
            checkPermission(DeployitPermissions.IMPORT_REMOVE, id);
        } else {
            checkPermission(PlatformPermissions.EDIT_REPO, id);
        }
    }

    @Override
    public List<ConfigurationItemId> query(Type type, String parent, String ancestor, String namePattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter, long page, long resultPerPage) {
        // Filtering and paging happen in the parent. Paged results keep the parent's order.
        List<ConfigurationItemId> result = super.query(type, parent, ancestor, namePattern, lastModifiedBefore, lastModifiedAfter, page, resultPerPage);
        if (isNoPagination(resultPerPage)) {
            // Sorts the returned list in place, so that list must be mutable.
            sort(result);
        }
        return result;
    }

    private void sort(List<ConfigurationItemId> result) {
        Collections.sort(result, comparator);
    }

    /**
     * Any count of zero or below, such as 0 or -1, counts as no paging.
     */
    private boolean isNoPagination(long resultPerPage) {
        return resultPerPage <= 0;
    }
}
