/*
 * Base class for the DTOs that gives each of them a reflection-based toString.
 */
package com.torrotro.deployit.core.api.dto;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

abstract class AbstractDTO {

    @Override
    public String toString() {
        // Lists every field by reflection, so new fields appear without further edits.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
