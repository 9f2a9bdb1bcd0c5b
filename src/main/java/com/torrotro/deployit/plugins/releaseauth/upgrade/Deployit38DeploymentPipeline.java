/*
 * Moves each application's inline list of environments into a separate pipeline node under the
 * Configuration root, as one repository upgrade step. doUpgrade collects every node of the
 * application type and its registered subtypes and groups them by parent path. It then recreates
 * the directory structure from under /Applications beneath /Configuration. Only after that does it
 * convert the applications, because each pipeline node is created at a path that mirrors its
 * application's path and so needs the matching parent directory to exist first. Any failure along
 * the way is wrapped in an UpgradeException.
 */
package com.torrotro.deployit.plugins.releaseauth.upgrade;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.JcrUpgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.jcr.AccessDeniedException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFormatException;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.version.VersionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the deployment pipeline of applications into separate pipeline nodes under the Configuration root.
 */
public class Deployit38DeploymentPipeline extends JcrUpgrade {
    public static final String DEPLOYIT_NAMESPACE_PREFIX = "deployit";
    public static final String CONFIGURATION_ITEM_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":configurationItem";
    public static final String METADATA_PROPERTY_NAME_PREFIX = "$";
    /**
     * Metadata property that holds a configuration item's type name; isDirectory reads it and
     * createNode writes it.
     */
    public static final String CONFIGURATION_ITEM_TYPE_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "configuration.item.type";
    private static final String CORE_DIRECTORY = "core.Directory";
    /**
     * Multi-valued property holding the environments; it is copied to the pipeline node and then
     * cleared on the application.
     */
    private static final String DEPLOYIT_37_DEPLOYMENT_PIPELINE_PROPERTY = "deploymentPipeline";

    @Override
    public boolean doUpgrade(RawRepository repository) throws UpgradeException {
        logger.info("*** Running Deployit 3.8 upgrade -- Externalize deployment pipeline ***");

        // Every checked or runtime exception, including those the path comparator rewraps, ends up
        // in the catch below.
        try {
            final List<Type> applicationTypes = findAllApplicationSubtypes();

            final List<Node> nodes = gatherNodes(repository, applicationTypes);
            final Multimap<String, Node> directoryToApplications = divideApplicationsByDirectory(nodes);

            // The keys are the applications' parent paths, so every ancestor directory is handled
            // before any pipeline node is placed beneath it.
            createDirectories(repository, directoryToApplications.keySet());

            for (Node node : directoryToApplications.values()) {
                convertPipelineForApplication(repository, node);
            }

            logger.info("*** Finished upgrade ***");

            return true;
        } catch (Exception e) {
            throw new UpgradeException("", e);
        }
    }

    private List<Type> findAllApplicationSubtypes() {
        // The base application type is listed first and its registered subtypes are appended after
        // it.
        List<Type> applicationTypes = Lists.newArrayList(Type.valueOf(Application.class));
        applicationTypes.addAll(DescriptorRegistry.getSubtypes(Type.valueOf(Application.class)));

        logger.info("All application subtypes: " + applicationTypes);
        return applicationTypes;
    }

    private List<Node> gatherNodes(RawRepository repository, List<Type> subtypes) {
        List<Node> nodes = Lists.newArrayList();
        for (Type subtype : subtypes) {
            nodes.addAll(repository.findNodesByType(subtype));
        }
        return nodes;
    }

    /**
     * Groups application nodes under their parent path, with keys in natural string order and each
     * key's nodes ordered by path. Because a TreeMultimap stores each key's values as a set, a
     * node gathered more than once under the same parent is kept only once.
     */
    private Multimap<String, Node> divideApplicationsByDirectory(List<Node> nodes) throws RepositoryException {
        Multimap<String, Node> multimap = TreeMultimap.create(Ordering.natural(),
                (Node o1, Node o2) -> {
            try {
                return o1.getPath().compareTo(o2.getPath());
            } catch (RepositoryException e) {
                // The comparator cannot throw a checked exception, so repository errors are
                // rewrapped here.
                throw new RuntimeException(e);
            }
        });
        for (Node node : nodes) {
            multimap.put(node.getParent().getPath(), node);
        }
        return multimap;
    }

    private static void convertPipelineForApplication(RawRepository repository, Node applicationNode) throws Exception {
        logger.debug("Found node [{}] that is a subtype of Application", applicationNode.getPath());

        // Applications without the environment list are left untouched, which means running the
        // step again skips applications already converted.
        if (applicationNode.hasProperty(DEPLOYIT_37_DEPLOYMENT_PIPELINE_PROPERTY)) {
            logger.debug("Node [{}] has a deploymentPipeline property", applicationNode.getPath());
            Node pipelineNode = createPipelineNode(repository, applicationNode);

            updateApplication(applicationNode, pipelineNode);
        } else {
            logger.debug("Node [{}] does not have a deploymentPipeline property", applicationNode.getPath());
        }
    }

    private static void updateApplication(Node applicationNode, Node pipelineNode) throws Exception {
        // In JCR, setting a property to null removes it.
        applicationNode.setProperty(DEPLOYIT_37_DEPLOYMENT_PIPELINE_PROPERTY, (String[]) null);
        // Stores a reference to the new node. This works because createNode made that node
        // referenceable.
        applicationNode.setProperty("pipeline", pipelineNode);
    }

