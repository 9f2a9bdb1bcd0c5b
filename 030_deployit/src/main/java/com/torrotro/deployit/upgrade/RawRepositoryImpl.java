/*
 * Gives upgrade code raw access to repository nodes through a single JCR Session: it reads,
 * creates and deletes nodes by path, finds configuration-item nodes by type with a JCR-SQL2 query,
 * and renames a type by rewriting the type property on each node that query finds. No method here
 * calls session.save(), so the changes stay pending in the session until the caller saves it, as
 * Upgrader does after running a version's upgrades. Each checked RepositoryException is rethrown
 * as the unchecked RuntimeRepositoryException.
 */
package com.torrotro.deployit.upgrade;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.server.api.repository.RawRepository;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import static java.lang.String.format;

/**
 * @see RawRepository
 */
public class RawRepositoryImpl implements RawRepository {

    /**
     * Every operation goes through this one session, so changes made here are seen only by that
     * session until it is saved.
     */
    private Session session;

    /**
     * Query string prefix to query on all CIs.
     */
    public static final String QUERY_PREFIX = "SELECT ci.* FROM [deployit:configurationItem] AS ci WHERE";

    public RawRepositoryImpl(Session session) {
        this.session = session;
    }

    /**
     * @param oldTypeName Id from the old type
     * @param newTypeName New name for that type
     */
    public void renameType(String oldTypeName, String newTypeName) {
        // If no node has the old type, the list is empty and nothing changes.
        List<Node> itemsToRename = findNodesByType(Type.valueOf(oldTypeName));
        for (Node node : itemsToRename) {
            try {
                // Overwrites the type property with the new name as a plain string; the change is
                // pending until the session is saved.
                node.setProperty("$configuration.item.type", newTypeName);
            } catch (RepositoryException re) {
                throw new RuntimeRepositoryException(re);
            }
        }
    }

    /** {@inheritDoc} */
    public Node read(String id) {
        try {
            return session.getNode(id);
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException(e);
        }
    }

    /** {@inheritDoc} */
    public Node create(String id) {
        try {
            // addNode on the root takes a relative path, so the given id is first passed through
            // JcrPathHelper.getIdFromAbsolutePath.
            return session.getRootNode().addNode(JcrPathHelper.getIdFromAbsolutePath(id));
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException(e);
        }
    }

    public void delete(String id) {
        try {
            // removeItem removes whatever node or property sits at that absolute path.
            session.removeItem(id);
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException(e);
        }
    }

    /** {@inheritDoc} */
    public List<Node> findNodesByType(Type ciType) {
        List<Node> result = Lists.newArrayList();
        try {
            // For a type whose string is a.B the query reads "SELECT ci.* FROM
            // [deployit:configurationItem] AS ci WHERE ci.[$configuration.item.type] = 'a.B'".
            QueryManager queryManager = session.getWorkspace().getQueryManager();
            // single quotes are doubled so the type name stays inside the string literal
            Query query = queryManager.createQuery(
                    format("%s ci.[$configuration.item.type] = '%s'", QUERY_PREFIX, ciType.toString().replace("'", "''")), Query.JCR_SQL2);
            // The results are copied into a list so that callers such as renameType can change the
            // nodes after iteration ends.
            QueryResult queryResult = query.execute();
            NodeIterator iterator = queryResult.getNodes();
            while (iterator.hasNext()) {
                result.add(iterator.nextNode());
            }
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException(e);
        }
        return result;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Unchecked wrapper, so the interface methods need not declare RepositoryException.
     */
    public static class RuntimeRepositoryException extends RuntimeException {
        public RuntimeRepositoryException(Throwable cause) {
            super(cause);
        }
    }
}
