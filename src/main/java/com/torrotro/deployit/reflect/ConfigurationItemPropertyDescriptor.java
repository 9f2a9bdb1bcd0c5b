/*
 * Builds a serializable description of each field that carries the ConfigurationItemProperty
 * annotation on a configuration item class, by reflection: its name, label, type category, enum
 * values, collection member class, flags and display size. The static factory methods walk the
 * class and its superclasses. For each field they look up a default in a map keyed by a prefix
 * plus the lowercase field name, then run the constructor, which fills names, type, validation and
 * capabilities in that order. A List property recurses once to describe its member class's fields,
 * with the new descriptor as their owner. Field and Class references are transient, so after
 * deserialization they are resolved again lazily from the stored names, and the resolved Field
 * reads and writes values on a configuration item or on the object behind its proxy.
 */
package com.torrotro.deployit.reflect;

import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ConfigurationItemProperty.Size;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In the API a property can be one of:
 * <ul>
 * <li>A boolean</li>
 * <li>An integer</li>
 * <li>A string</li>
 * <li>An enum</li>
 * <li>A Serializable object</li>
 * <li>A List of objects</li>
 * <li>A Set&lt;String&gt;</li>
 * <li>A Set&lt;Serializable&gt;</li>
 * </ul>
 * 
 */

@SuppressWarnings("unchecked")
public class ConfigurationItemPropertyDescriptor implements Serializable, ConfigurationItemPropertyHolder {

    /**
     * The CI descriptor this property belongs to; for the properties of a list member class it is
     * still the top-level CI's descriptor, passed down by initListType.
     */
    private ConfigurationItemDescriptor owningConfigurationItemDescriptor;
    /**
     * Set only for the properties of a list member class, where getPropertyField looks the field
     * up in that member class instead of the CI class; null for top-level properties.
     */
    private ConfigurationItemPropertyDescriptor owningPropertyDescriptor;
    private String name;
    private ConfigurationItemPropertyType type;
    private boolean asContainment;
    /**
     * Constant names from toString, in declaration order; null unless the type is ENUM.
     */
    private String[] enumValues;
    /**
     * Class name of the List element type or the Set type argument, null otherwise; kept as a
     * string so it survives serialization and getCollectionMemberClass can reload the class.
     */
    private String collectionMemberClassname;
    /**
     * The declared field type's name, such as "int" or "java.lang.String"; getPropertyClass
     * rebuilds the Class from it.
     */
    private String propertyClassname;
    /**
     * Descriptors of the member class's annotated fields, filled only for LIST_OF_OBJECTS;
     * getPropertyDescriptors returns this same array.
     */
    private ConfigurationItemPropertyDescriptor[] listObjectPropertyDescriptors;
    private String label;
    private String description;
    private boolean required;
    private boolean editable;
    private boolean password;
    private boolean identifying;
    private boolean discoveryParam;
    private boolean discoveryRequired;
    private String category;
    /**
     * Taken from the configured defaults map; null when no map or prefix was given or the key is
     * absent.
     */
    private String defaultValue;
    /**
     * After the annotated constructor this is never DEFAULT, because initCapabilities replaces it
     * with SMALL or MEDIUM.
     */
    private ConfigurationItemProperty.Size size;

    /**
     * Transient, so it is null after deserialization; getPropertyField finds it again from name
     * and owners.
     */
    private transient Field propertyField;
    /**
     * Transient; getPropertyClass rebuilds it from propertyClassname.
     */
    private transient Class<?> propertyClass;
    /**
     * Transient; getCollectionMemberClass rebuilds it from collectionMemberClassname.
     */
    private transient Class<?> collectionMemberClass;

    /**
     * Leaves all fields null or false until the setters fill them.
     */
    public ConfigurationItemPropertyDescriptor() {
    }

