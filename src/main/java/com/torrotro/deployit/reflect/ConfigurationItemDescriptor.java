/*
 * Describes one configuration item type, built by reflection from its class and a map of
 * configured defaults, keeping names as strings next to transient reflective handles. The
 * constructor runs a fixed sequence: class, interface and superclass names plus the Mapping type
 * arguments first, then the annotation's description, the property descriptors, the fields marked
 * as label, description, permission scheme and placeholders, the configured defaults, and finally
 * the category, root and discoverable flags. The Class and Field references are transient and this
 * class does not restore the Field ones, so after deserialization getTypeClass reloads the class
 * by name while the value get and set methods return null or do nothing.
 */
package com.torrotro.deployit.reflect;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemDescription;
import com.torrotro.deployit.ConfigurationItemLabel;
import com.torrotro.deployit.ConfigurationItemPermissionScheme;
import com.torrotro.deployit.ConfigurationItemPlaceholderFormat;
import com.torrotro.deployit.ConfigurationItemPlaceholders;
import com.torrotro.deployit.ConfigurationItemRoot;
import com.torrotro.deployit.Discoverable;
import com.torrotro.deployit.ci.artifact.mapping.DeployableArtifactMapping;
import com.torrotro.deployit.ci.artifact.mapping.PlaceholderFormat;
import com.torrotro.deployit.ci.mapping.Mapping;
import com.torrotro.deployit.ci.security.PermissionScheme;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;

public class ConfigurationItemDescriptor implements Serializable, Comparable<ConfigurationItemDescriptor>, ConfigurationItemPropertyHolder {

    /**
     * Fully qualified class name; getTypeClass reloads the class from it, and error messages quote
     * it.
     */
    private String type;

    /**
     * Transient, so it is null after deserialization until getTypeClass loads it again.
     */
    private transient Class<?> typeClass;

    /**
     * Sole ordering key used by compareTo.
     */
    private String simpleName;

    /**
     * Names of every interface the class implements directly or through its supertypes, as
     * collected by commons-lang getAllInterfaces.
     */
    private Set<String> interfaces = new HashSet<String>();

    /**
     * Superclass names in the order commons-lang getAllSuperclasses returns them, with
     * java.lang.Object left out.
     */
    private List<String> superClasses = new ArrayList<String>();

    /**
     * Set only for Mapping subtypes: the name of the class bound to Mapping's first type argument,
     * or Serializable's name when it cannot be resolved.
     */
    private String mappingSourceType;

    /**
     * Same rule as mappingSourceType, applied to Mapping's second type argument.
     */
    private String mappingTargetType;

    private String description;

    /**
     * Starts as an empty array so getPropertyDescriptor on a descriptor made with the no-arg
     * constructor returns null instead of failing.
     */
    private ConfigurationItemPropertyDescriptor[] propertyDescriptors = new ConfigurationItemPropertyDescriptor[0];

    private String labelPropertyName;

    /**
     * Accessible handle to that field, used by the label get and set methods; null when absent or
     * after deserialization.
     */
    private transient Field labelPropertyField;

    private String descriptionPropertyName;
    private transient Field descriptionPropertyField;

    private String permissionSchemePropertyName;
    private transient Field permissionSchemePropertyField;

    /**
     * Read from the configured defaults under the lowercased simple name plus ".description"; null
     * when no such key exists.
     */
    private String defaultDescription;

    /**
     * Read under the lowercased simple name plus ".permissionscheme"; null when absent.
     */
    private String defaultPermissionSchemeLabel;

    private String category;

    private ConfigurationItemRoot root;

    /**
     * Copied from the annotation; the constructor rejects true unless the class implements
     * Discoverable.
     */
    private boolean discoverable = false;

    /**
     * Set only when a placeholders field also exists; a format field on its own is ignored.
     */
    private String placeholderFormatName;

    private transient Field placeholderFormatField;

    private String placeholdersName;

