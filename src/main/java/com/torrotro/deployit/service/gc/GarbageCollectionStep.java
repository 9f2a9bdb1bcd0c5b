/*
 * Deployment step that compacts the Jackrabbit data store by running its garbage collector, which
 * marks the data still in use and then sweeps the rest. The gcInProgress flag shared through the
 * constructor is set to true before the run starts.
 */
package com.torrotro.deployit.service.gc;

import com.torrotro.deployit.plugin.api.execution.ExecutionContext;
import com.torrotro.deployit.plugin.api.execution.Step;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.api.management.DataStoreGarbageCollector;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GarbageCollectionStep implements Step<ExecutionContext> {

    private Repository repository;
    private AtomicBoolean gcInProgress;

    public GarbageCollectionStep(Repository repository, AtomicBoolean gcInProgress){
        this.repository = repository;
        this.gcInProgress = gcInProgress;
    }

    @Override
    public String getDescription() {
        return "Running garbage collection on the repository";
    }

    @Override
    public Result execute(ExecutionContext context) throws Exception {
        logger.info("Running garbage collector to compact the DataStore");

        gcInProgress.set(true);
        try {
            Session session = repository.login(new SimpleCredentials("anonymous", "".toCharArray()));
            try {
                // The repository must be a Jackrabbit RepositoryImpl for this cast; the collector
                // is closed before the session is logged out.
                DataStoreGarbageCollector gc = ((RepositoryImpl) repository).createDataStoreGarbageCollector();
                try {
                    // mark must come before sweep, which removes data that was not marked as in
                    // use.
                    gc.mark();
                    gc.sweep();

                } finally {
                    gc.close();
                }
            } finally {
                session.logout();
            }
            logger.info("Garbage collector completed");
        } catch (RepositoryException e) {
            logger.error("Cannot run the gargage collector", e);
        }
        // A RepositoryException is only logged, so the step reports Success even when collection
        // failed.
        return Result.Success;
    }


    private static final Logger logger = LoggerFactory.getLogger(GarbageCollectionStep.class);

}
