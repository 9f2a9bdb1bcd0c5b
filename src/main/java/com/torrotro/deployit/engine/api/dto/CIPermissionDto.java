/*
 * Holds one boolean, bound to the JSON key inheritParentPermission and usable as an XML root
 * element named CIPermissions, and makes equality and hashing depend on that flag alone.
 */
package com.torrotro.deployit.engine.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.Objects;

@XmlRootElement(name = "CIPermissions")
public class CIPermissionDto extends AbstractDto implements Serializable
{
    @JsonProperty("inheritParentPermission")
    private boolean inheritParentPermission;

    public boolean isInheritParentPermission() {
        return inheritParentPermission;
    }

    public void setInheritParentPermission(boolean inheritParentPermission) {
        this.inheritParentPermission = inheritParentPermission;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a CIPermissionDto, even when both carry the same flag.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CIPermissionDto that = (CIPermissionDto) o;
        // Only the flag declared here is compared; super.equals is not consulted.
        return this.inheritParentPermission == that.inheritParentPermission;
    }

    @Override
    public int hashCode()
    {
        // Objects.hashCode boxes the boolean, so two objects with the same flag always hash alike,
        // as equals requires.
        return Objects.hashCode(inheritParentPermission);
    }
}
