/*
 * Carries one boolean flag, serialized by Jackson under the key inheritParentPermission, saying
 * whether parent permissions are inherited.
 */
package com.torrotro.deployit.engine.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

public class InheritParentPermissionDto extends AbstractDto implements Serializable {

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
        // Using getClass rather than instanceof means a subclass instance never equals this class.
        if (o == null || getClass() != o.getClass()) return false;
        InheritParentPermissionDto that = (InheritParentPermissionDto) o;
        // Only this flag is compared; nothing inherited from AbstractDto takes part in equality.
        return inheritParentPermission == that.inheritParentPermission;
    }

    @Override
    public int hashCode() {
        // The boolean is boxed, so this yields Boolean's hash: 1231 for true, 1237 for false.
        return Objects.hashCode(inheritParentPermission);
    }
}
