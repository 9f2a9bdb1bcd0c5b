/*
 * Describes one property of a type, holding its name, kind, display metadata, default and
 * validation rules, and reads and writes its value either through a reflected field or by name in
 * the item's syntheticProperties map. The field constructor derives the metadata from @Property
 * and @InspectionProperty and the kind from the field's resolved Java type, while the name
 * constructor leaves everything but the label to package code that sets the fields. Every write
 * passes through convert, which turns strings and other inputs into the kind's Java form. validate
 * checks the required rule and then the property rules, and areEqual compares two items' values
 * with referenced items replaced by an identity string.
 */
package com.torrotro.deployit.booter.local;

import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.inspection.InspectionProperty;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.plugin.api.validation.Validator;
import org.springframework.core.ResolvableType;

import java.lang.reflect.Field;
import java.time.OffsetDateTime;
import java.util.*;
import java.util.function.Function;
import java.util.stream.Collectors;

import static com.torrotro.deployit.plugin.api.reflect.PropertyKind.*;

/**
 * A property of a type. One backed by a field of the class reads and writes the field; one from a type definition
 * keeps its value among the item's synthetic properties. Values are converted to the kind on the way in, so
 * strings (as from a form or a default) can be set on any kind but CIs.
 */
public class LocalPropertyDescriptor implements PropertyDescriptor, Cloneable {
    /**
     * The map where properties without a backing field keep their values, keyed by property name.
     */
    private static final Field SYNTHETIC = baseField("syntheticProperties");

    String name;
    LocalDescriptor declaring;
    PropertyKind kind;
    Type referencedType;
    Class<?> enumClass;
    List<String> enumValues;
    Field field;
    boolean required = true;
    boolean hidden;
    boolean password;
    boolean asContainment;
    boolean isTransient;
    boolean inspectionProperty;
    boolean requiredForInspection;
    boolean deployedSpecific;
    boolean readonly;
    String label;
    String description = "";
    String category = "Common";
    String defaultValue;
    Property.Size size = Property.Size.DEFAULT;
    List<Validator<Object>> rules = new ArrayList<>();
    List<String> aliases = Collections.emptyList();

    /**
     * Only name, kind and label are set here; the label starts as the name and the other
     * attributes keep their field defaults.
     */
    LocalPropertyDescriptor(LocalDescriptor declaring, String name, PropertyKind kind) {
        this.declaring = declaring;
        this.name = name;
        this.kind = kind;
        this.label = name;
    }

    /** A property from an @Property field; generic field types are resolved against the class owning it. */
    LocalPropertyDescriptor(LocalDescriptor declaring, Field f, Class<?> owner) {
        // The kind stays null until it is derived from the field type below.
        this(declaring, f.getName(), null);
        Property p = f.getAnnotation(Property.class);
        field = f;
        f.setAccessible(true);
        required = p.required();
        hidden = p.hidden();
        password = p.password();
        asContainment = p.asContainment();
        isTransient = p.isTransient();
        // An empty annotation value means unset, so the label falls back to the name and the
        // default becomes null, which newInstance then skips.
        label = p.label().isEmpty() ? name : p.label();
        description = p.description();
        category = p.category();
        size = p.size();
        defaultValue = p.defaultValue().isEmpty() ? null : p.defaultValue();
        InspectionProperty inspection = f.getAnnotation(InspectionProperty.class);
        inspectionProperty = inspection != null;
        requiredForInspection = inspection != null && inspection.required();
        // Matches any package whose name starts with the package of DeployedApplication, its
        // subpackages included.
        deployedSpecific = f.getDeclaringClass().getPackage().getName().startsWith(DeployedApplication.class.getPackage().getName());
        // Resolving against the owner binds type variables, so a field declared as T in a generic
        // superclass takes the class the owner binds T to; an unresolved type falls back to
        // Object, which ends in the unsupported-type exception.
        ResolvableType rt = ResolvableType.forField(f, owner);
        Class<?> raw = rt.resolve(Object.class);
        if (raw == boolean.class || raw == Boolean.class) {
            kind = BOOLEAN;
        } else if (raw == int.class || raw == Integer.class) {
            kind = INTEGER;
        } else if (raw == String.class) {
            kind = STRING;
        } else if (raw.isEnum()) {
            kind = ENUM;
            enumClass = raw;
            // Constant names in declaration order, later used to reject unknown strings in
            // convert.
            enumValues = Arrays.stream(raw.getEnumConstants()).map(e -> ((Enum<?>) e).name()).collect(Collectors.toList());
        } else if (raw == Date.class) {
            kind = DATE;
        } else if (ConfigurationItem.class.isAssignableFrom(raw)) {
            kind = CI;
            referencedType = LocalBooter.typeOf(raw);
        } else if (Map.class.isAssignableFrom(raw)) {
            kind = MAP_STRING_STRING;
        } else if (Collection.class.isAssignableFrom(raw)) {
            // Only the first generic argument is looked at; an unresolved element becomes Object
            // and is rejected as neither an item nor a string.
            Class<?> element = rt.asCollection().getGeneric(0).resolve(Object.class);
            boolean ci = ConfigurationItem.class.isAssignableFrom(element);
            if (!ci && element != String.class) {
                throw new IllegalArgumentException("Property " + f + " is a collection of " + element.getName());
            }
            referencedType = ci ? LocalBooter.typeOf(element) : null;
            // Any collection that is not a List, Set or plain Collection alike, becomes a set
            // kind.
            boolean list = List.class.isAssignableFrom(raw);
            kind = list ? (ci ? LIST_OF_CI : LIST_OF_STRING) : (ci ? SET_OF_CI : SET_OF_STRING);
        } else {
            throw new IllegalArgumentException("Property " + f + " has an unsupported type " + raw.getName());
        }
    }

