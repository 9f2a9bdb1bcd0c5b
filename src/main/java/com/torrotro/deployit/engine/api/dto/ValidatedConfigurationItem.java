/*
 * A configuration item that carries its own validation messages. Identity, type and property reads
 * and writes all go to the wrapped item. Only the validation messages are held here, and
 * get$validationMessages returns these in place of the wrapped item's list.
 */
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import java.util.ArrayList;
import java.util.List;

/**
 * A configuration item passed back to the client with the validation messages found on it; all
 * else is read from and written to the wrapped item.
 */
@SuppressWarnings("serial")
public class ValidatedConfigurationItem implements ConfigurationItem {
    /**
     * Final, so every call this wrapper forwards reaches the same item.
     */
    private final ConfigurationItem wrapped;
    /**
     * Starts empty and belongs to this wrapper, not to the wrapped item.
     */
    private List<ValidationMessage> validations = new ArrayList<>();

    public ValidatedConfigurationItem(ConfigurationItem wrapped) {
        this.wrapped = wrapped;
    }

    public ConfigurationItem getWrapped() {
        return wrapped;
    }

    public List<ValidationMessage> getValidations() {
        return validations;
    }

    public void setValidations(List<ValidationMessage> validations) {
        this.validations = validations;
    }

    @Override
    public String getId() {
        return wrapped.getId();
    }

    @Override
    public void setId(String id) {
        // Writes through, so changing the id here changes the wrapped item too.
        wrapped.setId(id);
    }

    @Override
    public String getName() {
        return wrapped.getName();
    }

    @Override
    public Type getType() {
        return wrapped.getType();
    }

    @Override
    public <T> T getProperty(String name) {
        return wrapped.getProperty(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        // Property writes go to the wrapped item, so the item gets them directly.
        wrapped.setProperty(name, value);
    }

    @Override
    public boolean hasProperty(String name) {
        return wrapped.hasProperty(name);
    }

    /**
     * Returns this wrapper's list, not the wrapped item's messages, so the messages set here are
     * the ones callers see.
     */
    @Override
    public List<ValidationMessage> get$validationMessages() {
        return validations;
    }

    @Override
    public Integer get$internalId() {
        // The internal id comes from the wrapped item; the wrapper has none of its own.
        return wrapped.get$internalId();
    }
}
