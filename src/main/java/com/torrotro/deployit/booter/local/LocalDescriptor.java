/*
 * Describes one type for the booter: its backing class, supertypes, flags, own properties, control
 * tasks and type rules, with inherited ones resolved through the superDescriptor chain. The
 * constructor copies supertypes, interfaces, root, icon, deployable and container types from the
 * super descriptor when it is built, so later changes on the super are not seen. The merged
 * property map is kept until changed() clears it on every registered descriptor, while control
 * tasks and rules are rebuilt on each call. newInstance builds items with the type's defaults
 * applied, and validate runs each property's checks before the type rules, collecting all messages
 * in one list.
 */
package com.torrotro.deployit.booter.local;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.MethodDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;
import com.torrotro.deployit.plugin.api.validation.ValidationContext;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.plugin.api.validation.Validator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.*;

/**
 * The descriptor of a type the booter found: a configuration item class, or a type from a type definition
 * built on the nearest such class ({@code clazz}; for an abstract class, a subclass generated for it). Properties, control tasks and type rules are inherited from
 * the super descriptor; the type's own ones override them by name.
 */
public class LocalDescriptor implements Descriptor {
    /**
     * The type field of BaseConfigurationItem, written by newInstance when the instance reports a
     * type other than this descriptor's.
     */
    private static final Field TYPE_FIELD = LocalPropertyDescriptor.baseField("type");

    final Type type;
    final Class<?> clazz;
    final LocalDescriptor superDescriptor;
    /**
     * Nearest first: the super's type, then its own superClasses, so for C extends B extends A the
     * list of C is [B, A].
     */
    final List<Type> superClasses = new ArrayList<>();
    /**
     * Insertion-ordered, and an interface reached twice is kept once.
     */
    final Set<Type> interfaces = new LinkedHashSet<>();
    boolean virtual;
    boolean inspectable;
    String description = "";
    String icon;
    ConfigurationItemRoot root = ConfigurationItemRoot.NESTED;
    Type deployableType;
    Type containerType;
    final Map<String, LocalPropertyDescriptor> ownProperties = new LinkedHashMap<>();
    final Map<String, MethodDescriptor> ownControlTasks = new LinkedHashMap<>();
    final List<Validator<Object>> typeRules = new ArrayList<>();

    LocalDescriptor(Type type, Class<?> clazz, LocalDescriptor superDescriptor) {
        this.type = type;
        this.clazz = clazz;
        this.superDescriptor = superDescriptor;
        if (superDescriptor != null) {
            superClasses.add(superDescriptor.type);
            superClasses.addAll(superDescriptor.superClasses);
            interfaces.addAll(superDescriptor.interfaces);
            // Only these values are inherited; description, virtual and inspectable start at their
            // defaults on every descriptor.
            root = superDescriptor.root;
            icon = superDescriptor.icon;
            deployableType = superDescriptor.deployableType;
            containerType = superDescriptor.containerType;
        }
    }

    /**
     * Null means not yet merged; properties() fills it and changed() resets it.
     */
    private Map<String, LocalPropertyDescriptor> properties;

    /** Own and inherited properties, kept once the type system is booted (see {@link #changed()}). */
    Map<String, LocalPropertyDescriptor> properties() {
        Map<String, LocalPropertyDescriptor> all = properties;
        if (all == null) {
            // The super's map is copied, so its own cache is not altered, and putAll lets an own
            // property replace an inherited one of the same name while keeping the inherited
            // position in the order.
            all = superDescriptor == null ? new LinkedHashMap<>() : new LinkedHashMap<>(superDescriptor.properties());
            all.putAll(ownProperties);
            properties = all;
        }
        return all;
    }

    /** Forgets the kept properties of all types, after properties were added or changed. */
    static void changed() {
        // All descriptors are cleared because each subtype caches a copy of its super's
        // properties; any registered descriptor that is not a LocalDescriptor makes the cast throw
        // ClassCastException.
        DescriptorRegistry.getDescriptors().forEach(d -> ((LocalDescriptor) d).properties = null);
    }

