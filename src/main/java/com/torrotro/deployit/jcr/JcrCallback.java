package com.torrotro.deployit.jcr;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/** Work done in a JCR session that JcrTemplate opens or finds bound to the thread. */
public interface JcrCallback<T> {
    T doInJcr(Session session) throws RepositoryException;
}
