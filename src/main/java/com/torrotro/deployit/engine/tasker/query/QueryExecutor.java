package com.torrotro.deployit.engine.tasker.query;

import java.io.Serializable;

/** Answers the queries registered for it with {@link QueryExecutorHandler#register}. */
public interface QueryExecutor {
    Serializable query(QueryExecutorHandler.QueryPayload payload);
}