    private Map<String, MethodDescriptor> controlTasks() {
        // The super's call returns a new map each time, so adding own tasks to it is safe from
        // sharing, and an own task replaces an inherited one by name.
        Map<String, MethodDescriptor> all = superDescriptor == null ? new LinkedHashMap<>() : superDescriptor.controlTasks();
        all.putAll(ownControlTasks);
        return all;
    }

    private List<Validator<Object>> rules() {
        // Rules are not overridden: the result holds every ancestor's rules, oldest first,
        // followed by this type's own.
        List<Validator<Object>> all = superDescriptor == null ? new ArrayList<>() : superDescriptor.rules();
        all.addAll(typeRules);
        return all;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public ConfigurationItemRoot getRoot() {
        return root;
    }

    @Override
    public boolean isVirtual() {
        return virtual;
    }

    @Override
    public boolean isInspectable() {
        return inspectable;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public List<Type> getSuperClasses() {
        return Collections.unmodifiableList(superClasses);
    }

    @Override
    public Set<Type> getInterfaces() {
        return Collections.unmodifiableSet(interfaces);
    }

    @Override
    public boolean isAssignableTo(Type other) {
        // Compares by Type only, so a type definition is assignable to its declared supertypes and
        // interfaces, not to unrelated types of the same class.
        return type.equals(other) || superClasses.contains(other) || interfaces.contains(other);
    }

    @Override
    public boolean isAssignableTo(Class<?> other) {
        // Goes by the backing class, so a type definition built on a class is assignable to every
        // Java supertype of that class.
        return other.isAssignableFrom(clazz);
    }

    @Override
    public Collection<PropertyDescriptor> getPropertyDescriptors() {
        return Collections.unmodifiableCollection(properties().values());
    }

    @Override
    public PropertyDescriptor getPropertyDescriptor(String name) {
        return properties().get(name);
    }

    @Override
    public Type getDeployableType() {
        return deployableType;
    }

    @Override
    public Type getContainerType() {
        return containerType;
    }

    @Override
    public Collection<MethodDescriptor> getControlTasks() {
        return controlTasks().values();
    }

    @Override
    public MethodDescriptor getControlTask(String name) {
        return controlTasks().get(name);
    }

    /** Creates an item of this type with the given id and the default of every property set. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T newInstance(String id) {
        if (virtual) {
            throw new IllegalStateException("Cannot create an item of virtual type " + type);
        }
        try {
            // A no-argument constructor is required; setAccessible lets a private one be used.
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            ConfigurationItem item = (ConfigurationItem) constructor.newInstance();
            // A type built on a shared class would otherwise report that class's type.
            if (!type.equals(item.getType())) {
                TYPE_FIELD.set(item, type);
            }
            item.setId(id);
            // Defaults go through set, so their strings are converted to each property's kind; a
            // field-backed property with no default keeps its field initializer.
            for (LocalPropertyDescriptor pd : properties().values()) {
                if (pd.defaultValue != null) {
                    pd.set(item, pd.defaultValue);
                } else if (pd.field == null && (pd.kind == PropertyKind.SET_OF_CI || pd.kind == PropertyKind.LIST_OF_CI)) {
                    pd.set(item, new ArrayList<>()); // empty, as a class's own collections of items are
                }
            }
            return (T) item;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create an item of type " + type, e);
        }
    }

    @Override
    public List<ValidationMessage> validate(ConfigurationItem item) {
        List<ValidationMessage> messages = new ArrayList<>();
        for (LocalPropertyDescriptor pd : properties().values()) {
            pd.validate(item, messages);
        }
        // Type rules report with a null property, since they concern the whole item.
        ValidationContext context = context(item.getId(), null, messages);
        for (Validator<Object> rule : rules()) {
            rule.validate(item, context);
        }
        return messages;
    }

    static ValidationContext context(String id, String property, List<ValidationMessage> messages) {
        // Each report formats its message with String.format, so ("must be below %d", 5) adds
        // "must be below 5" tagged with the id and property.
        return (message, params) -> messages.add(new ValidationMessage(id, property, String.format(message, params)));
    }

    @Override
    public String toString() {
        return "Descriptor[" + type + "]";
    }
}
