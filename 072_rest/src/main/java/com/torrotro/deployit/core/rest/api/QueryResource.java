/*
 * Serves configuration item queries over REST: listing and searching ids, reading several items at
 * once and comparing items against a reference. Every path filters results through the READ
 * permission handler, so a caller only sees or reads items their permission allows. Search
 * criteria come from SearchParameterFactory, the repository service supplies item data, and the
 * DtoReader functions convert between item data and API id DTOs. Results are wrapped in an ok
 * response from ResponseFactory.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.torrotro.deployit.core.api.QueryProxy;
import com.torrotro.deployit.core.api.dto.Comparison;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDtos;
import com.torrotro.deployit.core.api.dto.ConfigurationItemId;
import com.torrotro.deployit.core.api.dto.ConfigurationItemIds;
import com.torrotro.deployit.core.api.dto.PropertyValue;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.service.comparison.Comparator;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.google.common.collect.Lists.transform;
import static com.torrotro.deployit.core.rest.api.DtoReader.ciDataToCiId;
import static com.torrotro.deployit.core.rest.api.DtoReader.ciIdToCiData;
import static com.torrotro.deployit.core.rest.api.SearchParameterFactory.createSearchParam;

@Controller
public class QueryResource implements QueryProxy {

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private ConfigurationItemDtoWriter dtoWriter;

    @Autowired
    private Comparator comparator;

    @Override
    public Response list(@QueryParam("typeName") String typeName,
                         @QueryParam("archetype") boolean archetype,
                         @QueryParam("page") long page,
                         @QueryParam("resultsPerPage") long resultPerPage,
                         @QueryParam("property") List<PropertyValue> values,
                         String parent, String id) {
        SearchParameters searchParam = createSearchParam(typeName, page, resultPerPage, values, parent, id);
        ConfigurationItemIds dto = new ConfigurationItemIds();
        // Collections2 filter and transform are lazy views; the permission check and id conversion
        // only run when addAll iterates them.
        Collection<ConfigurationItemId> filter = Collections2.transform(Collections2.filter(repositoryService.list(searchParam), hasReadRight), ciDataToCiId);
        dto.getConfigurationItemIds().addAll(filter);
        return ResponseFactory.ok(dto).build();
    }

    /**
     * Checks READ permission on an item's id; listing, bulk reads and search all use it so they
     * share one rule.
     */
    public static final Predicate<ConfigurationItemData> hasReadRight = new Predicate<ConfigurationItemData>() {
        @Override
        public boolean apply(ConfigurationItemData input) {
            return Permission.READ.getPermissionHandler().hasPermission(input.getId());
        }
    };

    /**
     * Same READ check as hasReadRight, but on a raw id string, as compare receives plain ids.
     */
    private static final Predicate<String> hasReadRightOnId = new Predicate<String>() {
        @Override
        public boolean apply(String input) {
            return Permission.READ.getPermissionHandler().hasPermission(input);
        }
    };

    @Override
    public Response readMultiple(ConfigurationItemIds configurationItemIds) {
        ConfigurationItemDtos result = new ConfigurationItemDtos();

        // Each requested id is converted to item data and then checked for READ permission; ids
        // the caller cannot read are silently dropped.
        Collection<ConfigurationItemData> datas = Collections2.filter(Lists.transform(configurationItemIds.getConfigurationItemIds(), ciIdToCiData), hasReadRight);

        for (ConfigurationItemData data : datas) {
            // A failure to read or write one item is logged and skipped, so the response may hold
            // fewer items than were readable, but one bad item does not fail the whole request.
            try {
                ConfigurationItem entity = repositoryService.read(data.getId());
                result.add(dtoWriter.write(entity));
            } catch (RuntimeException re) {
                logger.error("Could not read configuration item [{}]", data);
                logger.error("Exception was: ", re);
            }
        }
        return ResponseFactory.ok(result).build();
    }

    @Override
    public Response compare(String reference, List<String> ids) {
        // An unreadable reference returns an empty comparison instead of an error.
        if (!hasReadRightOnId.apply(reference)) {
            return ResponseFactory.ok(Comparison.from(ArrayListMultimap.<String, String>create())).build();
        }
        ConfigurationItem referenceEntity = repositoryService.read(reference);
        // Ids are filtered and copied eagerly, so each permission check runs only once.
        List<String> readableIds = Lists.newArrayList(Collections2.filter(ids, hasReadRightOnId));

        // Lists.transform is a lazy view, so each item is read from the repository only when the
        // comparator accesses it.
        ListMultimap<String, String> multimap = comparator.compare(referenceEntity, transform(readableIds, new Function<String, ConfigurationItem>() {
            @Override
            public ConfigurationItem apply(String input) {
                return repositoryService.read(input);
            }
        }));

        return ResponseFactory.ok(Comparison.from(multimap)).build();
    }

    @Override
    public Response search(@QueryParam("typeName") String typeName,
                           @QueryParam("before") Date date) {
        logger.info("Searching for all [{}] with last modified before [{}]", typeName, date);
        SearchParameters searchParam = createSearchParam(typeName, 0, -1, Lists.<PropertyValue>newArrayList());
        // The before restriction applies only when a date is given.
        if (date != null) {
            searchParam.setBefore(date.getCalendar());
        }

        List<ConfigurationItemData> ids = Lists.newArrayList(Collections2.filter(repositoryService.list(searchParam), hasReadRight));
        logger.debug("Found ids: {}", ids);

        return ResponseFactory.ok(new ConfigurationItemIds(transform(ids, ciDataToCiId))).build();
    }

    private static final Logger logger = LoggerFactory.getLogger(QueryResource.class);
}
