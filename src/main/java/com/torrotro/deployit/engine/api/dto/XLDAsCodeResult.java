package com.torrotro.deployit.engine.api.dto;

/**
 * The outcome of applying or generating DevOps-as-Code YAML: success flag, message, the YAML or
 * response produced, and the stack trace of a failure.
 */
public class XLDAsCodeResult extends AbstractDto {

    private final boolean success;
    private final String message;
    private final String result;
    private final String error;

    public XLDAsCodeResult(boolean success, String message, String result, String error) {
        this.success = success;
        this.message = message;
        this.result = result;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }
}
