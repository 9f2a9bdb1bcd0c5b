package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.*;

/**
 * Marks a static method (ConfigurationItem, PropertyDescriptor) returning the SearchParameters that limit the
 * values a CI property may take; properties name the filter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CandidateValuesFilter {
    String name();
}
