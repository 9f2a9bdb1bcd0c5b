/*
 * Unchecked wrapper that keeps the RepositoryException as its cause.
 */
package com.torrotro.deployit.jcr;

import javax.jcr.RepositoryException;

public class RuntimeRepositoryException extends RuntimeException {
    public RuntimeRepositoryException(String msg, RepositoryException t) {
        super(msg, t);
    }
}
