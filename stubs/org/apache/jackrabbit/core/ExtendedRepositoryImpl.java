// Stand-in for the maker's extension of Jackrabbit's RepositoryImpl (not served): sync() pulls the
// changes other cluster nodes wrote into the journal.
package org.apache.jackrabbit.core;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.core.cluster.ClusterException;
import org.apache.jackrabbit.core.cluster.ClusterNode;
import org.apache.jackrabbit.core.config.RepositoryConfig;

public class ExtendedRepositoryImpl extends RepositoryImpl {

    protected ExtendedRepositoryImpl(RepositoryConfig config) throws RepositoryException {
        super(config);
    }

    public void sync() throws ClusterException {
        ClusterNode node = context.getClusterNode();
        if (node != null) {
            node.sync();
        }
    }
}