    private transient Field placeholdersField;

    /**
     * Leaves every field at its default so the values can be filled in later through the setters.
     */
    public ConfigurationItemDescriptor() {
    }

    /**
     * Order matters: initTypeInfo must run first because the duplicate-annotation messages in
     * initBuiltinProperties and the discoverable check quote type.
     */
    public ConfigurationItemDescriptor(Class<?> typeClass, Map<String, String> configuredDefaults) {
        initTypeInfo(typeClass);
        // The class must carry @ConfigurationItem; without it ciAnnotation is null and
        // initDescription throws NullPointerException.
        ConfigurationItem ciAnnotation = typeClass.getAnnotation(ConfigurationItem.class);
        initDescription(ciAnnotation);
        // Example: for a class named SqlScript the prefix is "sqlscript.", so defaults are read
        // from sqlscript.description and sqlscript.permissionscheme.
        String defaultValueKeyPrefix = typeClass.getSimpleName().toLowerCase() + ".";
        initProperties(typeClass, configuredDefaults, defaultValueKeyPrefix);
        initBuiltinProperties(typeClass);
        initDefaults(configuredDefaults, defaultValueKeyPrefix);
        initMetaProperties(ciAnnotation);

        // Checked last, once every field is set; a type flagged discoverable must also implement
        // Discoverable.
        if (ciAnnotation.discoverable() && !Discoverable.class.isAssignableFrom(typeClass)) {
            throw new IllegalArgumentException("CI type " + type + " has set CI meta property 'discoverable' to true, but does not implement the Discoverable interface");
        }
    }

    /**
     * Each step looks for at most one annotated field, passing getSingleAnnotatedProperty the
     * message to use when more than one is annotated.
     */
    private void initBuiltinProperties(Class<?> typeClass) {
        initLabelProperty(typeClass);
        initDescriptionProperty(typeClass);
        initPermissionSchemeProperty(typeClass);
        initPlaceholders(typeClass);
    }

    /**
     * Placeholders may appear only on DeployableArtifactMapping subtypes; a format field is only
     * validated and stored when a placeholders field exists.
     */
    private void initPlaceholders(Class<?> typeClass) {
        Field placeholderProperties = ConfigurationItemPropertyDescriptor.getSingleAnnotatedProperty(typeClass, ConfigurationItemPlaceholders.class,
                "CI type " + type + " defines more than one field with the @ConfigurationItemPlaceholders annotation");
        Field placeholderFormat = ConfigurationItemPropertyDescriptor.getSingleAnnotatedProperty(typeClass, ConfigurationItemPlaceholderFormat.class,
                "CI type " + type + " defines more than one field with the @ConfigurationItemPlaceholderFormat annotation");
        if (placeholderProperties != null && ! DeployableArtifactMapping.class.isAssignableFrom(typeClass)) {
            throw new IllegalArgumentException("Placeholders can only be present on a DeployableArtifactMapping or subtype, not on " + typeClass);
        }
        if (placeholderProperties != null) {
            setPlaceholdersField(placeholderProperties, placeholderFormat);
        }
    }

    /**
     * The optional format field must be exactly PlaceholderFormat, and the placeholders field must
     * be declared exactly as java.util.List, so a field typed ArrayList is rejected.
     */
    private void setPlaceholdersField(Field placeholderProperties, Field placeholderFormat) {
        if (placeholderFormat != null && ! placeholderFormat.getType().equals(PlaceholderFormat.class)) {
            throw new IllegalArgumentException("Property " + placeholderFormat.getName() + " of class "
                    + placeholderFormat.getDeclaringClass().getName()
                    + " is annotated with the @ConfigurationItemPlaceholderFormat annotation but is not a PlaceholderFormat enum");
        }
        if (placeholderFormat != null) {
            // Opening the field lets later reflective reads and writes reach private fields.
            placeholderFormat.setAccessible(true);
            placeholderFormatField = placeholderFormat;
            placeholderFormatName = placeholderFormat.getName();
        }
        if (! placeholderProperties.getType().equals(List.class)) {
            throw new IllegalArgumentException("Property " + placeholderProperties.getName() + " of class "
                    + placeholderProperties.getDeclaringClass().getName()
                    + " is annotated with the @ConfigurationItemPlaceholderFormat annotation but is not a Placeholders");
        }

        placeholderProperties.setAccessible(true);
        placeholdersField = placeholderProperties;
        placeholdersName = placeholderProperties.getName();
    }

