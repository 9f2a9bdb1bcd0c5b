/*
 * Runs as a JCR repository upgrade for the WAS plugin: doUpgrade walks every stored node of the
 * two WMQ queue types and rewrites each node's old flag as a target-client value. Nodes without
 * the old property are skipped, so a second run after success changes nothing. Any repository
 * error aborts the run as an UpgradeException.
 */
package com.torrotro.deployit.plugin.was.upgrade;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.was.deployed.jms.mq.TargetClient;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.JcrUpgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade WmqQueue types by replacing the useRFH2 property with the according value of the new targetClient property.
 *
 * true      -> targetClient: JMS
 * otherwise -> targetClient: MQ
 */
public class WAS410WmqQueueMigration extends JcrUpgrade {

    /**
     * Both the deployed queue type and its spec type are migrated, each with its own repository
     * query and try block.
     */
    public static final List<String> TYPES_TO_UPGRADE = Lists.newArrayList("was.WmqQueue", "was.WmqQueueSpec");

    public static final String PROPERTY_USE_RFH2 = "useRFH2";

    public static final String PROPERTY_TARGET_CLIENT = "targetClient";

    @Override
    public boolean doUpgrade(final RawRepository repository) throws UpgradeException {
        logger.info("*** Starting WAS plugin 4.1.0 upgrade -- Migrate WMQQueue type ***");
        upgradeWmqQueues(repository);
        logger.info("*** Done WAS plugin 4.1.0 upgrade -- Migrate WMQQueue type ***");
        // Success is always reported here; a failure reaches the caller only as the exception
        // thrown during the node loop.
        return true;
    }

    private void upgradeWmqQueues(final RawRepository repository) {
        for (String typeToUpgrade : TYPES_TO_UPGRADE) {
            List<Node> wmqQueueNodes = repository.findNodesByType(Type.valueOf(typeToUpgrade));

            try {
                for (Node wmqQueueNode : wmqQueueNodes) {
                    if (!wmqQueueNode.hasProperty(PROPERTY_USE_RFH2)) continue;

                    logger.info("Migrating WMQQueue: {}", wmqQueueNode.getPath());

                    String targetClient;
                    Property useRFH2 = wmqQueueNode.getProperty(PROPERTY_USE_RFH2);
                    // The match is exact and case-sensitive, so "true" gives JMS, while "TRUE",
                    // "false" or any other string gives MQ.
                    if ("true".equals(useRFH2.getString()))
                        targetClient = TargetClient.JMS.toString();
                    else
                        targetClient = TargetClient.MQ.toString();

                    // The old property is removed before the new one is set, and both changes are
                    // made on the same node object.
                    useRFH2.remove();
                    wmqQueueNode.setProperty(PROPERTY_TARGET_CLIENT, targetClient);
                }

            } catch (RepositoryException e) {
                // A failure stops processing of the remaining nodes and types; changes already
                // made to earlier nodes are not reverted here.
                throw new UpgradeException("*** Failed WAS plugin 4.1.0 upgrade -- Migrate WMQQueue type ***", e);
            }
        }
    }

    @Override
    public Version upgradeVersion() {
        return Version.valueOf("was-plugin", "4.1.0");
    }

    private static final Logger logger = LoggerFactory.getLogger(WAS410WmqQueueMigration.class);
}
