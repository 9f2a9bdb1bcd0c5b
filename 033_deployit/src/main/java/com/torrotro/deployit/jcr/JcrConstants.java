/*
 * Shared constants for the JCR layer: the login user names, the DeployIt namespace, mixin node
 * type names, fixed node names with their absolute paths, and metadata property names. Node type
 * names are the namespace prefix plus a colon and a local name. Metadata property names start with
 * "$", which sets them apart from ordinary configuration item properties. Root node paths are "/"
 * plus the node name.
 */
package com.torrotro.deployit.jcr;

public interface JcrConstants {

    public static final String ANONYMOUS_USERNAME = "anonymous";
    /**
     * Used by JcrTemplate.executeAsAdmin together with ADMIN_PASSWORD to open an admin session.
     */
    public static final String ADMIN_USERNAME = "admin";
    public static final String ADMIN_PASSWORD = "admin";

    /**
     * DeployIt-specific
     */
    public static final String DEPLOYIT_NAMESPACE_PREFIX = "deployit";
    public static final String DEPLOYIT_NAMESPACE_URI = "http://www.torrotro.com/deployit";

    /**
     * Prepended to every metadata property name; for example, ID_PROPERTY_NAME becomes "$id" and
     * LAST_MODIFIED_DATE_PROPERTY_NAME becomes "$lastModified".
     */
    public static final String METADATA_PROPERTY_NAME_PREFIX = "$";

    /**
     * Configuration item related
     */
    public static final String CONFIGURATION_ITEM_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":configurationItem";
    public static final String ARTIFACT_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":artifact";
    public static final String ARCHETYPE_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":archetype";
    /**
     * A plain node name with no prefix; the factory bean creates it directly under the repository
     * root.
     */
    public static final String ARCHETYPE_ROOT_NODE_NAME = "Archetypes";

    public static final String ID_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "id";
    public static final String LAST_MODIFIED_DATE_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "lastModified";
    
    /**
     * Links a configuration item to the task that created it
     */
    public static final String CREATING_TASK_ID_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "creatingTaskId";
    
    public static final String ARCHETYPE_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "archetype";

    /**
     * Holds a fully qualified class name; root nodes store Root.class.getName() here.
     */
    public static final String CONFIGURATION_ITEM_TYPE_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "configuration.item.type";

    public static final String DATA_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "data";

    public static final String TASK_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":task";
    public static final String TASKS_NODE_NAME = "tasks";
    /**
     * Evaluates to "/tasks", the absolute path of the node that the factory bean creates under the
     * root.
     */
    public static final String TASKS_NODE_ID = "/" + TASKS_NODE_NAME;
    public static final String STEP_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":step";
    public static final String STEP_NODE_NAME_PREFIX = "step";

    public static final String CONFIGURATION_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":configuration";
    public static final String CONFIGURATION_NODE_NAME = "$configuration";
    /**
     * Evaluates to "/$configuration", the path at which the factory bean sets the configuration
     * node's access control list.
     */
    public static final String CONFIGURATION_NODE_ID = "/" + CONFIGURATION_NODE_NAME;

    public static final String PERMISSION_PROPERTY_NAME_PREFIX = "permission-to-";
}
