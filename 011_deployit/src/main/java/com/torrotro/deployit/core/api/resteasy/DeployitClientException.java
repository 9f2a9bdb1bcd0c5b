/*
 * Unchecked exception whose toString() yields only the message, without the class name.
 */
package com.torrotro.deployit.core.api.resteasy;

public class DeployitClientException extends RuntimeException {
    public DeployitClientException(String reason) {
        super(reason);
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
