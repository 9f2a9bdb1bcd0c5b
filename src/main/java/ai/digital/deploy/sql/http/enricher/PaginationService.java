package ai.digital.deploy.sql.http.enricher;

import com.torrotro.deployit.engine.api.dto.Paging;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.jboss.resteasy.spi.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Paging of REST answers: a page never holds more than the server's maximum page size
 * (xl.rest.api.maxPageSize), and a paged answer carries the total count in a response header.
 */
@Service
public class PaginationService {
    private static final Logger logger = LoggerFactory.getLogger(PaginationService.class);

    private final int maxPageSize;

    public PaginationService(@Value("${xl.rest.api.maxPageSize:1000}") int maxPageSize) {
        this.maxPageSize = maxPageSize;
    }

    /** The asked page, or the same page cut to the maximum size (also when everything was asked). */
    public Paging getLimitedPaging(Paging input) {
        if (input.resultsPerPage() > 0 && input.resultsPerPage() <= maxPageSize) {
            return input;
        }
        return new Paging(input.page(), maxPageSize);
    }

    /** Sets a header on the response being written. */
    public BiConsumer<String, Object> toSetHeader(HttpResponse response) {
        return (name, value) -> response.getOutputHeaders().putSingle(name, value);
    }

    /** Counts the results and sets the total-count header when the answer is paged. */
    public void addPagingHeaderIfNeeded(Paging paging, Paging limited, BiConsumer<String, Object> setHeader, Supplier<Integer> count) {
        if (limited.resultsPerPage() > 0) {
            int total = count.get();
            if (paging.resultsPerPage() <= 0 && total > limited.resultsPerPage()) {
                logger.warn("Limiting total number of results {} to maximum {}", total, limited.resultsPerPage());
            }
            setHeader.accept(Paging.X_TOTAL_COUNT_HEADER(), total);
        }
    }

    public void addPagingHeaderIfNeeded(BiConsumer<String, Object> setHeader, Supplier<Integer> count, Paging paging) {
        addPagingHeaderIfNeeded(paging, getLimitedPaging(paging), setHeader, count);
    }
}
