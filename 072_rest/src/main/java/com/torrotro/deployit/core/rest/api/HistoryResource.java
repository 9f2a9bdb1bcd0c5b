/*
 * Answers a history query for configuration items by turning the REST parameters into repository
 * search parameters, listing the matching entities, keeping only those whose id passes the READ
 * permission handler, and returning the rest as transfer objects in an OK response.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.torrotro.deployit.core.api.HistoryProxy;
import com.torrotro.deployit.core.api.dto.PropertyValue;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.security.permission.Permission;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory.ok;
import static com.torrotro.deployit.core.rest.api.SearchParameterFactory.createSearchParam;

@Controller
public class HistoryResource implements HistoryProxy {

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private ConfigurationItemDtoWriter dtoWriter;


    @Override
    public Response query(String typeName, boolean archetype, long page, long resultPerPage, List<PropertyValue> values, Date at, Date after, Date before) {
        // Paging belongs to the search, so page and resultPerPage apply before the read check
        // below, and a returned page can hold fewer items than resultPerPage.
        SearchParameters searchParameters = createSearchParam(typeName, page, resultPerPage, values, at, after, before);
        // Guava's filter returns a live view, so the predicate runs only when the writer iterates
        // it.
        Collection<ConfigurationItem> entities = Collections2.filter(repositoryService.listEntities(searchParameters), new Predicate<ConfigurationItem>() {
            @Override
            public boolean apply(ConfigurationItem input) {
                return Permission.READ.getPermissionHandler().hasPermission(input.getId());
            }
        });
        // If no item passes the check, the empty collection still goes to the writer and the OK
        // response.
        return ok(dtoWriter.write(entities)).build();
    }

}