    /** A copy declared on another descriptor, for a type modification of an inherited property. */
    LocalPropertyDescriptor copyFor(LocalDescriptor descriptor) {
        try {
            // The clone is shallow, so field, aliases and enumValues are shared, while rules is
            // copied so rules added to the copy leave the original unchanged.
            LocalPropertyDescriptor copy = (LocalPropertyDescriptor) clone();
            copy.declaring = descriptor;
            copy.rules = new ArrayList<>(rules);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A missing field is treated as a programming error, and since this runs in static
     * initializers it fails class loading.
     */
    static Field baseField(String name) {
        try {
            Field f = BaseConfigurationItem.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> synthetic(ConfigurationItem item) throws IllegalAccessException {
        return (Map<String, Object>) SYNTHETIC.get(item);
    }

    @Override
    public Object get(ConfigurationItem item) {
        try {
            // A synthetic property that was never set reads as null.
            return field != null ? field.get(item) : synthetic(item).get(name);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void set(ConfigurationItem item, Object value) {
        // Conversion runs before any write, so input that fails to convert leaves the item
        // unchanged.
        Object converted = convert(value);
        try {
            if (field == null) {
                synthetic(item).put(name, converted);
            } else if (converted != null || !field.getType().isPrimitive()) {
                field.set(item, converted);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object convert(Object value) {
        if (value == null) {
            return null;
        }
        // Only string input is trimmed; for any other input s is null and the value itself is
        // converted.
        String s = value instanceof String ? ((String) value).trim() : null;
        switch (kind) {
            case BOOLEAN:
                // Boolean.valueOf yields true only for "true" ignoring case, so "yes" becomes
                // false.
                return s != null ? Boolean.valueOf(s) : value;
            case INTEGER:
                // "" becomes null and " 42 " becomes 42; a non-string must be a Number, so 3.9 is
                // truncated to 3.
                return s != null ? (s.isEmpty() ? null : Integer.valueOf(s)) : ((Number) value).intValue();
            case STRING:
                // Strings are kept untrimmed here, as toString of the original value.
                return value.toString();
            case ENUM:
                // An enum without a Java class keeps its value as a string, while one with a class
                // takes a non-string as already being a constant.
                if (s == null && enumClass == null) {
                    return value.toString();
                }
                if (s == null) {
                    return value;
                }
                if (s.isEmpty()) {
                    return null;
                }
                // With enumValues [A, B], "C" is rejected before any lookup.
                if (enumValues != null && !enumValues.contains(s)) {
                    throw new IllegalArgumentException("Value [" + s + "] of " + getFqn() + " is not one of " + enumValues);
                }
                return enumClass == null ? s : enumValue(s);
            case DATE:
                // OffsetDateTime.parse needs an ISO date-time with an offset; a non-string is
                // passed through unchanged.
                return s != null ? (s.isEmpty() ? null : Date.from(OffsetDateTime.parse(s).toInstant())) : value;
            case SET_OF_STRING:
            case SET_OF_CI:
                // A set keeps first-seen order and drops duplicates, so "a, b, a" gives [a, b];
                // lists keep duplicates.
                return new LinkedHashSet<>(elements(value));
            case LIST_OF_STRING:
            case LIST_OF_CI:
                return new ArrayList<>(elements(value));
            case MAP_STRING_STRING:
                if (value instanceof MapStringStringView) {
                    return value; // it knows which of its values are secret
                }
                // A string such as "a:1, b, c:x:y" gives {a=1, b="", c="x:y"}, with blank entries
                // skipped and a repeated key keeping its last value; another map has its keys and
                // non-null values turned into strings.
                Map<String, String> map = new LinkedHashMap<>();
                if (s != null) {
                    for (String entry : s.split(",")) {
                        if (!entry.trim().isEmpty()) {
                            String[] kv = entry.split(":", 2);
                            map.put(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "");
                        }
                    }
                } else {
                    ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
                }
                return map;
            default:
                return value;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object enumValue(String s) {
        // The name must match a constant exactly, as Enum.valueOf does no trimming or case
        // folding.
        return Enum.valueOf((Class) enumClass, s);
    }

    /** The members of a collection value; a string is a comma-separated list (of strings only). */
    private Collection<?> elements(Object value) {
        // Only string kinds accept a comma-separated string; for item kinds a string reaches the
        // cast below and throws ClassCastException.
        boolean strings = kind == SET_OF_STRING || kind == LIST_OF_STRING;
        if (value instanceof String && strings) {
            return Arrays.stream(((String) value).split(",")).map(String::trim).filter(e -> !e.isEmpty()).collect(Collectors.toList());
        }
        Collection<?> c = (Collection<?>) value;
        // For string kinds each member goes through String.valueOf, so a null member becomes the
        // string "null".
        return strings ? c.stream().map(String::valueOf).collect(Collectors.toList()) : c;
    }

    void validate(ConfigurationItem item, List<ValidationMessage> messages) {
        Object value = get(item);
        boolean empty = value == null || value instanceof String && ((String) value).isEmpty()
                || value instanceof Collection && ((Collection<?>) value).isEmpty() || value instanceof Map && ((Map<?, ?>) value).isEmpty();
        // A property whose value is looked up externally counts as provided even when its stored
        // value is empty.
        boolean lookedUp = item instanceof BaseConfigurationItem && ((BaseConfigurationItem) item).get$externalProperties().containsKey(name);
        // Hidden properties are never reported as missing; otherwise rules run on any non-null
        // value, so an optional property set to "" still has its rules applied to "".
        if (required && !hidden && empty && !lookedUp) {
            messages.add(new ValidationMessage(item.getId(), name, "Value is required"));
        } else if (value != null) {
            for (Validator<Object> rule : rules) {
                rule.validate(value, LocalDescriptor.context(item.getId(), name, messages));
            }
        }
    }

    @Override
    public boolean areEqual(ConfigurationItem item, ConfigurationItem other) {
        return areEqual(item, other, ConfigurationItem::getId);
    }

    @Override
    public boolean areEqual(ConfigurationItem item, ConfigurationItem other, Function<ConfigurationItem, String> identity) {
        return Objects.equals(comparable(get(item), identity), comparable(get(other), identity));
    }

    private Object comparable(Object value, Function<ConfigurationItem, String> identity) {
        if (value instanceof ConfigurationItem) {
            return identity.apply((ConfigurationItem) value);
        }
        // Collections of items compare as their identities, so sets {x, y} and {y, x} are equal
        // while lists in different orders are not.
        if ((kind == SET_OF_CI || kind == LIST_OF_CI) && value != null) {
            Collection<String> ids = kind == SET_OF_CI ? new HashSet<>() : new ArrayList<>();
            ((Collection<?>) value).forEach(ci -> ids.add(identity.apply((ConfigurationItem) ci)));
            return ids;
        }
        return value;
    }

    @Override
    public List<String> getAliases() {
        return aliases;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFqn() {
        // A copy made by copyFor reports the type of the descriptor it was copied onto.
        return declaring.getType() + "." + name;
    }

    @Override
    public Descriptor getDeclaringDescriptor() {
        return declaring;
    }

    @Override
    public PropertyKind getKind() {
        return kind;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public Property.Size getSize() {
        return size;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public boolean isPassword() {
        return password;
    }

    @Override
    public boolean isAsContainment() {
        return asContainment;
    }

    @Override
    public boolean isTransient() {
        return isTransient;
    }

    @Override
    public boolean isInspectionProperty() {
        return inspectionProperty;
    }

    @Override
    public boolean isRequiredForInspection() {
        return requiredForInspection;
    }

    @Override
    public boolean isDeployedSpecific() {
        return deployedSpecific;
    }

    @Override
    public boolean isReadonly() {
        return readonly;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public Type getReferencedType() {
        return referencedType;
    }

    @Override
    public List<String> getEnumValues() {
        return enumValues;
    }

    @Override
    public String toString() {
        return getFqn();
    }
}
