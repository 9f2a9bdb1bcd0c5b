/*
 * Unchecked wrapper that JcrTemplate throws around a checked JCR RepositoryException, which is
 * kept as the cause.
 */
package com.torrotro.deployit.jcr;

import javax.jcr.RepositoryException;

public class RuntimeRepositoryException extends RuntimeException {
    public RuntimeRepositoryException(String message, RepositoryException cause) {
        super(message, cause);
    }
}
