package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.ExternalProperty;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of all configuration item classes. The type is that of the class unless the descriptor that created the
 * item says otherwise (a type defined in a type definition on top of this class); properties that have no field
 * are kept in {@code syntheticProperties}.
 */
public class BaseConfigurationItem implements ConfigurationItem {
    protected String id;
    protected Type type = Type.valueOf(getClass());
    private Map<String, Object> syntheticProperties = new HashMap<>();
    private List<ValidationMessage> validationMessages = new ArrayList<>();
    private Map<String, ExternalProperty> externalProperties = new HashMap<>();
    private String token;
    private Integer internalId;
    private String referenceId;
    private Integer securedCi;
    private String securedDirectoryReference;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return id == null ? null : id.substring(id.lastIndexOf('/') + 1);
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name) {
        return (T) descriptorOf(name).get(this);
    }

    @Override
    public void setProperty(String name, Object value) {
        descriptorOf(name).set(this, value);
    }

    @Override
    public boolean hasProperty(String name) {
        return DescriptorRegistry.getDescriptor(type).getPropertyDescriptor(name) != null;
    }

    private PropertyDescriptor descriptorOf(String name) {
        PropertyDescriptor pd = DescriptorRegistry.getDescriptor(type).getPropertyDescriptor(name);
        if (pd == null) {
            throw new IllegalArgumentException("Type " + type + " has no property [" + name + "]");
        }
        return pd;
    }

    @Override
    public List<ValidationMessage> get$validationMessages() {
        return validationMessages;
    }

    /** The properties whose values an external value provider gives, by property name (resolved before a deployment is generated). */
    public Map<String, ExternalProperty> get$externalProperties() {
        return externalProperties;
    }

    public String get$token() {
        return token;
    }

    public void set$token(String token) {
        this.token = token;
    }

    @Override
    public Integer get$internalId() {
        return internalId;
    }

    public void set$internalId(Integer internalId) {
        this.internalId = internalId;
    }

    /** The repository's stable reference of the stored item. */
    public String get$referenceId() {
        return referenceId;
    }

    public void set$referenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    /** The internal id of the CI whose permissions apply to this one. */
    public Integer get$securedCi() {
        return securedCi;
    }

    public void set$securedCi(Integer securedCi) {
        this.securedCi = securedCi;
    }

    /** The reference of the directory whose permissions apply to this one. */
    public String get$securedDirectoryReference() {
        return securedDirectoryReference;
    }

    public void set$securedDirectoryReference(String securedDirectoryReference) {
        this.securedDirectoryReference = securedDirectoryReference;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || id != null && o instanceof ConfigurationItem && id.equals(((ConfigurationItem) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString() {
        return id + " [" + type + "]";
    }
}
