/*
 * Holds one access rule that allows or denies a principal a list of privileges, mapped by JAXB to
 * an access-control-element. Allow becomes an attribute, and the principal name and privileges
 * become child elements.
 */
package com.torrotro.deployit.core.api.dto;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "access-control-element")
public class AccessControlEntry extends AbstractDTO {

    private String principalName;

    private boolean allow;

    private List<String> privileges;

    /**
     * JAXB needs this no-argument constructor to create instances while unmarshalling.
     */
    public AccessControlEntry() {
    }

    /**
     * The varargs array is copied into a new Guava ArrayList, so later changes to the array do not
     * reach this entry.
     */
    public AccessControlEntry(String principalName, boolean allow, String... privileges) {
        this(principalName, allow, Lists.newArrayList(privileges));
    }

    /**
     * The list is stored as given, not copied, so the caller and this entry share it.
     */
    public AccessControlEntry(String principalName, boolean allow, List<String> privileges) {
        this.principalName = principalName;
        this.allow = allow;
        this.privileges = privileges;
    }

    @XmlElement(name = "principal-name")
    public String getPrincipalName() {
        return principalName;
    }

    public void setPrincipalName(String principalName) {
        this.principalName = principalName;
    }

    @XmlAttribute(name = "allow")
    public boolean isAllow() {
        return allow;
    }

    public void setAllow(boolean allow) {
        this.allow = allow;
    }

    @XmlElement(name = "privileges")
    public List<String> getPrivileges() {
        return privileges;
    }

    public void setPrivileges(List<String> privileges) {
        this.privileges = privileges;
    }
}