    private static Node createPipelineNode(RawRepository repository, Node applicationNode) throws PathNotFoundException, RepositoryException {
        final Property property = applicationNode.getProperty(DEPLOYIT_37_DEPLOYMENT_PIPELINE_PROPERTY);
        final Value[] environments = property.getValues();

        // The id mirrors the application path with a suffix, e.g. /Applications/dir/App becomes
        // /Configuration/dir/App-pipeline.
        final Node pipelineNode = createNode(repository, applicationIdToConfigurationId(applicationNode) + "-pipeline", Type.valueOf("release.DeploymentPipeline"));
        pipelineNode.setProperty("pipeline", environments);

        return pipelineNode;
    }

    private static void createDirectories(RawRepository repository, Set<String> nodes) throws AccessDeniedException, ItemNotFoundException, RepositoryException {
        // TreeSet order puts each prefix before its longer paths, so parents are cloned before
        // their children.
        TreeSet<String> s = gatherAllIds(nodes);
        for (String node : s) {
            Node n = repository.read(node);
            // Only nodes whose type property names the directory type are cloned; other ancestors
            // are passed over.
            if (isDirectory(n)) {
                cloneNodeUnderConfigurationRoot(repository, n);
            }
        }
    }

    /**
     * Expands each path into itself and all its ancestors. For example, /Applications/a/b yields
     * /Applications, /Applications/a and /Applications/a/b, and paths shared by several inputs
     * appear once.
     */
    protected static TreeSet<String> gatherAllIds(Set<String> nodes) {
        TreeSet<String> toBeCreated = Sets.newTreeSet();
        for (String node : nodes) {
            // Omitting empty strings drops the blank segment that comes before the leading slash.
            Iterable<String> split = Splitter.on("/").omitEmptyStrings().split(node);
            StringBuilder n = new StringBuilder();
            for (String s : split) {
                n.append("/").append(s);
                toBeCreated.add(n.toString());
            }
        }
        return toBeCreated;
    }

    /**
     * Treats any failure to read the id as the node being absent.
     */
    private static boolean exists(RawRepository repository, String id) {
        try {
            repository.read(id);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void cloneNodeUnderConfigurationRoot(RawRepository repository, Node applicationDirectory) throws RepositoryException {
        String newId = applicationIdToConfigurationId(applicationDirectory);

        logger.debug("Cloning node [{}] under root [{}] at id [{}]", applicationDirectory.getPath(), "Configuration", newId);

        // Skips directories that already exist, so two applications sharing a directory do not
        // clone it twice.
        if (!exists(repository, newId)) {
            Node node = repository.create(newId);
            // Mixins are copied before properties so that properties defined by those mixins can
            // be set on the new node.
            cloneMixins(applicationDirectory, node);
            cloneProperties(applicationDirectory, node);
        }
    }

    private static String applicationIdToConfigurationId(Node directory) throws RepositoryException {
        // Swaps only the leading root segment: /Applications/dir becomes /Configuration/dir. The
        // caller's path must begin with /Applications, since the first thirteen characters are
        // dropped without being checked.
        return "/Configuration" + directory.getPath().substring("/Applications".length());
    }

    private static void cloneProperties(Node src, Node dst) throws RepositoryException {
        final PropertyIterator properties = src.getProperties();

        while (properties.hasNext()) {
            Property property = (Property) properties.next();
            // Protected properties are maintained by the repository itself and cannot be set
            // directly.
            if (property.getDefinition().isProtected()) continue;

            // Single and multi-valued properties need different setProperty overloads, and the
            // original property type is kept in both cases.
            if (property.isMultiple()) {
                dst.setProperty(property.getName(), property.getValues(), property.getType());
            } else {
                dst.setProperty(property.getName(), property.getValue(), property.getType());
            }
        }
    }

    private static void cloneMixins(Node src, Node dst) throws RepositoryException {
        for (NodeType mixin : src.getMixinNodeTypes()) {
            dst.addMixin(mixin.getName());
        }
    }

    private static boolean isDirectory(Node node) throws ValueFormatException, RepositoryException, PathNotFoundException {
        return node.getProperty(CONFIGURATION_ITEM_TYPE_PROPERTY_NAME).getString().equals(CORE_DIRECTORY);
    }

    private static Node createNode(RawRepository repository, String id, Type type) throws NoSuchNodeTypeException, VersionException, ConstraintViolationException, LockException, RepositoryException {
        final Node node = repository.create(id);

        // An index other than 1 means a same-named sibling already existed. The newly created node
        // is removed before the exception is thrown.
        if (node.getIndex() != 1) {
            node.remove();
            throw new IllegalStateException("The impossible has happened, you already have a node called [" + id + "] in your repository. Please contact product-support@vendor.example");
        }

        // The configuration item mixin allows the type property to be set, and the referenceable
        // mixin lets the application's pipeline property point at this node.
        node.addMixin(CONFIGURATION_ITEM_NODETYPE_NAME);
        node.addMixin("{http://www.jcp.org/jcr/mix/1.0}referenceable");
        node.addMixin("{http://www.jcp.org/jcr/mix/1.0}versionable");
        node.setProperty(CONFIGURATION_ITEM_TYPE_PROPERTY_NAME, type.toString());

        logger.debug("Created a [{}] at [{}]", CORE_DIRECTORY, id);

        return node;
    }

    @Override
    public Version upgradeVersion() {
        // Identifies the plugin and version this upgrade step belongs to.
        return Version.valueOf("deployment-checklist-plugin", "3.8.0");
    }

    private static final Logger logger = LoggerFactory.getLogger(Deployit38DeploymentPipeline.class);
}
