/*
 * Selects classes that carry the ConfigurationItem annotation.
 */
package com.torrotro.deployit.tck.manifest;

import com.torrotro.deployit.ConfigurationItem;

import java.io.Serializable;

import org.springframework.core.type.filter.AnnotationTypeFilter;

public class ConfigurationItemScanner extends ComponentClassScanner<Serializable> {
    {
        // Runs at every construction, so each new scanner already holds this filter.
        addIncludeFilter(new AnnotationTypeFilter(ConfigurationItem.class));
    }
}