    /**
     * setPropertyField must run first because initNames and initType read propertyField, and
     * initCapabilities must follow initType because the size default depends on the chosen type.
     * The field must carry the annotation, or propertyAnnotation is null and initNames throws
     * NullPointerException. With isTopLevelClass false, a List field throws
     * IllegalArgumentException.
     */
    public ConfigurationItemPropertyDescriptor(ConfigurationItemDescriptor owningCIDescriptor, ConfigurationItemPropertyDescriptor owningPropertyDescriptor,
            Field field, String defaultValue, boolean isTopLevelClass) {
        this.owningConfigurationItemDescriptor = owningCIDescriptor;
        this.owningPropertyDescriptor = owningPropertyDescriptor;
        setPropertyField(field);
        ConfigurationItemProperty propertyAnnotation = field.getAnnotation(ConfigurationItemProperty.class);
        initNames(propertyAnnotation);
        initType(propertyAnnotation, isTopLevelClass);
        initValidation(propertyAnnotation, defaultValue);
        initCapabilities(propertyAnnotation);
    }

    /**
     * @param owningCIDescriptor
     *            The <tt>ConfigurationItemDescriptor</tt> that owns this <tt>ConfigurationItemPropertyDescriptor</tt>
     * @param owningPropertyDescriptor
     *            The <tt>ConfigurationItemPropertyDescriptor</tt> of the containing list of objects
     * @param listObjectClass
     *            The <tt>Class</tt> of the property (must define @ConfigurationItemProperty annotations)
     * @return an array of <tt>ConfigurationItemPropertyDescriptor</tt>s describing the properties of the list object
     */
    public static ConfigurationItemPropertyDescriptor[] getConfigurationItemPropertyDescriptorsForListObject(ConfigurationItemDescriptor owningCIDescriptor,
            ConfigurationItemPropertyDescriptor owningPropertyDescriptor, Class<?> listObjectClass) {
        // Passes no defaults map and isTopLevelClass false, so every list member property gets a
        // null default and cannot itself be a List.
        return getConfigurationItemPropertyDescriptors(owningCIDescriptor, owningPropertyDescriptor, listObjectClass, null, null, false);
    }

    /**
     * @param owningCIDescriptor
     *            The <tt>ConfigurationItemDescriptor</tt> that owns this <tt>ConfigurationItemPropertyDescriptor</tt>
     * @param typeClass
     *            The <tt>Class</tt> of the property (must define @ConfigurationItemProperty annotations)
     * @param configuredDefaults
     *            The default values for the properties
     * @param defaultValueKeyPrefix
     *            The prefix used to get the default value from the passed in Map of defaults
     * @return an array of <tt>ConfigurationItemPropertyDescriptor</tt>s describing the properties of the class
     */
    public static ConfigurationItemPropertyDescriptor[] getConfigurationItemPropertyDescriptorsForTopLevelClass(ConfigurationItemDescriptor owningCIDescriptor,
            Class<?> typeClass, Map<String, String> configuredDefaults, String defaultValueKeyPrefix) {
        // No owning property here, so getPropertyField will later resolve these fields against the
        // owning CI descriptor's type class.
        return getConfigurationItemPropertyDescriptors(owningCIDescriptor, null, typeClass, configuredDefaults, defaultValueKeyPrefix, true);
    }

    private static ConfigurationItemPropertyDescriptor[] getConfigurationItemPropertyDescriptors(ConfigurationItemDescriptor owningCIDescriptor,
            ConfigurationItemPropertyDescriptor owningPropertyDescriptor, Class<?> typeClass, Map<String, String> configuredDefaults,
            String defaultValueKeyPrefix, boolean isTopLevelClass) {
        List<ConfigurationItemPropertyDescriptor> propertyDescriptorList = new ArrayList<ConfigurationItemPropertyDescriptor>();

        // Describe every field annotated with @ConfigurationItemProperty
        for (Field field : getAllAnnotatedProperties(typeClass)) {
            String propertyName = field.getName();
            String defaultValue;
            if (configuredDefaults != null && defaultValueKeyPrefix != null) {
                // Example: prefix "host." and field "portNumber" give the key "host.portnumber"; a
                // missing key yields null, the same as passing no map.
                String defaultValueKey = defaultValueKeyPrefix + propertyName.toLowerCase();
                defaultValue = configuredDefaults.get(defaultValueKey);
            } else {
                defaultValue = null;
            }
            propertyDescriptorList.add(new ConfigurationItemPropertyDescriptor(owningCIDescriptor, owningPropertyDescriptor, field, defaultValue,
                    isTopLevelClass));
        }
        // Order follows getAllAnnotatedProperties: superclass fields first, then each class's own
        // fields in the order getDeclaredFields returns them.
        return propertyDescriptorList.toArray(new ConfigurationItemPropertyDescriptor[propertyDescriptorList.size()]);
    }

