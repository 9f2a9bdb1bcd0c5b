/*
 * Resolves reference values stored on nodes into the nodes they point to. A lookup by identifier
 * is tried first. If that fails and the referring node is a frozen node from version history, the
 * frozen copy with the same original identifier is searched instead. This lets a stored version's
 * references be read after the live node is gone.
 */
package com.torrotro.deployit.repository;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import org.apache.jackrabbit.spi.commons.value.QValueValue;

public class NodeUtils {

    static Node getReferencedCiNode(Node node, Value value, Session session) throws RepositoryException {
        // The value must be a Jackrabbit QValueValue, or the cast throws ClassCastException. Its
        // underlying string is the target identifier.
        QValueValue referenceValue = (QValueValue) value;
        String uuid = referenceValue.getQValue().getString();
        return getNodeByUuid(node, uuid, session);
    }

    static String getReferencedCiId(Node node, Value value, Session session) throws RepositoryException {
        return JcrPathHelper.getIdFromAbsolutePath(getReferencedCiNode(node, value, session).getPath());
    }

    /**
     * Falls back only when the referring node is frozen and a frozen match exists. In every other
     * case the original ItemNotFoundException is rethrown.
     */
    protected static Node getNodeByUuid(Node node, String uuid, Session session) throws RepositoryException {
        try {
            return session.getNodeByIdentifier(uuid);
        } catch (ItemNotFoundException ex) {
            if(nodeIsFrozen(node)) {
                Node referencedNode = getFrozenNodeByUuid(uuid, session);
                if (referencedNode != null) {
                    return referencedNode;
                }
            }
            throw ex;
        }
    }

    static Node getFrozenNodeByUuid(String uuid, Session session) throws RepositoryException {
        QueryManager queryManager = session.getWorkspace().getQueryManager();
        ValueFactory valueFactory = session.getValueFactory();
        // The identifier is bound as a query variable instead of being put into the query text. If
        // several frozen nodes share it, the first node the query returns is used. Null means no
        // match.
        Query q = queryManager.createQuery("SELECT * FROM [{http://www.jcp.org/jcr/nt/1.0}frozenNode] WHERE [jcr:frozenUuid] = $uuid", "JCR-SQL2");
        q.bindValue("uuid", valueFactory.createValue(uuid));
        NodeIterator nodes = q.execute().getNodes();
        if (nodes.hasNext()) {
            return nodes.nextNode();
        } else {
            return null;
        }
    }

    static boolean nodeIsFrozen(Node node) throws RepositoryException {
        return node.isNodeType("{http://www.jcp.org/jcr/nt/1.0}frozenNode");
    }
}
