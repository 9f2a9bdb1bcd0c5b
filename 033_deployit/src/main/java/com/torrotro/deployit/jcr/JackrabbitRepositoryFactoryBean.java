/*
 * Spring factory bean that owns a Jackrabbit repository. afterPropertiesSet builds it from the XML
 * configuration resource and the home directory. getObject then hands out that single instance,
 * and destroy shuts it down. configureJcrRepositoryForDeployit is a separate setup step run on the
 * repository once it exists. In one admin session it registers the namespace and mixin node types,
 * creates the root, tasks and configuration nodes, and sets access control. afterPropertiesSet
 * must run first, because the repository field stays null until it does.
 */
package com.torrotro.deployit.jcr;

import static com.torrotro.deployit.jcr.JcrConstants.*;

import com.torrotro.deployit.ConfigurationItemRoot;
import com.torrotro.deployit.ci.Root;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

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

/**
 * Spring factory bean to create a properly configured JCR repository for DeployIt. The result is a JackRabbit
 * repository.
 */
public class JackrabbitRepositoryFactoryBean implements InitializingBean, FactoryBean<Repository>, DisposableBean {

    /**
     * Must resolve to a java.io.File, because homeDir.getFile() is used for the existence check
     * and for the absolute path passed to Jackrabbit.
     */
    private Resource homeDir;

    private Resource configuration;

    /**
     * Null until afterPropertiesSet succeeds; getObject, destroy and the setup method all rely on
     * it being set.
     */
    private JackrabbitRepository repository;

    /**
     * When false, a missing home directory aborts startup. When true, this class creates nothing
     * itself and passes the path on to Jackrabbit.
     */
    private boolean createHomeDirIfNotExists;

    @Override
    public void afterPropertiesSet() throws IOException, RepositoryException {
        InputStream configurationStream = configuration.getInputStream();
        // The configuration stream is closed in finally, so it is released even when the home dir
        // check, config parsing or repository creation throws.
        try {
            InputSource configurationInputSource = new InputSource(configurationStream);
            File homeDirFile = homeDir.getFile();

            if (!homeDirFile.exists() && !createHomeDirIfNotExists) {
                throw new RepositoryException("Jackrabbit home dir " + homeDirFile + " does not exist");
            }

            // The absolute home path is given to RepositoryConfig alongside the XML, and
            // RepositoryImpl.create then starts the repository from that config.
            RepositoryConfig repositoryConfig = RepositoryConfig.create(configurationInputSource, homeDirFile.getAbsolutePath());
            repository = RepositoryImpl.create(repositoryConfig);
        } finally {
            configurationStream.close();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Instantiated JackRabbit repository");
        }
    }

