/*
 * Gathers the permission entries of one user name into a permissions element, with JAXB binding
 * the fields directly. Entries are added one at a time and are listed or iterated in the order
 * they were added.
 */
package com.torrotro.deployit.core.api.jaxb;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "permissions")
public class PrincipalPermissionList implements Iterable<PrincipalPermissionEntry> {

    @XmlAttribute
    private String userName;
    
    /**
     * With XmlElementRef, each entry is written under its own root element name, so each child
     * appears as a permission element.
     */
    @XmlElementRef
    private List<PrincipalPermissionEntry> principalPermissionList = Lists.newArrayList();

    public String getUserName() {
        return userName;
    }
    
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    /**
     * A null entry is not added, and the method returns false. Otherwise it returns the result of
     * ArrayList.add, which is true.
     */
    public boolean addPermissionEntry(PrincipalPermissionEntry principalPermissionsEntry) {
        return principalPermissionsEntry == null ? false : principalPermissionList.add(principalPermissionsEntry);
    }

    /**
     * Returns the live list itself, so changes made through it change this object.
     */
    public List<PrincipalPermissionEntry> getPermissionList() {
        return principalPermissionList;
    }

    @Override
    public Iterator<PrincipalPermissionEntry> iterator() {
        return principalPermissionList.iterator();
    }
    
    public boolean hasPermissionEntries() {
        return !principalPermissionList.isEmpty();
    }
}
