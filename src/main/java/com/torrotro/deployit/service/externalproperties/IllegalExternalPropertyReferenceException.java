/*
 * Checked exception that ExternalValueProvider.resolve declares for an invalid external property
 * reference; its four constructors mirror the message and cause combinations of Exception.
 */
package com.torrotro.deployit.service.externalproperties;

public class IllegalExternalPropertyReferenceException extends Exception {
    public IllegalExternalPropertyReferenceException() {
    }

    public IllegalExternalPropertyReferenceException(String message) {
        super(message);
    }

    public IllegalExternalPropertyReferenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public IllegalExternalPropertyReferenceException(Throwable cause) {
        super(cause);
    }
}
