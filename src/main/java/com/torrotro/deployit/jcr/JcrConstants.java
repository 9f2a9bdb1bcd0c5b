/*
 * Shared string names for the JCR content model: node type names are qualified with the deployit
 * namespace prefix, metadata property and node names start with the "$" prefix, and node ids are
 * absolute paths built from the node names, so changing a prefix changes every name derived from
 * it. As interface fields they are implicitly public static final compile-time constants.
 */
package com.torrotro.deployit.jcr;

public interface JcrConstants {

	String ANONYMOUS_USERNAME = "anonymous";
	String ADMIN_USERNAME = "admin";
	String ADMIN_PASSWORD = "admin";

	String DEPLOYIT_NAMESPACE_PREFIX = "deployit";
	String DEPLOYIT_NAMESPACE_URI = "http://www.torrotro.com/deployit";

	String METADATA_PROPERTY_NAME_PREFIX = "$";

	/**
	 * Evaluates to "deployit:configurationItem"; the other node type names follow the same
	 * prefix:name form.
	 */
	String CONFIGURATION_ITEM_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":configurationItem";

	String ARTIFACT_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":artifact";

    String CONFIGURATION_ITEM_TYPE_PROPERTY_NAME      = METADATA_PROPERTY_NAME_PREFIX + "configuration.item.type";

	String FILENAME_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "filename";

	String DATA_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "data";

	String TASK_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":task";
	String TASKS_NODE_NAME = "tasks";
    String TASKS_NODE_ID = "/" + TASKS_NODE_NAME;
	String TASK_ID_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "id";
	String STEP_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":step";
	String STEP_NODE_NAME_PREFIX = "step";
	
	String CONFIGURATION_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":configuration";
	String CONFIGURATION_NODE_NAME = METADATA_PROPERTY_NAME_PREFIX + "configuration";
    /**
     * Each ID form adds a leading slash to its name: VERSIONS_NODE_ID is
     * "/$configuration/versions", a child of CONFIGURATION_NODE_ID, which is "/$configuration".
     */
    String CONFIGURATION_NODE_ID = "/" + CONFIGURATION_NODE_NAME;
	String VERSIONS_NODE_NAME = CONFIGURATION_NODE_NAME + "/versions";
    String VERSIONS_NODE_ID = "/" + VERSIONS_NODE_NAME;
	String SECURITY_NODE_NAME = CONFIGURATION_NODE_NAME + "/security";
    String SECURITY_NODE_ID = "/" + SECURITY_NODE_NAME;
	String ROLE_ASSIGNMENTS_NODE_NAME = CONFIGURATION_NODE_NAME + "/roleAssignments";
    String ROLE_ASSIGNMENTS_NODE_ID = "/" + ROLE_ASSIGNMENTS_NODE_NAME;
	String ROLES_NODE_NAME = CONFIGURATION_NODE_NAME + "/roles";
    String ROLES_NODE_ID = "/" + ROLES_NODE_NAME;

	String GLOBAL_SECURITY_ALIAS = "global";
	
	String TOKEN_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "token";

    String CREATED_BY_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "createdBy";
    String CREATED_AT_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "createdAt";
	String LAST_MODIFIED_BY_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "creatingUser";
	String LAST_MODIFIED_AT_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "lastModified";

	/**
	 * Unlike the metadata names above, this property name carries no "$" prefix.
	 */
	String REPOSITORY_ID_PROPERTY_NAME = "repositoryid";
}
