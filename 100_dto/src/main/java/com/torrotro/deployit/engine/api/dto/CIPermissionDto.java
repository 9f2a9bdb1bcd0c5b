/*
 * Holds one flag saying whether a CI takes its parent's permissions, serialized as JSON key
 * inheritParentPermission and XML root CIPermissions; equality and hashing use only that flag.
 */
package com.torrotro.deployit.engine.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.Objects;

/**
 * DTO telling whether a CI inherits its parent's permissions.
 */
@XmlRootElement(name = "CIPermissions")
public class CIPermissionDto extends AbstractDto implements Serializable {

    @JsonProperty("inheritParentPermission")
    private boolean inheritParentPermission;

    public boolean isInheritParentPermission() {
        return inheritParentPermission;
    }

    public void setInheritParentPermission(boolean inheritParentPermission) {
        this.inheritParentPermission = inheritParentPermission;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals
        // this class.
        if (o == null || getClass() != o.getClass()) return false;

        CIPermissionDto that = (CIPermissionDto) o;

        return inheritParentPermission == that.inheritParentPermission;

    }

    @Override
    public int hashCode() {
        // The boolean is boxed, so this yields Boolean.hashCode, matching equals.
        return Objects.hashCode(inheritParentPermission);
    }
}