    public void configureJcrRepositoryForDeployit() {
        // executeAsAdmin logs in with the admin credentials, runs the callback and logs out even
        // on failure, so every step below shares one session.
        new JcrTemplate(repository).executeAsAdmin(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(final Session session) throws IOException, RepositoryException {
                NamespaceRegistry namespaceRegistry = session.getWorkspace().getNamespaceRegistry();
                // The prefix must be registered before the node types below, because their names
                // are qualified with it, e.g. the prefix followed by ":configurationItem".
                namespaceRegistry.registerNamespace(DEPLOYIT_NAMESPACE_PREFIX, DEPLOYIT_NAMESPACE_URI);

                NodeTypeManager typeManager = session.getWorkspace().getNodeTypeManager();

                // Create 'deployit' configuration node types
                createMixinNodeType(typeManager, CONFIGURATION_ITEM_NODETYPE_NAME);
                // The configurationItem mixin is registered above before createRoot adds it to
                // each root node; reversing the order would make addMixin fail on an unknown type.
                createMixinNodeType(typeManager, ARTIFACT_NODETYPE_NAME);
                createMixinNodeType(typeManager, ARCHETYPE_NODETYPE_NAME);
                // create root nodes

                createRoot(session, ConfigurationItemRoot.APPLICATIONS.getRootNodeName());
                createRoot(session, ConfigurationItemRoot.INFRASTRUCTURE.getRootNodeName());
                createRoot(session, ConfigurationItemRoot.ENVIRONMENTS.getRootNodeName());
                // The archetype root is built like the three configuration item roots, with the
                // same mixin and metadata.
                createRoot(session, ARCHETYPE_ROOT_NODE_NAME);

                // create infrastructure for tasks
                createMixinNodeType(typeManager, TASK_NODETYPE_NAME);
                createMixinNodeType(typeManager, STEP_NODETYPE_NAME);

                // createRoot never saves, so the session.save() inside this call also persists the
                // four root nodes created above.
                createNode(session, TASKS_NODE_NAME);

                //create node for storing configuration of the app itself
                createMixinNodeType(typeManager, CONFIGURATION_NODETYPE_NAME);
                // The configuration mixin is registered just before, because createNode adds it to
                // the new node.
                createNode(session, CONFIGURATION_NODE_NAME, CONFIGURATION_NODETYPE_NAME);

                //configure repository
                setAccessControlListOnConfigurationNode(session);
                // The configuration node ACL is written and saved first; the root ACL change
                // follows in the same session.
                setAccessControlOnRootNode(session);

                return null;
            }
        });
    }

    /**
     * Every DeployIt type is a queryable, non-abstract mixin. The false flag to registerNodeType
     * forbids updating an existing type, so registering a name twice throws and this setup suits a
     * fresh repository only.
     */
    private void createMixinNodeType(NodeTypeManager typeManager, String nodetypeName) throws RepositoryException {
        NodeTypeTemplate nodeTypeTemplate = typeManager.createNodeTypeTemplate();
        nodeTypeTemplate.setName(nodetypeName);
        nodeTypeTemplate.setQueryable(true);
        nodeTypeTemplate.setAbstract(false);
        nodeTypeTemplate.setMixin(true);

        typeManager.registerNodeType(nodeTypeTemplate, false);
    }

    private void createRoot(Session session, String rootNodeName) throws RepositoryException {
        // A root node is a configuration item of type Root whose id equals its node name; for
        // example, "Archetypes" gets the id "Archetypes" and the current time as its last modified
        // date. Nothing is saved here.
        Node node = session.getRootNode().addNode(rootNodeName);
        node.addMixin(CONFIGURATION_ITEM_NODETYPE_NAME);
        node.setProperty(CONFIGURATION_ITEM_TYPE_PROPERTY_NAME, Root.class.getName());
        node.setProperty(ID_PROPERTY_NAME, rootNodeName);
        node.setProperty(LAST_MODIFIED_DATE_PROPERTY_NAME, Calendar.getInstance());
    }

    /**
     * The mixin list may be empty, as for the tasks node, which then gets no mixin at all.
     */
    private void createNode(Session session, String nodeName, String... mixinNodeTypeNames) throws RepositoryException {
        Node rootNode = session.getRootNode();
        Node addedNode = rootNode.addNode(nodeName);

        for (String each : mixinNodeTypeNames) {
            addedNode.addMixin(each);
        }

        // Saving the session persists every pending change made in it, not only the node added
        // here.
        session.save();
    }

    protected void setAccessControlOnRootNode(Session session) throws RepositoryException {

        AccessControlManager acm = session.getAccessControlManager();
        // Jackrabbit may offer several applicable policies for the root path; only
        // JackrabbitAccessControlList ones are edited.
        AccessControlPolicyIterator applicablePolicies = acm.getApplicablePolicies("/");

        boolean policySet = false;
        while (!policySet && applicablePolicies.hasNext()) {
            AccessControlPolicy each = applicablePolicies.nextAccessControlPolicy();
            if (!(each instanceof JackrabbitAccessControlList)) {
                continue;
            }

            JackrabbitAccessControlList acl = (JackrabbitAccessControlList) each;

            Privilege readPrivilege = acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}read");
            EveryonePrincipal everyone = EveryonePrincipal.getInstance();
            // Existing entries for the everyone principal are removed first, so the entry added
            // below is the only one for that principal.
            for (AccessControlEntry entry : acl.getAccessControlEntries()) {
                if (entry.getPrincipal().equals(everyone)) {
                     acl.removeAccessControlEntry(entry);
                }
            }

            // The false flag makes this a deny entry: everyone is denied jcr:read on the root.
            acl.addEntry(everyone, new Privilege[]{readPrivilege}, false);

            logger.debug("Setting {} on root", acl);
            acm.setPolicy("/", acl);
        }
    }

    protected void setAccessControlListOnConfigurationNode(Session session) throws RepositoryException {

        // the access control manager
        AccessControlManager acm = session.getAccessControlManager();
        // can be multiple policies
        AccessControlPolicyIterator applicablePolicies = acm.getApplicablePolicies(CONFIGURATION_NODE_ID);

        boolean policySet = false;
        while (!policySet && applicablePolicies.hasNext()) {
            AccessControlPolicy each = applicablePolicies.nextAccessControlPolicy();
            // we are interested in the ACLs
            if (!(each instanceof JackrabbitAccessControlList)) {
                continue;
            }

            // The first applicable JackrabbitAccessControlList found is emptied, filled and bound
            // to the configuration node; policySet then ends the loop.
            JackrabbitAccessControlList acl = (JackrabbitAccessControlList) each;

            // make sure the ACL is empty
            for (AccessControlEntry eachEntry : acl.getAccessControlEntries()) {
                acl.removeAccessControlEntry(eachEntry);
            }

            // privileges to combine
            Privilege allPrivilege = acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}all");
            Privilege readPrivilege = acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}read");


            // deny everyone the all privilege, then allow read
            acl.addEntry(EveryonePrincipal.getInstance(), new Privilege[]{allPrivilege}, false);
            acl.addEntry(EveryonePrincipal.getInstance(), new Privilege[]{readPrivilege}, true);


            // set the policy
            acm.setPolicy(CONFIGURATION_NODE_ID, acl);
            policySet = true;
        }

        // Reached when no applicable JackrabbitAccessControlList was offered for the configuration
        // node, for instance when a policy is already bound there.
        if (!policySet) {
            throw new IllegalStateException("Could not set permission on preferences node /$configuration");
        }

        // Saving persists the new policy together with any other change still pending in the
        // session.
        session.save();
    }

    @Override
    public Repository getObject() {
        // Returns null if Spring asks before afterPropertiesSet has run.
        return repository;
    }

    @Override
    public void destroy() {
        // Spring calls this when the context closes; it shuts down the repository built in
        // afterPropertiesSet.
        repository.shutdown();
    }

    @Override
    public Class<Repository> getObjectType() {
        return Repository.class;
    }

    @Override
    public boolean isSingleton() {
        // Marked singleton, so Spring caches the repository and injects the same instance
        // everywhere, e.g. into JcrTemplate.
        return true;
    }

    public Resource getHomeDir() {
        return homeDir;
    }

    @Required
    public void setHomeDir(Resource homeDir) {
        this.homeDir = homeDir;
    }

    public Resource getConfiguration() {
        return configuration;
    }

    @Required
    public void setConfiguration(Resource configuration) {
        this.configuration = configuration;
    }

    public boolean isCreateHomeDirIfNotExists() {
        return createHomeDirIfNotExists;
    }

    /**
     * Defaults to false, so a missing home directory fails startup unless this is set.
     */
    public void setCreateHomeDirIfNotExists(boolean autoCreateRepositoryDir) {
        this.createHomeDirIfNotExists = autoCreateRepositoryDir;
    }

    private static final Logger logger = LoggerFactory.getLogger(JackrabbitRepositoryFactoryBean.class);
}
