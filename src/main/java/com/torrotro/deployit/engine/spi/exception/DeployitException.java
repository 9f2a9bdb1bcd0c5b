package com.torrotro.deployit.engine.spi.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * User-friendly exception holding one or more messages, joined by newlines in getMessage. Messages
 * with arguments are String.format patterns; a single message is taken verbatim. One made from an entity
 * (a deployment with its validation messages, say) answers with that entity.
 */
@SuppressWarnings("serial")
@HttpResponseCodeResult
public class DeployitException extends RuntimeException {

    private final List<String> errors = new ArrayList<>();

    private Object entity;

    public DeployitException() {
    }

    public DeployitException(String message) {
        errors.add(message);
    }

    public DeployitException(String message, Object... args) {
        add(message, args);
    }

    public DeployitException(Object entity) {
        this.entity = entity;
    }

    public Object getEntity() {
        return entity;
    }

    public DeployitException(Throwable cause) {
        super(cause);
    }

    public DeployitException(Throwable cause, String message, Object... args) {
        super(cause);
        add(message, args);
    }

    public void add(String message, Object... args) {
        errors.add(String.format(message, args));
    }

    @Override
    public String getMessage() {
        if (errors.isEmpty() && getCause() != null) {
            return super.getMessage();
        }
        return String.join("\n", errors);
    }
}
