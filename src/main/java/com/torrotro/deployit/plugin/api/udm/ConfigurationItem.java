package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;

import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.io.Serializable;
import java.util.List;

/**
 * A configuration item: an id (its path in the repository), a type, and the properties its type describes.
 */
public interface ConfigurationItem extends Serializable {
    String getId();

    void setId(String id);

    /** The last segment of the id. */
    String getName();

    Type getType();

    <T> T getProperty(String name);

    void setProperty(String name, Object value);

    boolean hasProperty(String name);

    /** The problems found on this item, e.g. by the deployment validator. */
    List<ValidationMessage> get$validationMessages();

    /** The repository's own key of the stored item, or null. */
    Integer get$internalId();
}
