/*
 * Manages repository users through the Jackrabbit user manager, which it reaches by casting each
 * session to JackrabbitSession, so a non-Jackrabbit session fails with ClassCastException. Every
 * public method wraps its work in a JcrCallback and hands it to the injected JcrTemplate, which
 * supplies the Session. read, modifyPassword and delete share getUser. getUser turns a missing
 * principal into NotFoundException and a group into IllegalStateException before anything is read
 * or changed.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;

import java.io.IOException;

import javax.jcr.AccessDeniedException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.User;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JcrUserService implements UserService {

    @Autowired
    private JcrTemplate jcrTemplate;

    @Override
    public void create(final String principal, final String password) {
        // Unlike the other methods, create does not go through getUser, so no existence or group
        // check runs before createUser.
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(final Session session) throws IOException, RepositoryException {
                ((JackrabbitSession) session).getUserManager().createUser(principal, password);
                return null;
            }
        });

    }

    @Override
    public JcrUser read(final String principal) {
        return jcrTemplate.execute(new JcrCallback<JcrUser>() {
            @Override
            public JcrUser doInJcr(final Session session) throws IOException, RepositoryException {
                final User user = getUser(principal, session);
                // Only the ID and the admin flag are copied into JcrUser, so the result holds no
                // reference to the session-bound User object.
                return new JcrUser(user.getID(), user.isAdmin());
            }
        });
    }

    @Override
    public void modifyPassword(final String principal, final String newPassword) {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(final Session session) throws IOException, RepositoryException {
                User user = getUser(principal, session);
                user.changePassword(newPassword);
                return null;
            }
        });
    }

    @Override
    public void delete(final String principal) {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(final Session session) throws IOException, RepositoryException {
                getUser(principal, session).remove();
                return null;
            }
        });
    }

    /**
     * A null authorizable means no user or group has that ID. Groups are rejected because only a
     * User supports changePassword and the cast below, which relies on this check.
     */
    private User getUser(String principal, Session session) throws AccessDeniedException, UnsupportedRepositoryOperationException, RepositoryException {
        Authorizable authorizable = ((JackrabbitSession) session).getUserManager().getAuthorizable(principal);
        if (authorizable == null) {
            throw new NotFoundException("No such user: " + principal);
        } else if (authorizable.isGroup()) {
            throw new IllegalStateException("Principal " + principal + " is not a user");
        }
        User user = (User) authorizable;
        return user;
    }
}
