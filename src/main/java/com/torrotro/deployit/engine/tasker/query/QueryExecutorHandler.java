package com.torrotro.deployit.engine.tasker.query;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands a query payload to the executor registered under the payload's class name, where the
 * server answers questions a step asks during execution (for example the command whitelist).
 */
public final class QueryExecutorHandler {

    private static final Logger logger = LoggerFactory.getLogger(QueryExecutorHandler.class);

    private static final Map<String, QueryExecutor> EXECUTORS = new ConcurrentHashMap<>();

    private QueryExecutorHandler() {
    }

    /** A question for the executor registered under this payload's class name. */
    public interface QueryPayload extends Serializable {
        /** Identifies the question, for logging. */
        String key();
    }

    /** Registers the executor under this name; a later registration replaces an earlier one. */
    public static void register(QueryExecutor executor, String name) {
        EXECUTORS.put(name, executor);
    }

    public static Serializable query(QueryPayload payload) {
        QueryExecutor executor = EXECUTORS.get(payload.getClass().getName());
        if (executor == null) {
            throw new IllegalStateException("No query executor registered for " + payload.getClass().getName());
        }
        logger.debug("Answering query {}", payload.key());
        return executor.query(payload);
    }
}
