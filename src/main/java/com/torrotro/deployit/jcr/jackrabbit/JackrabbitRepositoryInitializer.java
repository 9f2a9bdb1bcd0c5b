/*
 * Runs one JcrTemplate callback that registers the namespace first and then the mixin types,
 * because the type names carry the namespace prefix. Both steps check what already exists, so
 * running init on a repository that is already set up leaves it unchanged.
 */
package com.torrotro.deployit.jcr.jackrabbit;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.jcr.JcrConstants;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.xlplatform.repository.XlJcrRepositoryInitializer;

import javax.jcr.NamespaceRegistry;
import javax.jcr.Repository;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.nodetype.NodeTypeTemplate;

/**
 * Registers the "deployit" namespace and the queryable mixin node types the server marks its nodes with
 * (configuration items, artifacts, tasks, steps, the configuration), when the repository does not have them yet.
 */
public class JackrabbitRepositoryInitializer implements XlJcrRepositoryInitializer {
    /**
     * Each name becomes "<prefix>:<name>", e.g. "<prefix>:artifact"; adding a name here registers
     * one more mixin type on the next init.
     */
    private static final String[] MIXINS = {"configurationItem", "artifact", "task", "step", "configuration"};
    private final ServerConfiguration config;

    public JackrabbitRepositoryInitializer(ServerConfiguration config) {
        this.config = config;
    }

    @Override
    public void init(Repository repository) {
        new JcrTemplate(repository, config).execute(session -> {
            NamespaceRegistry namespaces = session.getWorkspace().getNamespaceRegistry();
            // The prefix is registered only when it is absent, so a repeated init does not
            // register it again.
            if (!java.util.Arrays.asList(namespaces.getPrefixes()).contains(JcrConstants.DEPLOYIT_NAMESPACE_PREFIX)) {
                namespaces.registerNamespace(JcrConstants.DEPLOYIT_NAMESPACE_PREFIX, JcrConstants.DEPLOYIT_NAMESPACE_URI);
            }
            NodeTypeManager types = session.getWorkspace().getNodeTypeManager();
            for (String mixin : MIXINS) {
                String name = JcrConstants.DEPLOYIT_NAMESPACE_PREFIX + ":" + mixin;
                if (!types.hasNodeType(name)) {
                    NodeTypeTemplate type = types.createNodeTypeTemplate();
                    type.setName(name);
                    type.setMixin(true);
                    type.setQueryable(true);
                    // Passing false means an existing type of that name is never updated; the
                    // hasNodeType check above already skips such types.
                    types.registerNodeType(type, false);
                }
            }
            // The callback has no result to give back.
            return null;
        });
    }
}