    private static List<Field> getAllAnnotatedProperties(Class<?> ciClass) {
        // Collects the fields that carry the property annotation.
        return getAllAnnotatedProperties(ciClass, ConfigurationItemProperty.class);
    }

    private void initNames(ConfigurationItemProperty fieldAnnotation) {
        this.name = propertyField.getName();
        this.label = fieldAnnotation.label();
        // A blank label is derived from the field name: "maxRetryCount" splits into "max",
        // "Retry", "Count", joins to "max Retry Count" and capitalizes to "Max Retry Count".
        if (StringUtils.isBlank(this.label)) {
            this.label = StringUtils.capitalize(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(this.name), " "));
        }
        this.description = fieldAnnotation.description();
        // A blank description falls back to the label computed above.
        if (StringUtils.isBlank(this.description)) {
            this.description = this.label;
        }
    }

    /**
     * The test order matters because String, enums and boxed values are all Serializable and would
     * otherwise fall into the CI branch. Only primitive boolean and int match the first two
     * checks; a Boolean or Integer field is Serializable and becomes CI. List and Set match only
     * when the field is declared with exactly those interface types, so a field declared as
     * ArrayList becomes CI.
     */
    private void initType(ConfigurationItemProperty fieldAnnotation, boolean isTopLevelClass) {
        this.propertyClass = propertyField.getType();
        this.propertyClassname = propertyClass.getName();
        if (propertyClass.equals(boolean.class)) {
            initBooleanType();
        } else if (propertyClass.equals(int.class)) {
            initIntegerType();
        } else if (propertyClass.equals(String.class)) {
            initStringType();
        } else if (propertyClass.isEnum()) {
            initEnumType(propertyClass);
        } else if (propertyClass.equals(List.class)) {
            initListType(propertyField, isTopLevelClass);
        } else if (propertyClass.equals(Set.class)) {
            initSetType(fieldAnnotation);
        } else if (Serializable.class.isAssignableFrom(propertyClass)) {
            initCIType(fieldAnnotation);
        } else {
            throw new IllegalArgumentException("Property " + this.propertyField.getDeclaringClass().getName() + "." + this.propertyField.getName()
                    + " is of an unsupported type");
        }
    }

    /**
     * Used only by initSetType; unlike the catch-all in initType, this path logs and continues
     * without throwing.
     */
    private void initUnsupportedCiType() {
        this.type = ConfigurationItemPropertyType.UNSUPPORTED;
    }

    private void initBooleanType() {
        this.type = ConfigurationItemPropertyType.BOOLEAN;
    }

    private void initIntegerType() {
        this.type = ConfigurationItemPropertyType.INTEGER;
    }

    private void initStringType() {
        this.type = ConfigurationItemPropertyType.STRING;
    }

    private void initEnumType(Class<?> fieldType) {
        this.type = ConfigurationItemPropertyType.ENUM;
        getEnumValues(fieldType);
    }

    /**
     * Stores its result in the enumValues field. It uses each constant's toString, which an enum
     * can override, rather than name().
     */
    private void getEnumValues(Class<?> fieldType) {
        List<String> enumVals = new ArrayList<String>();
        for (Object each : fieldType.getEnumConstants()) {
            enumVals.add(each.toString());
        }
        enumValues = enumVals.toArray(new String[enumVals.size()]);
    }

    private void initListType(Field f, boolean isTopLevelClass) {
        // Limits nesting to one level: the recursive call below passes isTopLevelClass false, so a
        // List field inside a list member class fails here.
        if (!isTopLevelClass) {
            throw new IllegalArgumentException("Property " + this.propertyField.getDeclaringClass().getName() + "." + this.propertyField.getName()
                    + " is a list of objects in a list of objects");
        }
        this.type = ConfigurationItemPropertyType.LIST_OF_OBJECTS;
        this.collectionMemberClass = getListObjectClass(f);
        this.collectionMemberClassname = collectionMemberClass.getName();
        // Passes this descriptor as the owning property so the nested descriptors can later find
        // their fields in the member class; all of them share the top-level CI descriptor.
        this.listObjectPropertyDescriptors = getConfigurationItemPropertyDescriptorsForListObject(owningConfigurationItemDescriptor, this,
                collectionMemberClass);
        // A member class with no annotated fields is rejected.
        if (listObjectPropertyDescriptors.length == 0) {
            throw new IllegalArgumentException("The list object " + collectionMemberClassname + " of " + f.getDeclaringClass().getName() + "." + f.getName()
                    + " does not contain any @" + ConfigurationItemProperty.class.getSimpleName() + " annotations");
        }
    }

    private void initSetType(ConfigurationItemProperty fieldAnnotation) {
        Type genericType = propertyField.getGenericType();
        if (genericType instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) genericType;
            // Set has one type argument, so this loop assigns it once. An argument that is not a
            // plain Class, such as a wildcard or type variable, makes the cast throw
            // ClassCastException.
            for (Type t : parameterizedType.getActualTypeArguments()) {
                this.collectionMemberClass = (Class<?>) t;
                this.collectionMemberClassname = collectionMemberClass.getName();
            }
            // String is tested before Serializable because String is itself Serializable.
            if (String.class.isAssignableFrom(collectionMemberClass)) {
                initSetOfStringsType();
            } else if (Serializable.class.isAssignableFrom(collectionMemberClass)) {
                initSetOfCIsType(fieldAnnotation);
            } else {
                logger.error("The property (Set) " + this.propertyField.getName() + " is UNSUPPORTED");
                initUnsupportedCiType();
            }
        } else {
            logger.error("The property (Set) " + this.propertyField.getName() + " is UNSUPPORTED");
            initUnsupportedCiType();
        }
    }

    private void initSetOfStringsType() {
        this.type = ConfigurationItemPropertyType.SET_OF_STRINGS;
    }

    private void initSetOfCIsType(ConfigurationItemProperty fieldAnnotation) {
        this.type = ConfigurationItemPropertyType.SET_OF_CIS;
        // asContainment is read only for the CI and SET_OF_CIS types and stays false for all
        // others.
        this.asContainment = fieldAnnotation.asContainment();
    }

    private void initCIType(ConfigurationItemProperty fieldAnnotation) {
        this.type = ConfigurationItemPropertyType.CI;
        this.asContainment = fieldAnnotation.asContainment();
    }

    private Class<?> getListObjectClass(Field f) {
        // For a raw List the generic type is a Class, not a ParameterizedType, so this cast throws
        // ClassCastException before the checks below run.
        ParameterizedType listType = (ParameterizedType) f.getGenericType();
        Type[] listTypeArguments = listType.getActualTypeArguments();
        if (listTypeArguments.length != 1) {
            throw new IllegalArgumentException(f.getDeclaringClass().getName() + "." + f.getName()
                    + "is of type java.util.List but does not have exactly 1 type parameter");
        }
        // Rejects element types that are not concrete classes, such as List<? extends X> or
        // List<T>.
        if (!(listTypeArguments[0] instanceof Class<?>)) {
            throw new IllegalArgumentException(f.getDeclaringClass().getName() + "." + f.getName()
                    + "is of type java.util.List but the first type parameter is not a concrete class");
        }
        return (Class<?>) listTypeArguments[0];
    }

    private void initValidation(ConfigurationItemProperty fieldAnnotation, String defaultValue) {
        this.required = fieldAnnotation.required();
        // The default is kept as the raw string from the map and is not converted to the
        // property's type.
        this.defaultValue = defaultValue;
    }

    private void initCapabilities(ConfigurationItemProperty fieldAnnotation) {
        this.password = fieldAnnotation.password();
        this.editable = fieldAnnotation.editable();
        this.identifying = fieldAnnotation.identifying();
        this.discoveryParam = fieldAnnotation.discoveryParam();
        this.discoveryRequired = fieldAnnotation.discoveryRequired();
        this.category = fieldAnnotation.category();

        this.size = fieldAnnotation.size();
        // Example: a boolean or int property left at DEFAULT becomes SMALL, while a string, enum,
        // collection or CI becomes MEDIUM; an explicitly chosen size is kept.
        if (size == Size.DEFAULT) {
            if (this.type == ConfigurationItemPropertyType.BOOLEAN || this.type == ConfigurationItemPropertyType.INTEGER) {
                this.size = Size.SMALL;
            } else {
                this.size = Size.MEDIUM;
            }
        }
    }

    /**
     * Get the value of the property for the given ci. The given CI can either be a backing object or the proxy itself.
     * If it's a proxy, we'll get the backing object, and read the property value from there!
     * 
     * @param configurationItem
     *            the ci proxy or backing object
     * @return the property value
     */
    public Object getPropertyValueFromConfigurationItem(Object configurationItem) {
        // Unwraps a proxy to its backing object first, because the Field belongs to the backing
        // class.
        configurationItem = ConfigurationItemReflectionUtils.getRealConfigurationItem(configurationItem);
        try {
            // Field.get throws IllegalArgumentException when the object is not an instance of the
            // field's declaring class; both failures are rethrown unchecked, with the property
            // name and owning CI type.
            return getPropertyField().get(configurationItem);
        } catch (IllegalArgumentException exc) {
            throw new RuntimeException("Cannot read property " + getName() + " from configuration item of type " + getOwningConfigurationItemDescriptor().getType(),
                    exc);
        } catch (IllegalAccessException exc) {
            throw new RuntimeException("Cannot read property " + getName() + " from configuration item of type " + getOwningConfigurationItemDescriptor().getType(),
                    exc);
        }
    }
    
    /**
     * Set the value of the property for the given ci. The given CI can either be a backing object or the proxy itself.
     * If it's a proxy, we'll get the backing object, and write the property value there!
     * 
     * @param configurationItem
     *            the ci proxy or backing object
     * @param value
     *            the new property value
     */
    public void setPropertyValueInConfigurationItem(Object configurationItem, Object value) {
      // Unwraps a proxy so the value is written into the backing object.
      configurationItem = ConfigurationItemReflectionUtils.getRealConfigurationItem(configurationItem);
      try {
          // Field.set unboxes for primitive fields, and throws IllegalArgumentException on a type
          // mismatch or a null value for a primitive; both failures are wrapped in
          // RuntimeException.
          getPropertyField().set(configurationItem, value);
      } catch (IllegalArgumentException exc) {
          throw new RuntimeException("Cannot write property " + getName() + " from configuration item of type " + getOwningConfigurationItemDescriptor().getType(),
                  exc);
      } catch (IllegalAccessException exc) {
          throw new RuntimeException("Cannot write property " + getName() + " from configuration item of type " + getOwningConfigurationItemDescriptor().getType(),
                  exc);
      }
    }
    
    public ConfigurationItemDescriptor getOwningConfigurationItemDescriptor() {
        return owningConfigurationItemDescriptor;
    }

    public void setOwningConfigurationItemDescriptor(ConfigurationItemDescriptor configurationItemDescriptor) {
        this.owningConfigurationItemDescriptor = configurationItemDescriptor;
    }

    public ConfigurationItemPropertyDescriptor getOwningPropertyDescriptor() {
        return owningPropertyDescriptor;
    }

    public void setOwningPropertyDescriptor(ConfigurationItemPropertyDescriptor owningPropertyDescriptor) {
        this.owningPropertyDescriptor = owningPropertyDescriptor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Resolves the field lazily, which is needed after deserialization. A list member property
     * looks it up in the owning property's member class, and any other property looks in the
     * owning CI's type class; both searches also cover superclasses.
     */
    public Field getPropertyField() {
        // Initialize the propertyField if needed
        if (this.propertyField == null) {
            try {
                Field field;
                // Get the field from the owning PropertyDescriptor
                if (owningPropertyDescriptor != null) {
                    field = getDeclaredFieldInClassAndSuperClasses(owningPropertyDescriptor.getCollectionMemberClass(), this.name);
                }
                // Get the field from the owning ConfigurationItemDescriptor
                else {
                    field = getDeclaredFieldInClassAndSuperClasses(this.owningConfigurationItemDescriptor.getTypeClass(), this.name);
                }
                setPropertyField(field);
            } catch (NoSuchFieldException exc) {
                throw new RuntimeException("Cannot find field " + this.name + " in " + this.owningConfigurationItemDescriptor.getTypeClass(), exc);
            }
        }
        return this.propertyField;
    }

    private void setPropertyField(Field propertyField) {
        this.propertyField = propertyField;
        // setAccessible lets the get and set calls above reach private fields.
        this.propertyField.setAccessible(true);
    }

    public ConfigurationItemPropertyType getType() {
        return type;
    }

    public void setType(ConfigurationItemPropertyType type) {
        this.type = type;
    }

    public String getPropertyClassname() {
        return propertyClassname;
    }

    public void setPropertyClassname(String propertyClassname) {
        this.propertyClassname = propertyClassname;
    }

    /**
     * Returns null when neither the class nor its name is known.
     */
    public Class<?> getPropertyClass() {
        if (this.propertyClass == null) {
            if (this.propertyClassname == null) {
                return null;
            }
            try {
                // boolean and int are special-cased because Class.forName cannot load primitive
                // names; they are also the only primitives initType accepts.
                if (this.propertyClassname.equals(boolean.class.getName())) {
                    this.propertyClass = boolean.class;
                } else if (this.propertyClassname.equals(int.class.getName())) {
                    this.propertyClass = int.class;
                } else {
                    this.propertyClass = Class.forName(this.propertyClassname);
                }
            } catch (ClassNotFoundException exc) {
                throw new RuntimeException("Unable to get class for name " + this.propertyClassname, exc);
            }
        }
        return this.propertyClass;
    }

    public boolean asContainment() {
        return asContainment;
    }

    public void setAsContainment(boolean asContainment) {
        this.asContainment = asContainment;
    }

    public String[] getEnumValues() {
        return enumValues;
    }

    public void setEnumValues(String[] enumValues) {
        this.enumValues = enumValues;
    }

    public String getCollectionMemberClassname() {
        return collectionMemberClassname;
    }

    public void setCollectionMemberClassname(String collectionMemberClassname) {
        this.collectionMemberClassname = collectionMemberClassname;
    }

    /**
     * Type arguments are never primitives, so Class.forName is enough here.
     */
    public Class<?> getCollectionMemberClass() {
        // Initialize the collectionMemberClass if needed
        if (this.collectionMemberClass == null) {
            // If there's no collectionMemberClassname, this can't be a collection type
            // So just return null
            if (this.collectionMemberClassname == null) {
                return null;
            }
            try {
                this.collectionMemberClass = Class.forName(this.collectionMemberClassname);
            } catch (ClassNotFoundException exc) {
                throw new RuntimeException("Unable to get class for name " + this.collectionMemberClassname, exc);
            }
        }
        return this.collectionMemberClass;
    }

    public ConfigurationItemPropertyDescriptor[] getListObjectPropertyDescriptors() {
        return listObjectPropertyDescriptors;
    }

    /**
     * Returns null for every type except LIST_OF_OBJECTS.
     */
    public ConfigurationItemPropertyDescriptor[] getPropertyDescriptors() {
        return getListObjectPropertyDescriptors();
    }

    /**
     * A linear search by exact, case-sensitive field name that returns null when nothing matches.
     * The array must be non-null, so call it only on LIST_OF_OBJECTS descriptors.
     */
    public ConfigurationItemPropertyDescriptor getPropertyDescriptor(String propertyName) {
        for (ConfigurationItemPropertyDescriptor each : this.getPropertyDescriptors()) {
            if (each.getName().equals(propertyName)) {
                return each;
            }
        }
        return null;
    }

    public void setListObjectPropertyDescriptors(ConfigurationItemPropertyDescriptor[] listObjectPropertyDescriptors) {
        this.listObjectPropertyDescriptors = listObjectPropertyDescriptors;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isPassword() {
        return password;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isIdentifying() {
        return identifying;
    }

    public void setIdentifying(boolean identifying) {
        this.identifying = identifying;
    }

    public boolean isDiscoveryParam() {
        return discoveryParam;
    }

    public void setDiscoveryParam(boolean discoveryParam) {
        this.discoveryParam = discoveryParam;
    }

    public boolean isDiscoveryRequired() {
        return discoveryRequired;
    }

    public void setDiscoveryRequired(boolean discoveryRequired) {
        this.discoveryRequired = discoveryRequired;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Size getSize() {
        return this.size;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    @Override
    public String toString() {
        // Needs an owning CI descriptor, since it calls getType on it.
        return "ConfigurationItemPropertyDescriptor of " + getOwningConfigurationItemDescriptor().getType() + "." + getName();
    }

    /**
     * Walks up the superclass chain one level per failed lookup and stops before Object. Example:
     * a field declared in a grandparent is found on the third call.
     */
    static Field getDeclaredFieldInClassAndSuperClasses(Class<? extends Object> theClass, String name) throws NoSuchFieldException {
        try {
            return theClass.getDeclaredField(name);
        } catch (NoSuchFieldException nsfe) {
            Class<? extends Object> superClass = theClass.getSuperclass();
            if (!Object.class.getName().equals(superClass.getName())) {
                return getDeclaredFieldInClassAndSuperClasses(superClass, name);
            }
            throw new NoSuchFieldException("Cannot find field " + name + " in " + theClass + " giving up.");
        }
    }

    /**
     * Get the single field with the given annotation found in this class or one of it's super classes, if any.
     * 
     * @param ciClass
     * @throws IllegalArgumentException
     *             if more than one field has been annotated
     */
    static Field getSingleAnnotatedProperty(Class<?> ciClass, Class<? extends Annotation> annotationType, String messageIfMoreThanOne) {
        // Counts matching fields across the class and all its superclasses: one returns that
        // field, none returns null, two or more throw with the caller's message.
        List<Field> allAnnotatedProperties = getAllAnnotatedProperties(ciClass, annotationType);
        if (allAnnotatedProperties.size() == 1) {
            return allAnnotatedProperties.get(0);
        }
        if (allAnnotatedProperties.size() > 1) {
            throw new IllegalArgumentException(messageIfMoreThanOne);
        }
        return null;
    }

    /**
     * Get the list of fields with the given annotation found in this class or one of it's super classes, if any.
     * 
     */
    static List<Field> getAllAnnotatedProperties(Class<?> ciClass, Class<? extends Annotation> annotationType) {
        // Superclass fields come first. Example: for C extends B extends A, the call on C recurses
        // to B, then to A; A's superclass is Object, so recursion stops and A's fields are added,
        // then B's, then C's. A class with no superclass, such as an interface, returns an empty
        // list without scanning its own fields.
        List<Field> annotatedProperties = new ArrayList<Field>();
        Class<?> aClass = ciClass.getSuperclass();
        if (aClass == null) {
            return annotatedProperties;
        }
        if (!Object.class.getName().equals(aClass.getName())) {
            annotatedProperties.addAll(getAllAnnotatedProperties(ciClass.getSuperclass(), annotationType));
        }
        Field[] fields = ciClass.getDeclaredFields();
        for (Field field : fields) {
            Annotation configurationItemProperty = field.getAnnotation(annotationType);
            if (configurationItemProperty != null) {
                annotatedProperties.add(field);
            }
        }
        return annotatedProperties;
    }

    /**
     * Used by initSetType to report Set properties marked UNSUPPORTED.
     */
    private static Logger logger = LoggerFactory.getLogger(ConfigurationItemPropertyDescriptor.class);

}
