/*
 * Manages user accounts held in the content repository. Each operation wraps its work in a
 * JcrCallback that jcrTemplate executes with a Session, and the callback casts that session to
 * JackrabbitSession to reach its UserManager. Reading, both password changes and deletion first
 * resolve the name through getUser, which rejects unknown names and groups before anything is read
 * or changed. Creation skips that lookup and calls the UserManager directly.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;

import javax.jcr.AccessDeniedException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JcrUserService implements UserService {

    @Autowired
    private JcrTemplate jcrTemplate;

    /**
     * No lookup is made first, so handling a name that already exists is left to createUser.
     */
    public void create(final String username, final String password) {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                // The cast assumes the template supplies a Jackrabbit session; any other Session
                // type fails here with a ClassCastException.
                UserManager um = ((JackrabbitSession) session).getUserManager();
                um.createUser(username, password);
                // The callback is typed Object only to satisfy the template, and the result is
                // discarded.
                return null;
            }
        });
    }

    @Override
    public JcrUser read(final String username) {
        return jcrTemplate.execute(new JcrCallback<JcrUser>() {
            @Override
            public JcrUser doInJcr(Session session) throws RepositoryException {
                User u = getUser(username, session);

                // Only the ID and the admin flag are carried into the returned JcrUser.
                return new JcrUser(u.getID(), u.isAdmin());
            }
        });
    }

    public void modifyPassword(final String username, final String newPassword) {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                User u = getUser(username, session);
                // This overload sets the password without checking the current one.
                u.changePassword(newPassword);
                return null;
            }
        });
    }

    public void modifyPassword(final String username, final String newPassword, final String oldPassword) {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                User u = getUser(username, session);
                // The two-argument Jackrabbit changePassword takes the old password as well, so it
                // can be checked before the new one is set.
                u.changePassword(newPassword, oldPassword);
                return null;
            }
        });
    }

    public void delete(final String username) {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                User u = getUser(username, session);
                u.remove();
                return null;
            }
        });
    }

    /**
     * Resolves a name to a User, or throws before any change is made, so every caller works only
     * on an existing non-group account.
     */
    private User getUser(String username, Session session) throws AccessDeniedException, UnsupportedRepositoryOperationException, RepositoryException {
        UserManager um = ((JackrabbitSession) session).getUserManager();
        Authorizable authorizable = um.getAuthorizable(username);
        if(authorizable == null) {
            // A null lookup means no user or group has that name; throwing here stops the cast
            // below from ever seeing null.
            throw new NotFoundException("No such user: " + username);
        }
        if(authorizable.isGroup()) {
            // Groups are found by the same lookup, and casting one to User would fail, so they are
            // rejected with a clear message.
            throw new IllegalStateException("Principal "+username + " is not a user");
        }
        User u = (User)authorizable;
        return u;
    }
}
