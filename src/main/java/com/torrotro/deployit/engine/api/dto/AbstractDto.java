/*
 * Shared base for the transfer objects that gives each of them a field-based toString.
 */
package com.torrotro.deployit.engine.api.dto;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the REST transfer objects.
 */
@XmlTransient
public abstract class AbstractDto {

    @Override
    public String toString() {
        // Reads every field by reflection, so a DeploymentInfo prints as
        // DeploymentInfo[id=...,type=...,...] with no per-class code.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
