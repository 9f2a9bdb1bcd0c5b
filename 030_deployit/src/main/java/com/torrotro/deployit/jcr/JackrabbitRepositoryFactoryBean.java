/*
 * Starts an embedded Jackrabbit repository for Spring and hands it out as the factory's product.
 * afterPropertiesSet reads the XML configuration resource, creates the repository in the home
 * directory, then runs a one-off JcrTemplate callback that checks whether the "deployit" namespace
 * exists. If the namespace is missing and autoInitialize is set, the callback registers the
 * namespace and mixin types, creates the root and configuration nodes, grants read on "/" to
 * everyone and records the release version. getObject returns null until afterPropertiesSet has
 * run, and destroy shuts the repository down.
 */
package com.torrotro.deployit.jcr;

import com.torrotro.deployit.ReleaseInfo;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.repository.internal.Root;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.jcr.NamespaceException;
import javax.jcr.NamespaceRegistry;
import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.nodetype.NodeTypeTemplate;
import javax.jcr.security.AccessControlEntry;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.AccessControlPolicy;
import javax.jcr.security.AccessControlPolicyIterator;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.api.JackrabbitRepository;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlList;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.core.security.principal.EveryonePrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;
import org.xml.sax.InputSource;

public class JackrabbitRepositoryFactoryBean implements InitializingBean, FactoryBean<Repository>, DisposableBean {
    /**
     * Directory handed to RepositoryConfig.create as the repository home; it must resolve to a
     * File.
     */
    private Resource homeDir;
    /**
     * Repository XML configuration; its stream is read once at startup.
     */
    private Resource configuration;
    /**
     * Set only in afterPropertiesSet and shared by getObject and destroy.
     */
    private JackrabbitRepository repository;
    /**
     * Defaults to false; it governs both the missing home directory check and the missing
     * namespace check.
     */
    private boolean autoInitialize;

    @Override
    public void afterPropertiesSet() throws IOException, RepositoryException {
        logger.info("Starting JCR repository");
        // The stream is closed in the finally block whether or not repository creation succeeds.
        InputStream configStream = configuration.getInputStream();
        try {
            InputSource is = new InputSource(configStream);
            File jackrabbitHome = homeDir.getFile();
            // With autoInitialize set, a missing directory is not rejected and goes straight to
            // RepositoryConfig.create.
            if (!jackrabbitHome.exists() && !autoInitialize) {
                throw new RepositoryException("Jackrabbit home dir " + jackrabbitHome + " does not exist. Please run the Deployit server with -setup -reinitialize to reinitialize the Deployit repository.");
            }
            // The repository must exist before initializeJcrRepository, because the JcrTemplate
            // built there logs in to it.
            repository =
                    RepositoryImpl.create(RepositoryConfig.create(is, jackrabbitHome.getAbsolutePath()));
        } finally {
            configStream.close();
        }
        initializeJcrRepository();
        logger.debug("Started JCR repository");
    }

