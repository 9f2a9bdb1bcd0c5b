package com.torrotro.deployit.jcr;

import static com.torrotro.deployit.jcr.JcrConstants.ADMIN_PASSWORD;
import static com.torrotro.deployit.jcr.JcrConstants.ADMIN_USERNAME;

import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.security.AuthenticationFailureException;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.UsernameAndPasswordCredentials;

import java.io.IOException;

import javax.jcr.AccessDeniedException;
import javax.jcr.Credentials;
import javax.jcr.LoginException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * The central class for dealing with JCR.
 *
 * Wraps JCR session handling and translates JCR exceptions into runtime exceptions.
 */
@Component
public class JcrTemplate {

    /**
     * Fixed at construction; every session in this template comes from this repository.
     */
    private final Repository repository;

    /**
     * Instantiate a new template with the provided repository.
     *
     * @param repository
     *            the JCR repository to use for obtaining sessions.
     */
    
    @Autowired
    public JcrTemplate(Repository repository) {
        this.repository = repository;
    }

    /**
     * Initialize a session as admin and call the callback with the session.
     * 
     * The method logs in to the repository using the admin credentials and calls the provided
     * callback with the session. After the callback completes successfully <i>or
     * unsuccessfully</i> the session is closed.
     * 
     * This method will provide the admin user credentials to the repository. Use this method when
     * no security context has been set up.
     * 
     * @param <T> return type of the callback 
     * 
     * @param callback
     *            hook to call after obtaining a JCR Session.
     * @return The value returned from the callback.
     */
    public final <T> T executeAsAdmin(JcrCallback<T> callback) {
        // Uses the admin credentials from JcrConstants, for code such as repository setup that
        // runs without a security context.
        return execute(ADMIN_USERNAME, ADMIN_PASSWORD, callback);
    }
    
    
    /**
     * Takes the credentials from the Spring Security context. A missing authentication raises
     * AuthenticationFailureException. An authentication of another type fails the cast with
     * ClassCastException. The password must still be held by the authentication object.
     */
    public final <T> T execute(JcrCallback<T> callback) {
        SecurityContext context = SecurityContextHolder.getContext();
        UsernameAndPasswordCredentials creds = (UsernameAndPasswordCredentials) context.getAuthentication();
        if (creds==null) {
            throw new AuthenticationFailureException();
        }
        return execute(creds.getUsername(), creds.getPassword(), callback);
    }


    /**
     * Initialize a session and call the callback with the session.
     * 
     * The method logs in to the repository using the provided credentials and calls the provided
     * callback with the provided session. After the callback completes successfully <i>or
     * unsuccessfully</i> the session is closed.
     * 
     * @param <T> return type of the callback 
     * 
     * @param username
     *            the username to use for connecting to the repository.
     * @param password
     *            the password to use for the provided username.
     * @param callback
     *            hook to call after obtaining a JCR Session.
     * @return The value returned from the callback.
     * 
     * @throws RuntimeIOException
     *             in case IOExceptions occur during access of the JCR repository.
     * @throws RuntimeRepositoryException
     *             in case any other exception occurs during access of the JCR repository.
     */
    public final <T> T execute(String username, String password, JcrCallback<T> callback) throws RuntimeIOException, RuntimeRepositoryException {
        try {
            // A null password throws NullPointerException here, before login and outside the
            // exception mapping below.
            Credentials creds = new SimpleCredentials(username, password.toCharArray());
            Session session = repository.login(creds);
            // The inner try logs the session out even when the callback throws. A failed login
            // never reaches it, so there is no session to close.
            try {
                return callback.doInJcr(session);
            } finally {
                session.logout();
            }
        } catch (IOException e) {
            throw new RuntimeIOException(e);
            
        } catch (AccessDeniedException ade) {
            // AccessDeniedException and LoginException are subclasses of RepositoryException, so
            // they must be caught before it.
            throw PermissionDeniedException.withMessage("Failed to complete your request.", ade);
        } catch (LoginException le) {
            throw new AuthenticationFailureException(le, "Incorrect credentials for user %s",
                username);
        } catch (RepositoryException e) {
            // Any other JCR failure is wrapped, with the exception's toString() as the message.
            throw new RuntimeRepositoryException(e.toString(), e);
        }
    }
}
