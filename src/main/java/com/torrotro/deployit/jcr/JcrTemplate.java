/*
 * Runs JCR callbacks against a Repository, either inside a session the current thread opened with
 * login() or inside a short-lived session opened and closed around the single call. login(),
 * isLoggedIn() and logout() manage that per-thread session, so a caller that wants several
 * requests to share one session must call login() before them and logout() afterwards on the same
 * thread. JCR checked exceptions are translated into PermissionDeniedException,
 * AuthenticationFailureException or RuntimeRepositoryException.
 */
package com.torrotro.deployit.jcr;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.authentication.AuthenticationFailureException;

import javax.jcr.AccessDeniedException;
import javax.jcr.Credentials;
import javax.jcr.LoginException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JcrTemplate {
    private final Repository repository;
    private final ServerConfiguration config;
    /**
     * Static, so the thread's session is shared by every JcrTemplate instance used on that thread.
     */
    private static final ThreadLocal<Session> SESSION_STORE = new ThreadLocal<Session>();

    private static final Logger logger = org.slf4j.LoggerFactory.getLogger(JcrTemplate.class);

    @Autowired
    public JcrTemplate(final Repository repository, final ServerConfiguration config) {
        this.repository = repository;
        this.config = config;
    }

    /**
     * If no session is in the store, creates a new one. Otherwise uses the existing one in the store. Either way,
     * ensures that the session is closed (for a newly created session) or remains in the store (in case an existing
     * session was retrieved from the store).
     */
    public final <T> T execute(JcrCallback<T> callback) throws RuntimeRepositoryException {
		return execute(callback, false);
    }

    /**
     * Passing true forces a separate admin session even when the thread holds a live one; that
     * session is closed after the callback and is never put in the store.
     */
    public final <T> T execute(JcrCallback<T> callback, boolean createNewSession) throws RuntimeRepositoryException {
        Session session = SESSION_STORE.get();
        if (!createNewSession) {
            if (session == null) {
                logger.debug("Did not find an existing session, creating a session for one JCR request.");
                createNewSession = true;
            }
            else if (!session.isLive()) {
                logger.debug("Existing session is no longer live, creating a session for one JCR request.");
                createNewSession = true;
            }
        }

        if (createNewSession) {
		    try {
                // The literal user name equals JcrConstants.ADMIN_USERNAME; the password comes
                // from the server configuration.
                SimpleCredentials credentials = new SimpleCredentials("admin", config.getAdminPassword().toCharArray());
                session = repository.login(credentials);
                try {
                    return callback.doInJcr(session);
                } finally {
                    session.logout();
                }
            } catch (AccessDeniedException ade) {
                throw PermissionDeniedException.withMessage("Failed to complete your request.", ade);
            } catch (LoginException le) {
                throw new AuthenticationFailureException(le,
                    "Incorrect credentials for user %s, did you forget to update the password in the deployit configuration file?", JcrConstants.ADMIN_USERNAME);
            } catch (RepositoryException e) {
                throw new RuntimeRepositoryException(e.toString(), e);
            }
        }
        else {
            try {
                // The stored session is not logged out here; it stays owned by the login() and
                // logout() pair.
                return callback.doInJcr(session);
            } catch (RepositoryException e) {
                throw new RuntimeRepositoryException(e.toString(), e);
            }
        }
    }

    public void login() {
        Credentials cred = new SimpleCredentials(JcrConstants.ADMIN_USERNAME, config.getAdminPassword().toCharArray());
        try {
            Session session = repository.login(cred);
            // Binds the session to the calling thread only; other threads still get per-call
            // sessions from execute.
            SESSION_STORE.set(session);
        } catch (AccessDeniedException ade) {
            throw PermissionDeniedException.withMessage("Failed to complete your request.", ade);
        } catch (LoginException le) {
            throw new AuthenticationFailureException(le, "Couldn't login to the repository", le);
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException(e.toString(), e);
        }
    }

    public boolean isLoggedIn() {
        return (SESSION_STORE.get() != null && SESSION_STORE.get().isLive());
    }

    public void logout() {
        if (SESSION_STORE.get() != null) {
            SESSION_STORE.get().logout();
            // Removing the entry drops the thread's reference to the closed session, so
            // isLoggedIn() reports false and a second logout() on this thread logs the warning.
            SESSION_STORE.remove();
        }
        else {
            // The exception is created only to record the caller's stack trace in the log; nothing
            // is thrown.
            logger.warn("Superfluous logout call found.", new RuntimeException());
        }
    }
}
