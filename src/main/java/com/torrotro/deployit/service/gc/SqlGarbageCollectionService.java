package com.torrotro.deployit.service.gc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Repository garbage collection on the SQL repository: its rows are deleted with their CI (foreign
 * keys hold every reference), so a run finds nothing to collect.
 */
@Service
public class SqlGarbageCollectionService implements GarbageCollectionService {

    private static final Logger logger = LoggerFactory.getLogger(SqlGarbageCollectionService.class);

    @Override
    public void runGarbageCollector() {
        logger.info("Repository garbage collection: the SQL repository keeps no unreferenced data.");
    }
}
