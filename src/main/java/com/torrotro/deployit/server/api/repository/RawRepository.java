package com.torrotro.deployit.server.api.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;
import java.util.List;
import javax.jcr.Node;

/**
 * The JCR repository as nodes, for upgrades that rewrite stored items below the type system.
 */
public interface RawRepository {

    /** Gives every stored item of the old type the new type name. */
    void renameType(String oldTypeName, String newTypeName);

    Node read(String id);

    Node create(String id);

    void delete(String id);

    List<Node> findNodesByType(Type type);
}
