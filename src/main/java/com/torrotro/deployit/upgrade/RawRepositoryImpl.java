/*
 * Gives upgrade code direct access to configuration item nodes through one JCR Session kept for
 * the object's life. Nodes are read, created and deleted by path, and renameType uses
 * findNodesByType's JCR-SQL2 query to find nodes to retype. Each RepositoryException is rethrown
 * inside the unchecked RuntimeRepositoryException. Nothing here saves the session, so the caller
 * must persist changes.
 */
package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.PathHelper;
import com.torrotro.deployit.server.api.repository.RawRepository;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

public class RawRepositoryImpl implements RawRepository {
    private Session session;
    /**
     * Selects every deployit:configurationItem node under the alias ci, so a WHERE clause can be
     * appended.
     */
    public static final String QUERY_PREFIX = "SELECT ci.* FROM [deployit:configurationItem] AS ci";

    public RawRepositoryImpl(Session newSession) {
        session = newSession;
    }

    public void renameType(String oldTypeName, String newTypeName) {
        final List<Node> list = findNodesByType(Type.valueOf(oldTypeName));
        for (Node node : list) {
            try {
                // If any node fails, the loop stops and the nodes already changed stay modified in
                // the session.
                node.setProperty("$configuration.item.type", newTypeName);
            } catch (RepositoryException e) {
                throw new RuntimeRepositoryException(e);
            }
        }
    }

    public Node read(String id) {
        try {
            // The id is used as an absolute path; a missing node surfaces as a wrapped
            // RepositoryException.
            return session.getNode(id);
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException(e);
        }
    }

    public Node create(String id) {
        try {
            // The new node goes directly under the root, named by whatever PathHelper derives from
            // id.
            return session.getRootNode().addNode(PathHelper.getIdFromAbsolutePath(id));
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException(e);
        }
    }

    public void delete(String id) {
        try {
            session.removeItem(id);
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException(e);
        }
    }

    public List<Node> findNodesByType(Type type) {
        List<Node> list = new ArrayList<Node>();
        QueryManager queryManager;
        try {
            queryManager = session.getWorkspace().getQueryManager();
            // The type name is passed as a bind variable rather than concatenated into the query
            Query q = queryManager.createQuery(QUERY_PREFIX + " WHERE ci.[$configuration.item.type] = $type",
                    Query.JCR_SQL2);
            // Fills $type with the type's string form.
            q.bindValue("type", session.getValueFactory().createValue(type.toString()));
            QueryResult qr = q.execute();
            NodeIterator nodeIterator = qr.getNodes();
            // Copies every match into the list; no match yields an empty list, not null.
            while (nodeIterator.hasNext()) {
                Node current = nodeIterator.nextNode();
                list.add(current);
            }
            return list;
        } catch (RepositoryException re) {
            throw new RuntimeRepositoryException(re);
        }
    }

    public Session getSession() {
        return session;
    }

    /**
     * Keeps the original exception as its cause.
     */
    public static class RuntimeRepositoryException extends RuntimeException {
        public RuntimeRepositoryException(Throwable cause) {
            super(cause);
        }
    }
}
