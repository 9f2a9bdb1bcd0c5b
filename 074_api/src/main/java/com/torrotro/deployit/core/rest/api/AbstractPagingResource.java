/*
 * Bounds the page size a REST client asks for and, when a page size applies, reports how many
 * archived tasks match a search in a response header. Callers first clamp their paging with
 * getLimitedPaging, then pass both the requested and the clamped paging to
 * addPagingHeaderIfNeeded, which counts through the task archive and writes to the injected
 * per-request response.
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


    /**
     * Check whether the result is in bounds. If not the configured maximum page size is used.
     */
    protected Paging getLimitedPaging(Paging input) {
        // With a maximum of 100, a request for 20 per page is kept as is, while 0, -1 or 500
        // become 100 on the same page number.
        if (input.resultsPerPage() > 0 && input.resultsPerPage() <= config.restApi().maxPageSize()) {
            return input;
        } else {
            return new Paging(input.page(), config.restApi().maxPageSize());
        }
    }

    protected void addPagingHeaderIfNeeded(Paging paging, Paging limited, ArchivedTaskSearchParameters searchParameters) {
        if (limited.resultsPerPage() > 0) {
            int count = taskArchive.countTotalResults(searchParameters);

            // Warns only when the client asked for no paging yet the total exceeds one clamped
            // page.
            if (paging.resultsPerPage() <= 0 && count > limited.resultsPerPage()) {
                log.warn("Limiting total number of results {} to maximum {}",
                        count,
                        limited.resultsPerPage());
            }

            response.getOutputHeaders().putSingle(Paging.X_TOTAL_COUNT_HEADER(), count);
        }
    }


}
