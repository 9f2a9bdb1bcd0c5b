/*
 * Maps one named permission to the set of targets it covers. Field access lets JAXB read the
 * private fields directly, and the targets are wrapped in a targets element with one target child
 * each.
 */
package com.torrotro.deployit.core.api.jaxb;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "permission")
public class PrincipalPermissionEntry {

    
    @XmlAttribute(name = "name")
    private String permission;

    
    @XmlElement(name = "target")
    @XmlElementWrapper(name = "targets")
    private Set<String> targets;

    /**
     * JAXB needs this no-argument constructor to create instances while unmarshalling.
     */
    public PrincipalPermissionEntry() {
    }

    /**
     * The targets set is kept by reference, without a copy.
     */
    public PrincipalPermissionEntry(String permission, Set<String> targets) {
        this.permission = permission;
        this.targets = targets;
    }

    public String getPermission() {
        return permission;
    }

    public Set<String> getTargets() {
        return targets;
    }
}
