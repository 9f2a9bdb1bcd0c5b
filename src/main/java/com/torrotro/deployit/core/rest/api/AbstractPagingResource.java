/*
 * Base for REST resources that page archived tasks: it caps a requested page size at the
 * configured maximum and reports the archive's total match count in a response header. Subclasses
 * call getLimitedPaging first, then pass both the requested and the limited paging to
 * addPagingHeaderIfNeeded.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.config.XldConfig;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.archive.TaskArchive;

import javax.ws.rs.core.Context;

import org.jboss.resteasy.spi.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AbstractPagingResource extends AbstractSecuredResource {
    private static final Logger log = LoggerFactory.getLogger(AbstractPagingResource.class);

    @Context
    private HttpResponse response;

    @Autowired
    private XldConfig config;

    @Autowired
    protected TaskArchive taskArchive;

    protected Paging getLimitedPaging(Paging input) {
        // Sizes of zero or below, or above the maximum, are replaced but the page is kept. With a
        // maximum of 100, a request for 500 becomes 100, while 50 passes through unchanged.
        if (input.resultsPerPage() > 0 && input.resultsPerPage() <= config.restApi().maxPageSize()) {
            return input;
        } else {
            return new Paging(input.page(), config.restApi().maxPageSize());
        }
    }

    protected void addPagingHeaderIfNeeded(Paging paging, Paging limited, ArchivedTaskSearchParameters searchParameters) {
        // add header only if limited paging is actually happening, i.e., paging is needed
        if (limited.resultsPerPage() > 0) {
            int count = taskArchive.countTotalResults(searchParameters);
            // Warns only when the caller asked for no paging (size zero or less) yet more rows
            // match than the cap returns.
            if (paging.resultsPerPage() <= 0 && count > limited.resultsPerPage()) {
                log.warn("Limiting total number of results {} to maximum {}", count, limited.resultsPerPage());
            }
            response.getOutputHeaders().putSingle(Paging.X_TOTAL_COUNT_HEADER(), count);
        }
    }

    public void setConfig(XldConfig config) {
        this.config = config;
    }

    public void setResponse(HttpResponse response) {
        this.response = response;
    }
}
