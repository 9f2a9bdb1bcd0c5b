/*
 * Manages repository users through the Jackrabbit user manager, reached from the JCR session that
 * JcrTemplate hands to each callback. Every operation runs in its own jcrTemplate.execute call and
 * casts the session to JackrabbitSession to get the UserManager, so the service holds no state
 * beyond the template. Reading, password changes and deletion share getUser, which raises distinct
 * exceptions for an unknown name and for a group. Authenticate does its own lookup, reports each
 * failure as AuthenticationFailureException, and compares the stored hashed credentials with the
 * supplied password.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.security.authentication.AuthenticationFailureException;
import com.torrotro.deployit.security.authentication.UserAlreadyExistsException;
import com.torrotro.overthere.util.OverthereUtils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Credentials;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.AuthorizableExistsException;
import org.apache.jackrabbit.api.security.user.Query;
import org.apache.jackrabbit.api.security.user.QueryBuilder;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.core.security.authentication.CryptedSimpleCredentials;

/**
 * The session passed in by jcrTemplate must be a JackrabbitSession, or every cast in the callbacks
 * fails with ClassCastException.
 */
public class JackrabbitUserService implements UserService {

    private final JcrTemplate jcrTemplate;

    public JackrabbitUserService(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    @Override
    public long countUsers(String q) {
        // Counting is not supported by this implementation
        return -1;
    }

    @Override
    public void create(final String username, final String password) {
        this.jcrTemplate.execute(new JcrCallback<Void>() {
            public Void doInJcr(Session session) throws RepositoryException {
                UserManager um = ((JackrabbitSession) session).getUserManager();
                try {
                    // Jackrabbit raises AuthorizableExistsException for an ID that is already
                    // taken, and it is turned into the service's own UserAlreadyExistsException so
                    // callers need no Jackrabbit types.
                    um.createUser(username, password);
                } catch (AuthorizableExistsException e) {
                    throw new UserAlreadyExistsException(username);
                }
                return null;
            }
        });
    }

    @Override
    public RepoUser read(final String username) {
        return this.jcrTemplate.execute(new JcrCallback<RepoUser>() {
            @Override
            public RepoUser doInJcr(Session session) throws RepositoryException {
                User u = getUser(username, session);
                // Only the ID and the admin flag are copied into RepoUser, so the result holds no
                // reference to the session once the callback returns.
                return new RepoUser(u.getID(), u.isAdmin());
            }
        });
    }

    @Override
    public List<String> listUsernames() {
        return listUsernames(null, null, null);
    }

    @Override
    public List<String> listUsernames(String q, Paging p, Ordering o) {
        return this.jcrTemplate.execute(new JcrCallback<List<String>>() {
            public List<String> doInJcr(Session session) throws RepositoryException {
                UserManager um = ((JackrabbitSession) session).getUserManager();
                Iterator<Authorizable> authorizables = um.findAuthorizables(new Query() {

                    @Override
                    public <T> void build(QueryBuilder<T> builder) {
                        // Selecting on User returns every user authorizable and leaves groups out.
                        builder.setSelector(User.class);
                    }

                });
                List<String> names = new ArrayList<String>();
                while (authorizables.hasNext()) {
                    // The principal name is collected, not the ID, and the anonymous principal is
                    // skipped so it never shows up in the list.
                    String name = authorizables.next().getPrincipal().getName();
                    if ("anonymous".equals(name)) {
                        continue;
                    }
                    names.add(name);
                }

                return names;
            }
        });
    }

    @Override
    public void modifyPassword(final String username, final String newPassword) {
        this.jcrTemplate.execute(new JcrCallback<Void>() {
            public Void doInJcr(Session session) throws RepositoryException {
                User u = getUser(username, session);
                // This form sets the new password without checking the current one.
                u.changePassword(newPassword);
                return null;
            }
        });
    }

    @Override
    public void modifyPassword(final String username, final String newPassword, final String oldPassword) {
        this.jcrTemplate.execute(new JcrCallback<Void>() {
            public Void doInJcr(Session session) throws RepositoryException {
                User u = getUser(username, session);
                try {
                    // Jackrabbit checks oldPassword against the stored hash before it sets the new
                    // one. A RepositoryException from a mismatch or from any other repository
                    // error becomes IllegalArgumentException here, while the other methods let it
                    // leave the callback unchanged.
                    u.changePassword(newPassword, oldPassword);
                } catch (RepositoryException e) {
                    throw new IllegalArgumentException(e);
                }
                return null;
            }
        });
    }

    @Override
    public void delete(final String username) {
        this.jcrTemplate.execute(new JcrCallback<Void>() {
            public Void doInJcr(Session session) throws RepositoryException {
                User u = getUser(username, session);
                u.remove();
                return null;
            }
        });
    }

    public void authenticate(final String username, final String password) throws AuthenticationFailureException {
        // The jcr_admin account is refused before any lookup, and the name is compared
        // case-insensitively, so "JCR_Admin" is refused as well.
        if ("jcr_admin".equals(username.toLowerCase())) {
            throw new AuthenticationFailureException("Cannot authenticate [%s]", username);
        }
        this.jcrTemplate.execute(new JcrCallback<Void>() {
            public Void doInJcr(Session session) throws RepositoryException {
                UserManager um = ((JackrabbitSession) session).getUserManager();
                Authorizable authorizable = um.getAuthorizable(username);
                if (authorizable == null || authorizable.isGroup()) {
                    // An unknown user or a group gets the same exception type as a wrong password.
                    throw new AuthenticationFailureException("Cannot authenticate [%s],", username);
                }
                User user = (User) authorizable;

                // In Jackrabbit a user's credentials hold the hashed password as
                // CryptedSimpleCredentials, which validateCredentials expects.
                Credentials credentials = user.getCredentials();
                validateCredentials(credentials, username, password);
                return null;
            }
        });
    }

    /**
     * An unknown name gives NotFoundException and a group gives IllegalStateException, so callers
     * of read, both modifyPassword forms and delete can tell the two cases apart.
     */
    private User getUser(String username, Session session) throws RepositoryException {
        UserManager um = ((JackrabbitSession) session).getUserManager();
        Authorizable authorizable = um.getAuthorizable(username);
        if (authorizable == null) {
            throw new NotFoundException("No such user: " + username);
        }
        if (authorizable.isGroup()) {
            throw new IllegalStateException("Principal " + username + " is not a user");
        }
        return (User) authorizable;
    }

    private void validateCredentials(Credentials credentials, String username, String password) {
        // Only CryptedSimpleCredentials can compare a plain password with the stored hash, so this
        // state check comes before the cast below.
        OverthereUtils.checkState(credentials instanceof CryptedSimpleCredentials, "Should have an instance of CryptedSimpleCredentials");
        try {
            // matches hashes the supplied password with the stored algorithm and salt, then
            // compares the result with the stored hash. For example, if the stored hash for "bob"
            // was made from "s3cret", only the password "s3cret" passes.
            if (!((CryptedSimpleCredentials)credentials).matches(new SimpleCredentials(username, password.toCharArray()))) {
                throw new AuthenticationFailureException("Wrong credentials supplied for user [%s]", username);
            }
        } catch (NoSuchAlgorithmException e) {
            // A missing hash algorithm or character encoding is also wrapped, so callers of
            // authenticate deal with one failure type.
            throw new AuthenticationFailureException(e);
        } catch (UnsupportedEncodingException e) {
            throw new AuthenticationFailureException(e);
        }
    }
}