    /**
     * Leaves the label name and field null when no field carries the annotation.
     */
    private void initLabelProperty(Class<?> typeClass) {

        Field labelProperty = ConfigurationItemPropertyDescriptor.getSingleAnnotatedProperty(typeClass, ConfigurationItemLabel.class,
                "CI type " + type + " defines more than one property with the @ConfigurationItemLabel annotation");
        if (labelProperty != null) {
            setLabelPropertyField(labelProperty);
        }
    }

    private void initDescriptionProperty(Class<?> typeClass) {
        Field descriptionProperty = ConfigurationItemPropertyDescriptor.getSingleAnnotatedProperty(typeClass, ConfigurationItemDescription.class,
                "CI type " + type + " defines more than one property with the @ConfigurationItemDescription annotation");
        if (descriptionProperty != null) {
            setDescriptionPropertyField(descriptionProperty);
        }
    }

    /**
     * Unlike the label and description fields, this one must be typed PermissionScheme.
     */
    private void initPermissionSchemeProperty(Class<? extends Object> typeClass) {
        Field permissionSchemeProperty = ConfigurationItemPropertyDescriptor.getSingleAnnotatedProperty(typeClass, ConfigurationItemPermissionScheme.class,
                "CI type " + type + " defines more than one property with the @ConfigurationItemPermissionScheem annotation");
        if (permissionSchemeProperty != null) {
            setPermissionSchemePropertyField(permissionSchemeProperty);
        }
    }

    private void initTypeInfo(Class<?> typeClass) {
        this.typeClass = typeClass;
        this.type = typeClass.getName();
        this.simpleName = typeClass.getSimpleName();
        // Unchecked cast: commons-lang returns a raw List of Class objects.
        for (Class each: (List<Class>) ClassUtils.getAllInterfaces(typeClass)) {
            interfaces.add(each.getName());
        }

        @SuppressWarnings("unchecked")
        List<Class> allSuperclasses = ClassUtils.getAllSuperclasses(typeClass);
        for (Class each: allSuperclasses) {
            // Object is skipped because every class has it as a superclass.
            if (each != Object.class) {
                superClasses.add(each.getName());
            }
        }

        // For a Mapping subtype, resolves the classes bound to Mapping's two type parameters; a
        // null entry means no concrete class was found, and Serializable's name is stored in its
        // place.
        if (Mapping.class.isAssignableFrom(typeClass)) {
            @SuppressWarnings(value = "unchecked")
            List<Class<?>> actualTypeArguments = com.qrmedia.commons.lang.ClassUtils.getActualTypeArguments(typeClass, Mapping.class);
            if (actualTypeArguments.get(0) != null) {
                this.mappingSourceType = actualTypeArguments.get(0).getName();
            } else {
                this.mappingSourceType = Serializable.class.getName();
            }
            if (actualTypeArguments.get(1) != null) {
                this.mappingTargetType = actualTypeArguments.get(1).getName();
            } else {
                this.mappingTargetType = Serializable.class.getName();
            }
        }
    }

    private void initDescription(ConfigurationItem ciAnnotation) {
        this.description = ciAnnotation.description();
    }

