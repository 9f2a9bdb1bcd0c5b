package com.torrotro.deployit.jcr;

import com.torrotro.deployit.DeployitConfiguration;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.authentication.AuthenticationFailureException;

import java.io.IOException;

import javax.jcr.AccessDeniedException;
import javax.jcr.LoginException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Template that manages JCR sessions and provides uniform exception handling.
 * <p/>
 * Users should implement {@link JcrCallback} which defines the actual JCR logic, but
 * not worry about overhead like session handling, exception handling, and cleanup.
 *
 */
@Component
public class JcrTemplate {
    private final Repository repository;

    /**
     * Holds the session bound by login() and cleared by logout(); execute reuses it on the same
     * thread while it is live.
     */
    private static final ThreadLocal<Session> SESSION_STORE = new ThreadLocal<>();
    private static final Logger logger = LoggerFactory.getLogger(JcrTemplate.class);

    @Autowired
    public JcrTemplate(Repository repository) {
        this.repository = repository;
    }

    /**
     * Executes the supplied callback in a context where the provided JCR session is available. If no session has been explicitly
     * loaded to this thread, one will be created from the {@link Repository} used to initialize this template,
     * and the ephemeral session will be logged out and discarded after this method is done.
     *
     * @param callback Callback to execute against a JCR session
     * @return The result of the callback.
     */
    public final <T> T execute(JcrCallback<T> callback) throws RuntimeIOException, RuntimeRepositoryException {
        Session session = SESSION_STORE.get();
        boolean createSession = false;
        if (session == null) {
            logger.debug("Did not find an existing session, creating a session for one JCR request.");
            createSession = true;
        } else if (!session.isLive()) {
            logger.debug("Existing session is no longer live, creating a session for one JCR request.");
            createSession = true;
        }

        if (createSession) {
            try {
                // Ephemeral sessions always log in as admin with the configured admin password.
                SimpleCredentials credentials = new SimpleCredentials("admin", DeployitConfiguration.getInstance().getAdminPassword().toCharArray());
                session = repository.login(credentials);
                try {
                    return callback.doInJcr(session);
                } finally {
                    // Logout runs in finally, so the ephemeral session is closed even when the
                    // callback throws. The exception is then mapped by the catches below.
                    Session returnedSession = session;
                    session = null;
                    returnedSession.logout();
                }
            } catch (AccessDeniedException e) {
                throw PermissionDeniedException.withMessage("Failed to complete your request.", e);
            } catch (LoginException e) {
                throw new AuthenticationFailureException(e, "Incorrect credentials for user %s, did you forget to update the password in the deployit configuration file?", "admin");
            } catch (RepositoryException e) {
                throw new RuntimeRepositoryException(e.toString(), e);
            } catch (IOException e) {
                throw new RuntimeIOException(e);
            }
        } else {
            // Here AccessDeniedException, being a RepositoryException, surfaces as
            // RuntimeRepositoryException rather than PermissionDeniedException.
            try {
                return callback.doInJcr(session);
            }
            catch (IOException e) {
                throw new RuntimeIOException(e);
            } catch (RepositoryException e) {
                throw new RuntimeRepositoryException(e.toString(), e);
            }
        }
    }

    /**
     * Expects an Authentication in the Spring Security context. The JCR session still opens as
     * admin whatever the user is. Pair each call with logout() on the same thread.
     */
    public void login() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if(auth.isAuthenticated() == false) {
            logger.error("Didn't get an authenticated request!", auth);
            throw new AuthenticationFailureException("User was not yet logged in...");
        }
        else {
            logger.debug("Logged in: {}", auth.getName());
        }
        SimpleCredentials credentials = new SimpleCredentials("admin", DeployitConfiguration.getInstance().getAdminPassword().toCharArray());
        try {
            Session session = repository.login(credentials);
            SESSION_STORE.set(session);
        } catch (AccessDeniedException e) {
            throw PermissionDeniedException.withMessage("Failed to complete your request.", e);
        } catch (LoginException e) {
            throw new AuthenticationFailureException(e, "Couldn't login to the repository", e);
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
            SESSION_STORE.remove();
        }
        else {
            // The throwaway exception only supplies a stack trace that locates the redundant
            // caller.
            logger.warn("Superfluous logout call found.", new RuntimeException());
        }
    }
}
