package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

/**
 * Exception that is thrown when a task is not found in the given location
 */
@HttpResponseCodeResult(statusCode = 404)
public class TaskNotFoundException extends DeployitException {


    /**
     * Maps to HTTP 404. For location "archive" and id "t1" the message reads "The task with id
     * [t1] could not be found in the archive".
     */
    public TaskNotFoundException(String location, String id) {
        super(String.format("The task with id [%s] could not be found in the %s", id, location));
    }

}
