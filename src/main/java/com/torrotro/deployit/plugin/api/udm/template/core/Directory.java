package com.torrotro.deployit.plugin.api.udm.template.core;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.Template;
import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.HashSet;
import java.util.Set;

/**
 * This template is for describing a directory configuration item type with provided (hopefully) meaningful name.
 * The directory type might have some nested template children.
 */
@PublicApiRef
public class Directory extends Template {

    /**
     * Starts as null until a value is assigned; the description expects an absolute directory
     * path.
     */
    @Property(category = "Template",
            description = "The absolute path of the directory.")
    public String instanceName = null;

    /**
     * Marked as containment, so nested directories belong to this one; starts empty rather than
     * null, and duplicates collapse by equals/hashCode.
     */
    @Property(required = false, description = "Child templates associated with this template.", asContainment = true,
            category = "Template")
    public Set<Directory> childTemplates = new HashSet<Directory>();
}