    /**
     * Delegates to ConfigurationItemPropertyDescriptor, passing this descriptor, the same defaults
     * map and the same key prefix.
     */
    private void initProperties(Class<? extends Object> typeClass, Map<String, String> configuredDefaults, String defaultValueKeyPrefix) {
        propertyDescriptors = ConfigurationItemPropertyDescriptor.getConfigurationItemPropertyDescriptorsForTopLevelClass(this, typeClass, configuredDefaults, defaultValueKeyPrefix);
    }

    /**
     * Missing keys simply leave the defaults null.
     */
    private void initDefaults(Map<String, String> configuredDefaults, String defaultValueKeyPrefix) {
        defaultDescription = configuredDefaults.get(defaultValueKeyPrefix + "description");
        defaultPermissionSchemeLabel = configuredDefaults.get(defaultValueKeyPrefix + "permissionscheme");
    }

    private void initMetaProperties(ConfigurationItem ciAnnotation) {
        category = ciAnnotation.category();
        root = ciAnnotation.root();
        discoverable = ciAnnotation.discoverable();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Lazy: when typeClass is null, as after deserialization, the class is loaded by name with
     * Class.forName; a missing class becomes an unchecked RuntimeException that wraps the cause.
     */
    public Class<? extends Object> getTypeClass() {
        if (typeClass == null) {
            try {
                typeClass = Class.forName(type);
            } catch (ClassNotFoundException exc) {
                throw new RuntimeException("Cannot load class "+type, exc);
            }
        }
        return typeClass;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    /**
     * Needs an accessible no-arg constructor; any Exception while instantiating becomes an
     * AssertionError carrying only the message, so the original stack trace is not attached.
     */
    public Object newInstance() {
        try {
            return getTypeClass().newInstance();
        } catch (Exception exception) {
            throw new AssertionError("Unable to instantiate type " + type + ": " + exception.getMessage());
        }
    }

    @Override
    public ConfigurationItemPropertyDescriptor[] getPropertyDescriptors() {
        return propertyDescriptors;
    }

    /**
     * Linear scan by exact, case-sensitive name; returns the first match, or null when none
     * matches.
     */
    @Override
    public ConfigurationItemPropertyDescriptor getPropertyDescriptor(String propertyName) {
        for (ConfigurationItemPropertyDescriptor each: propertyDescriptors) {
            if (each.getName().equals(propertyName)) {
                return each;
            }
        }
        return null;
    }

    public void setPropertyDescriptors(ConfigurationItemPropertyDescriptor[] propertyDescriptors) {
        this.propertyDescriptors = propertyDescriptors;
    }

    public String getLabelPropertyName() {
        return labelPropertyName;
    }

    public Field getLabelPropertyField() {
        return labelPropertyField;
    }

    /**
     * Sets only the name; the transient field handle stays as it was.
     */
    @SuppressWarnings("unused")
    public void setLabelPropertyName(String labelPropertyName) {
        this.labelPropertyName = labelPropertyName;
    }

    /**
     * Rejects a field whose type is not exactly String, then opens it for reflection and records
     * its name.
     */
    private void setLabelPropertyField(Field labelPropertyField) {
        if (! labelPropertyField.getType().equals(String.class)) {
            throw new IllegalArgumentException("Property " + labelPropertyField.getName() + " of class "
                    + labelPropertyField.getDeclaringClass().getName() + " is annotated with the"
                    + " @ConfigurationItemLabel annotation but is not a String");
        }
        labelPropertyField.setAccessible(true);
        this.labelPropertyField = labelPropertyField;
        this.labelPropertyName = labelPropertyField.getName();
    }

    /**
     * Passes the item through getRealConfigurationItem before reading; returns null when the type
     * has no label field.
     */
    public String getLabelValueFromConfigurationItem(Object configurationItem) {
        configurationItem = ConfigurationItemReflectionUtils.getRealConfigurationItem(configurationItem);
        return (String) getFieldValueOrReturnNull(labelPropertyField, configurationItem);
    }

    /**
     * Does nothing when the type has no label field.
     */
    public void setLabelValueInConfigurationItem(Object configurationItem, String labelValue) {
        configurationItem = ConfigurationItemReflectionUtils.getRealConfigurationItem(configurationItem);
        setFieldValue(labelPropertyField, configurationItem, labelValue);
    }

    public String getDescriptionPropertyName() {
        return descriptionPropertyName;
    }

    public Field getDescriptionPropertyField() {
        return descriptionPropertyField;
    }

    @SuppressWarnings("unused")
    public void setDescriptionPropertyName(String descriptionPropertyName) {
        this.descriptionPropertyName = descriptionPropertyName;
    }

    /**
     * Same rule as the label field: the type must be exactly String.
     */
    private void setDescriptionPropertyField(Field descriptionPropertyField) {
        if (!descriptionPropertyField.getType().equals(String.class)) {
            throw new IllegalArgumentException("Property " + descriptionPropertyField.getName() + " of class " + descriptionPropertyField.getDeclaringClass().getName() + " is annotated with the @ConfigurationItemDescription annotation but is not a String");
        }

        descriptionPropertyField.setAccessible(true);
        this.descriptionPropertyField = descriptionPropertyField;
        this.descriptionPropertyName = descriptionPropertyField.getName();
    }

    /**
     * Returns null when the type has no description field.
     */
    public String getDescriptionValueFromConfigurationItem(Object configurationItem) {
        configurationItem = ConfigurationItemReflectionUtils
                .getRealConfigurationItem(configurationItem);
        return (String) getFieldValueOrReturnNull(descriptionPropertyField, configurationItem);
    }

    public void setDescriptionValueInConfigurationItem(Object configurationItem, String descriptionValue) {
        configurationItem = ConfigurationItemReflectionUtils
                .getRealConfigurationItem(configurationItem);
        setFieldValue(descriptionPropertyField, configurationItem, descriptionValue);
    }

    public String getDefaultDescription() {
        return defaultDescription;
    }

    public void setDefaultDescription(String defaultDescription) {
        this.defaultDescription = defaultDescription;
    }

    public String getPermissionSchemePropertyName() {
        return permissionSchemePropertyName;
    }

    public Field getPermissionSchemePropertyField() {
        return permissionSchemePropertyField;
    }

    public void setPermissionSchemePropertyName(String permissionSchemePropertyName) {
        this.permissionSchemePropertyName = permissionSchemePropertyName;
    }

    /**
     * Requires the field's type to be exactly PermissionScheme.
     */
    private void setPermissionSchemePropertyField(Field permissionSchemePropertyField) {
        if (!permissionSchemePropertyField.getType().equals(PermissionScheme.class)) {
            throw new IllegalArgumentException("Property " + permissionSchemePropertyField.getName() + " of class " + permissionSchemePropertyField.getDeclaringClass().getName() + " is annotated with the @ConfigurationItemPermissionScheme annotation but is not a String");
        }

        permissionSchemePropertyField.setAccessible(true);
        this.permissionSchemePropertyField = permissionSchemePropertyField;
        this.permissionSchemePropertyName = permissionSchemePropertyField.getName();
    }

    /**
     * Returns null when the type has no permission scheme field.
     */
    public PermissionScheme getPermissionSchemeValueFromConfigurationItem(Object configurationItem) {
        configurationItem = ConfigurationItemReflectionUtils.getRealConfigurationItem(configurationItem);
        return (PermissionScheme) getFieldValueOrReturnNull(permissionSchemePropertyField, configurationItem);
    }

    public void setPermissionSchemeValueInConfigurationItem(Object configurationItem, PermissionScheme permissionSchemeValue) {
        configurationItem = ConfigurationItemReflectionUtils.getRealConfigurationItem(configurationItem);
        setFieldValue(permissionSchemePropertyField, configurationItem, permissionSchemeValue);
    }

    public String getDefaultPermissionSchemeLabel() {
        return defaultPermissionSchemeLabel;
    }

    public void setDefaultPermissionSchemeLabel(String defaultPermissionSchemeLabel) {
        this.defaultPermissionSchemeLabel = defaultPermissionSchemeLabel;
    }

    /**
     * A null field means the type lacks that property, so null is returned instead of failing.
     * Passing an object of the wrong class raises IllegalArgumentException, and both reflective
     * exceptions are rewrapped with the field name and the CI class name.
     */
    private Object getFieldValueOrReturnNull(Field propertyField, Object theObject) {
        if (propertyField != null) {
            propertyField.setAccessible(true);
            try {
                return propertyField.get(theObject);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("Unable to access field " + propertyField.getName() + " for CI " + theObject.getClass().getName(), e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Unable to access field " + propertyField.getName() + " for CI " + theObject.getClass().getName(), e);
            }

        } else {
            return null;
        }
    }

    /**
     * Counterpart of the getter: with no field it is a no-op, and a value of the wrong type raises
     * IllegalArgumentException, which is rewrapped as RuntimeException.
     */
    private void setFieldValue(Field propertyField, Object theObject, Object theValue) {
        if (propertyField != null) {
            propertyField.setAccessible(true);
            try {
                propertyField.set(theObject, theValue);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("Unable to access field " + propertyField.getName() + " for CI " + theObject.getClass().getName(), e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Unable to access field " + propertyField.getName() + " for CI " + theObject.getClass().getName(), e);
            }

        }
    }

    /**
     * Returns the stored set itself, so changes made by the caller alter this descriptor.
     */
    public Set<String> getInterfaces() {
        return interfaces;
    }

    /**
     * Works on a fresh copy, so removing Serializable leaves the stored set untouched.
     */
    public Set<String> getInterfacesWithoutSerializable() {
        Set<String> interfacesWithoutSerializable = new HashSet<String>();
        interfacesWithoutSerializable.addAll(interfaces);
        interfacesWithoutSerializable.remove(Serializable.class.getName());
        return interfacesWithoutSerializable;
    }

    public void setInterfaces(Set<String> interfaces) {
        this.interfaces = interfaces;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getSuperClasses() {
        return superClasses;
    }

    public void setSuperClasses(List<String> superClasses) {
        this.superClasses = superClasses;
    }

    public String getMappingSourceType() {
        return mappingSourceType;
    }

    public void setMappingSourceType(String applicableSourceType) {
        this.mappingSourceType = applicableSourceType;
    }

    public String getMappingTargetType() {
        return mappingTargetType;
    }

    public void setMappingTargetType(String applicableTargetType) {
        this.mappingTargetType = applicableTargetType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public ConfigurationItemRoot getRoot() {
        return root;
    }

    public void setRoot(ConfigurationItemRoot root) {
        this.root = root;
    }

    public boolean isDiscoverable() {
        return discoverable;
    }

    public void setDiscoverable(boolean discoverable) {
        this.discoverable = discoverable;
    }

    public Field getPlaceholderFormatField() {
        return placeholderFormatField;
    }

    public String getPlaceholderFormatName() {
        return placeholderFormatName;
    }

    public void setPlaceholderFormatName(String placeholderFormatName) {
        this.placeholderFormatName = placeholderFormatName;
    }

    public Field getPlaceholdersField() {
        return placeholdersField;
    }

    public String getPlaceholdersName() {
        return placeholdersName;
    }

    public void setPlaceholdersName(String placeholdersName) {
        this.placeholdersName = placeholdersName;
    }

    /**
     * Orders by simple name, case-sensitively; two types with the same simple name in different
     * packages compare as equal, and a null simpleName throws NullPointerException.
     */
    @Override
    public int compareTo(ConfigurationItemDescriptor descriptor) {
        return this.simpleName.compareTo(descriptor.simpleName);
    }

    @Override
    public String toString() {
        return "ConfigurationItemTypeDescriptor of " + getType();
    }

}
