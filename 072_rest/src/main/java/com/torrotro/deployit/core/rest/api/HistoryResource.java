package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.HistoryProxy;
import com.torrotro.deployit.core.api.dto.PropertyValue;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;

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
        SearchParameters searchParameters = createSearchParam(typeName, page, resultPerPage, values, at, after, before);
        Collection<ConfigurationItem> entities = repositoryService.listEntities(searchParameters);
        return ok(dtoWriter.write(entities)).build();
    }

}
