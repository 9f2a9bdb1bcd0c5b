package com.torrotro.deployit.core.rest.api.support;

import com.torrotro.deployit.engine.api.dto.Paging;
import org.jboss.resteasy.spi.HttpResponse;

/** Paged listings tell the total number of results in a response header. */
public final class PaginationSupport {
    private PaginationSupport() {
    }

    public static void addTotalCountHeader(long total, HttpResponse response) {
        response.getOutputHeaders().putSingle(Paging.X_TOTAL_COUNT_HEADER(), String.valueOf(total));
    }
}
