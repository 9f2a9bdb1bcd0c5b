/*
 * Defines the shared names used for repository content: node types, node names, node ids and
 * property names. Node type names are qualified with the deployit namespace prefix. Metadata
 * properties and the configuration node start with "$".
 */
package com.torrotro.deployit.jcr;

public interface JcrConstants {
    // Security
    String ANONYMOUS_USERNAME = "anonymous";
    String ADMIN_USERNAME = "admin";
    String ADMIN_PASSWORD = "admin";

    // Namespace 'Deployit'
    String DEPLOYIT_NAMESPACE_PREFIX = "deployit";
    String DEPLOYIT_NAMESPACE_URI = "http://www.vendor.example/repository";

    // Property metadata
    String METADATA_PROPERTY_NAME_PREFIX = "$";

    // Configuration Item
    String CONFIGURATION_ITEM_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":configurationItem";
    String ARTIFACT_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":artifact";

    /**
     * Each metadata property name is "$" plus a suffix, so this is "$id".
     */
    String ID_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "id";
    String LAST_MODIFIED_DATE_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "lastModified";
    String CREATING_TASK_ID_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "creatingTaskId";
    String CONFIGURATION_ITEM_TYPE_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "configuration.item.type";

    // Artifact
    String FILENAME_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "filename";
    String DATA_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "data";

    // Task
    String TASK_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":task";
    String TASKS_NODE_NAME = "tasks";
    /**
     * A node id is "/" plus the node name, giving "/tasks".
     */
    String TASKS_NODE_ID = "/" + TASKS_NODE_NAME;

    // Task step
    String STEP_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":step";
    String STEP_NODE_NAME_PREFIX = "step";

    // Configuration
    String CONFIGURATION_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":configuration";
    /**
     * The configuration node uses the "$" prefix too, so its id is "/$configuration".
     */
    String CONFIGURATION_NODE_NAME = METADATA_PROPERTY_NAME_PREFIX + "configuration";
    String CONFIGURATION_NODE_ID = "/" + CONFIGURATION_NODE_NAME;

    // Configuration versions
    String VERSIONS_NODE_NAME =  CONFIGURATION_NODE_NAME + "/versions";
    String VERSIONS_NODE_ID = "/" + VERSIONS_NODE_NAME;

    // Configuration security
    String SECURITY_NODE_NAME = CONFIGURATION_NODE_NAME + "/security";
    String SECURITY_NODE_ID = "/" + SECURITY_NODE_NAME;
}