    private void initializeJcrRepository() {
        new JcrTemplate(repository).execute(new JcrCallback<Object>() {
            @Override
            @SuppressWarnings("deprecation")
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                NamespaceRegistry namespaceRegistry = session.getWorkspace().getNamespaceRegistry();
                try {
                    // The deployit namespace marks an already initialized repository: getURI
                    // throws NamespaceException for an unknown prefix, so existing repositories
                    // skip the whole setup block.
                    namespaceRegistry.getURI("deployit");
                } catch (NamespaceException ne) {
                    if (!autoInitialize) {
                        throw new RepositoryException("The Deployit repository has not been initialized. Please run the Deployit server with -setup -reinitialize to reinitialize the Deployit repository.");
                    }
                    logger.info("Initializing JCR repository");

                    // Registered first because the mixin type names below use the deployit prefix.
                    namespaceRegistry.registerNamespace("deployit", "http://www.torrotro.com/deployit");

                    NodeTypeManager nodeTypeManager = session.getWorkspace().getNodeTypeManager();

                    // Register the configurationItem mixin type
                    createMixinNodeType(nodeTypeManager, "deployit:configurationItem");

                    // Register the artifact mixin type
                    createMixinNodeType(nodeTypeManager, "deployit:artifact");

                    // Create the root nodes
                    createRoot(session, Metadata.ConfigurationItemRoot.APPLICATIONS.getRootNodeName());
                    // Each createRoot call saves on its own, so a failure partway leaves the roots
                    // created before it persisted.
                    createRoot(session, Metadata.ConfigurationItemRoot.INFRASTRUCTURE.getRootNodeName());
                    createRoot(session, Metadata.ConfigurationItemRoot.ENVIRONMENTS.getRootNodeName());

                    // create the task types
                    createMixinNodeType(nodeTypeManager, "deployit:task");
                    // The configuration mixin is registered further down, before the
                    // $configuration node that uses it.
                    createMixinNodeType(nodeTypeManager, "deployit:step");

                    // create the tasks node
                    createNode(session, "tasks");

                    // create the configuration type
                    createMixinNodeType(nodeTypeManager, "deployit:configuration");
                    // create the configuration node
                    createNode(session, "$configuration", "deployit:configuration");
                    // create the security hierarchy
                    createNode(session, "$configuration/security");
                    // create the roles hierarchy
                    createNode(session, "$configuration/roles");
                     // create the role assignments hierarchy
                    createNode(session, "$configuration/roleAssignments");

                    // The ACL set here stays pending in the session until the save inside
                    // setRepoVersion.
                    setAccessControlOnRootNode(session);

                    // Must run after the $configuration node exists, because it adds a child path
                    // beneath it.
                    setRepoVersion(session);

                    logger.debug("Initialized JCR repository");
                }
                // The callback has no result; null satisfies the Object return type.
                return null;
            }
        });
    }

    private void setRepoVersion(Session session) throws RepositoryException {
        // A relative path: addNode fails unless $configuration already exists under the root.
        Node versionsNode = session.getRootNode().addNode("$configuration/versions");
        // The version is stored as the "deployit" property, and session.save also persists pending
        // changes such as the root ACL.
        versionsNode.setProperty("deployit", ReleaseInfo.getReleaseInfo().getVersion());
        session.save();
    }

    private void createMixinNodeType(NodeTypeManager nodeTypeManager, String name) throws RepositoryException {
        NodeTypeTemplate nodeType = nodeTypeManager.createNodeTypeTemplate();
        nodeType.setName(name);
        nodeType.setQueryable(true);
        nodeType.setAbstract(false);
        nodeType.setMixin(true);
        // The false flag disallows updates, so registering a name that already exists throws
        // instead of replacing the type.
        nodeTypeManager.registerNodeType(nodeType, false);
    }

    /**
     * The argument becomes the node's name; the node is versionable and typed "internal." plus
     * Root's simple name, for example "internal.Root".
     */
    private void createRoot(Session session, String nodeTypeName) throws RepositoryException {
        Node appsNode = session.getRootNode().addNode(nodeTypeName);
        appsNode.addMixin("deployit:configurationItem");
        appsNode.addMixin("{http://www.jcp.org/jcr/mix/1.0}versionable");
        appsNode.setProperty("$configuration.item.type", "internal."+Root.class.getSimpleName());
        appsNode.setProperty("$lastModified", Calendar.getInstance());
        session.save();
    }

    /**
     * The node types may be empty; createNode(session, "tasks") adds a plain node with no mixins.
     */
    private void createNode(Session session, String nodeName, String ... nodeTypes) throws RepositoryException {
        Node appsNode = session.getRootNode().addNode(nodeName);
        for (String nodeType : nodeTypes) {
            appsNode.addMixin(nodeType);
        }
        session.save();
    }

    protected void setAccessControlOnRootNode(Session session) throws RepositoryException {
        AccessControlManager acMgr = session.getAccessControlManager();
        // getApplicablePolicies lists policies that can still be set on "/", not ones already in
        // place.
        AccessControlPolicyIterator it = acMgr.getApplicablePolicies("/");
        boolean done = false;
        while (!done && it.hasNext()) {
            AccessControlPolicy policy = it.nextAccessControlPolicy();
            if (policy instanceof JackrabbitAccessControlList) {
                JackrabbitAccessControlList acl = (JackrabbitAccessControlList) policy;
                Privilege priv = acMgr.privilegeFromName(Privilege.JCR_READ);
                EveryonePrincipal everyone = EveryonePrincipal.getInstance();
                // Existing entries for everyone are removed first, so exactly one read-allow entry
                // for that principal remains.
                for (AccessControlEntry entry : acl.getAccessControlEntries()) {
                    if (entry.getPrincipal().equals(everyone)) {
                        acl.removeAccessControlEntry(entry);
                    }
                }
                acl.addEntry(everyone, new Privilege[]{priv}, true);
                logger.debug("Setting {} on root", acl);
                // The policy is only bound in the session here; it becomes durable when the
                // session is saved later.
                acMgr.setPolicy("/", acl);
            }
        }
    }

    @Override
    public Repository getObject() {
        // Null if called before afterPropertiesSet has completed.
        return repository;
    }

    @Override
    public void destroy() {
        // Releases the repository that afterPropertiesSet created.
        repository.shutdown();
    }

    @Override
    public Class<Repository> getObjectType() {
        return Repository.class;
    }

    @Override
    public boolean isSingleton() {
        // Spring caches the single repository instead of calling getObject for each lookup.
        return true;
    }

    public Resource getHomeDir() {
        return homeDir;
    }

    /**
     * Spring fails bean creation when this property is not configured.
     */
    @Required
    public void setHomeDir(Resource homeDir) {
        this.homeDir = homeDir;
    }

    public Resource getConfiguration() {
        return configuration;
    }

    /**
     * Likewise mandatory; afterPropertiesSet opens its input stream.
     */
    @Required
    public void setConfiguration(Resource configuration) {
        this.configuration = configuration;
    }

    public boolean isAutoInitialize() {
        return autoInitialize;
    }

    public void setAutoInitialize(boolean autoInitialize) {
        this.autoInitialize = autoInitialize;
    }

    private static final Logger logger = LoggerFactory.getLogger(JackrabbitRepositoryFactoryBean.class);
}
