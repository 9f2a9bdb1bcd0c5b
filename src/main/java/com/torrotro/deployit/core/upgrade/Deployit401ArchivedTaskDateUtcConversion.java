/*
 * Rewrites the date properties of task nodes under /tasks into UTC during the 4.0.1 upgrade.
 * doUpgrade casts the repository to RawRepositoryImpl to reach its JCR Session. convertNodes then
 * recurses depth-first through every descendant of /tasks, building a slash-separated id for
 * logging, while convertNode converts the four listed date properties on each node. A shared
 * AtomicInteger counts converted nodes and triggers session.save at every hundredth one. A
 * RepositoryException is logged and reported as a false return rather than thrown.
 */
package com.torrotro.deployit.core.upgrade;

import com.google.common.collect.Lists;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.JcrUpgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.upgrade.RawRepositoryImpl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Deployit401ArchivedTaskDateUtcConversion extends JcrUpgrade {
    private static final Logger logger = LoggerFactory.getLogger(Deployit401ArchivedTaskDateUtcConversion.class);
    /**
     * Used only for log output; the z field prints each calendar's own zone, so before and after
     * values show their zones.
     */
    private static String pattern = "dd MMM yyyy HH:mm:ss z";
    private static List<String> dateProperties = Lists.newArrayList(
            "startDate",
            "completionDate",
            "lastModificationDate",
            "scheduledDate");

    @Override
    public boolean doUpgrade(RawRepository repository) throws UpgradeException {
        logger.info("Starting conversion of Task dates to UTC.");

        final Session session = ((RawRepositoryImpl) repository).getSession();
        final Node tasks = repository.read("/tasks");
        try {
            final NodeIterator nodes = tasks.getNodes();

            // One counter for the whole traversal, so checkpoints count converted nodes across
            // siblings and subtrees alike.
            convertNodes(nodes, tasks.getName(), session, new AtomicInteger(0));

            logger.info("Conversion of Task dates to UTC complete.");

            return true;
        } catch (RepositoryException e) {
            logger.error("Failed to convert repository", e);
            return false;
        }
    }

    private void convertNodes(NodeIterator nodeIterator, String parent, Session session, AtomicInteger checkpointCounter) throws RepositoryException {
        while (nodeIterator.hasNext()) {
            Node node = nodeIterator.nextNode();
            final String nodeId = parent + "/" + node.getName();

            convertNode(node, nodeId, session, checkpointCounter);

            // The parent is converted before its children, giving a pre-order walk.
            convertNodes(node.getNodes(), nodeId, session, checkpointCounter);
        }
    }

    private void convertNode(Node node, String nodeId, Session session, AtomicInteger checkpointCounter) throws RepositoryException {
        logger.debug("Converting date properties on node [{}]", nodeId);

        boolean converted = false;
        for (String dateProperty : dateProperties) {
            if (node.hasProperty(dateProperty)) {
                logger.debug("Converting date property [{}:{}]", nodeId, dateProperty);

                final Property dateProp = node.getProperty(dateProperty);
                final Calendar oldDate = dateProp.getDate();

                // A null date is logged and skipped; the node's other date properties are still
                // converted.
                if (oldDate == null) {
                    logger.warn("Date property [{}:{}] is null and cannot be converted.", nodeId, dateProperty);
                    continue;
                }

                // Only a zone id of exactly "GMT" counts as already converted; any other id, "UTC"
                // included, goes through conversion.
                if (!oldDate.getTimeZone().getID().equals("GMT")) {
                    // Keeps the instant and changes only the zone, e.g. 10:00 at UTC+2 becomes
                    // 08:00 UTC.
                    final DateTime utcDateTime = new DateTime(oldDate).toDateTime(DateTimeZone.UTC);
                    final Calendar newDate = utcDateTime.toGregorianCalendar();
                    logger.info("Converted date property [{}] from [{}] to [{}] on node [{}].", dateProp.getName(),
                            format(oldDate), format(newDate), nodeId);
                    node.setProperty(dateProperty, newDate);
                    converted = true;
                }
            }
        }

        if (converted) {
            // Counts nodes, not properties: a node with several converted dates adds one. The save
            // runs when the count reaches 100, and the counter is reset.
            if (checkpointCounter.incrementAndGet() >= 100) {
                logger.info("Taking checkpoint...");
                session.save();
                checkpointCounter.set(0);
            }
        }
    }

    private String format(Calendar date) {
        // The English locale fixes month names, and the formatter takes the date's own zone, so
        // the logged time reads as stored.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(date.getTimeZone());

        return simpleDateFormat.format(date.getTime());
    }

    @Override
    public Version upgradeVersion() {
        return Version.valueOf("deployit", "4.0.1");
    }
}
