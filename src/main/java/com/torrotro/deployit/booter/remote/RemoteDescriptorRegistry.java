/*
 * Reads type descriptions as JSON from the server and turns each type not already known into a
 * Descriptor backed directly by its JSON node, which is then registered with DescriptorRegistry.
 * RemoteDescriptor answers type questions from that JSON, and RemoteProperty reads and writes
 * values in a RemoteItem's map. RemoteControlTask only names tasks, because they cannot run here.
 * Items made through newInstance or reference are RemoteItems, which find their properties through
 * type.getDescriptor() of their type.
 */
package com.torrotro.deployit.booter.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.MethodDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * The client's type registry: the types the server describes at /metadata/type that this JVM does not know itself are
 * registered as remote types, whose items hold their property values for sending to the server (it validates them).
 */
public final class RemoteDescriptorRegistry {
    private RemoteDescriptorRegistry() {
    }

    /**
     * Registers the server's types unknown here, and the virtual supertypes and interfaces they name (which /metadata/type
     * leaves out: each is read from /metadata/type/&lt;type&gt;); returns how many.
     */
    public static int load(DeployitCommunicator communicator) {
        // This is a mutable copy of the JSON array, because supertypes and interfaces fetched by
        // name are appended to it while the loop runs.
        List<JsonNode> types = new ArrayList<>();
        read(communicator, "/metadata/type").forEach(types::add);
        Set<Type> named = new LinkedHashSet<>();
        int added = 0;
        for (int i = 0; i < types.size(); i++) {
            // Types already in the registry, whether known to this JVM or registered in an earlier
            // round, are skipped and not counted.
            if (!DescriptorRegistry.exists(Type.valueOf(types.get(i).path("type").asText()))) {
                RemoteDescriptor descriptor = new RemoteDescriptor(types.get(i));
                DescriptorRegistry.register(descriptor);
                added++;
                // Only types registered in this pass contribute names, so the supertypes of a
                // skipped known type are not fetched.
                named.addAll(descriptor.getSuperClasses());
                named.addAll(descriptor.getInterfaces());
            }
            // At the last element a round ends. Each collected name that is still unknown is
            // fetched and appended, which raises types.size() and keeps the loop going; when
            // nothing is appended the loop ends. Example: the list holds A with supertype B. At
            // i=0, A is registered, B is collected, and B is then read and appended. At i=1, B is
            // registered, and if B names nothing unknown the method returns 2.
            if (i == types.size() - 1) {
                named.stream().filter(t -> !DescriptorRegistry.exists(t)).forEach(t -> types.add(read(communicator, "/metadata/type/" + t)));
                // The set is cleared so the next round only fetches names found among the types
                // registered in that round.
                named.clear();
            }
        }
        return added;
    }

    /**
     * Fetches a path below the REST API root as a JSON tree. A status other than 200, or an I/O
     * failure, becomes an IllegalStateException.
     */
    private static JsonNode read(DeployitCommunicator communicator, String path) {
        HttpGet get = new HttpGet(communicator.getConfig().getUrl() + path);
        get.setHeader("Accept", "application/json");
        try {
            HttpResponse response = communicator.execute(get);
            try (InputStream in = response.getEntity().getContent()) {
                // The status is checked inside the try, so the finally below still releases the
                // connection when the answer is rejected.
                if (response.getStatusLine().getStatusCode() != 200) {
                    throw new IllegalStateException("The server answered " + response.getStatusLine() + " on " + get.getURI());
                }
                return new ObjectMapper().readTree(in);
            } finally {
                // Consuming the entity returns the connection to the shared client, even after the
                // content stream was closed or an exception was thrown.
                EntityUtils.consumeQuietly(response.getEntity());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the types of the server at " + communicator.getConfig().getUrl(), e);
        }
    }

    /** An item that stands for a referenced one the client has not read: its type and id only (the server reads it again). */
    public static ConfigurationItem reference(Type type, String id) {
        // No property values are set, so reading a known property gives null until one is set.
        return new RemoteItem(type, id);
    }

    private static Type typeOrNull(JsonNode node) {
        // A missing, JSON null or non-text node gives null, so an absent field reads as no type.
        return node.isTextual() ? Type.valueOf(node.asText()) : null;
    }

    private static List<Type> types(JsonNode array) {
        List<Type> types = new ArrayList<>();
        // Each element's text becomes a Type. A missing array has no elements and gives an empty
        // list.
        array.forEach(t -> types.add(Type.valueOf(t.asText())));
        return types;
    }

    /**
     * A type described only by its JSON node. Property and control task descriptors are built once
     * in the constructor and keyed by name in the order the JSON lists them; all other answers are
     * read from the node on each call.
     */
    static class RemoteDescriptor implements Descriptor {
        private final JsonNode json;
        private final Type type;
        private final Map<String, PropertyDescriptor> properties = new LinkedHashMap<>();
        private final Map<String, MethodDescriptor> controlTasks = new LinkedHashMap<>();

        RemoteDescriptor(JsonNode json) {
            this.json = json;
            this.type = Type.valueOf(json.path("type").asText());
            json.path("properties").forEach(p -> properties.put(p.path("name").asText(), new RemoteProperty(this, p)));
            json.path("control-tasks").forEach(t -> controlTasks.put(t.path("name").asText(), new RemoteControlTask(this, t)));
        }

        public Type getType() { return type; }
        public String getDescription() { return json.path("description").asText(null); }
        public Metadata.ConfigurationItemRoot getRoot() {
            for (Metadata.ConfigurationItemRoot root : Metadata.ConfigurationItemRoot.values())
                if (Objects.equals(root.getRootNodeName(), json.path("root").asText(null))) return root;
            return Metadata.ConfigurationItemRoot.NESTED;
        }
        public boolean isVirtual() { return json.path("virtual").asBoolean(); }
        /**
         * The type counts as inspectable when any of its properties is flagged as an inspection
         * property.
         */
        public boolean isInspectable() { return properties.values().stream().anyMatch(PropertyDescriptor::isInspectionProperty); }
        public String getIcon() { return json.path("icon").asText(null); }
        public List<Type> getSuperClasses() { return types(json.path("superTypes")); }
        public Set<Type> getInterfaces() { return new LinkedHashSet<>(types(json.path("interfaces"))); }
        /**
         * Only the type itself, the listed supertypes and the listed interfaces are checked. Both
         * lists are parsed again from the JSON on each call.
         */
        public boolean isAssignableTo(Type other) { return type.equals(other) || getSuperClasses().contains(other) || getInterfaces().contains(other); }
        public boolean isAssignableTo(Class<?> clazz) {
            try {
                // A class that Type.valueOf rejects with IllegalArgumentException is treated as
                // not assignable instead of failing the call.
                return isAssignableTo(Type.valueOf(clazz));
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        public Collection<PropertyDescriptor> getPropertyDescriptors() { return properties.values(); }
        public PropertyDescriptor getPropertyDescriptor(String name) { return properties.get(name); }
        public Type getDeployableType() { return typeOrNull(json.path("deployableType")); }
        public Type getContainerType() { return typeOrNull(json.path("containerType")); }
        public Collection<MethodDescriptor> getControlTasks() { return controlTasks.values(); }
        public MethodDescriptor getControlTask(String name) { return controlTasks.get(name); }
        public List<ValidationMessage> validate(ConfigurationItem item) { return Collections.emptyList(); }

        @SuppressWarnings("unchecked")
        public <T extends ConfigurationItem> T newInstance(String id) {
            // Virtual types have no instances, so this fails before any item is created.
            if (isVirtual()) throw new IllegalStateException("Cannot create an item of virtual type " + type);
            RemoteItem item = new RemoteItem(type, id);
            // Only defaults of simple kinds are applied, and they go through set so integer and
            // boolean text is converted. For example, a default text 8080 on an INTEGER property
            // that passes this filter is stored as the Integer 8080.
            properties.values().stream().filter(p -> p.getDefaultValue() != null && p.getKind().isSimple()).forEach(p -> p.set(item, p.getDefaultValue()));
            return (T) item;
        }

        public String toString() { return type.toString(); }
    }

    /**
     * A property descriptor that reads each attribute from its JSON node on every call. Missing
     * boolean flags read as false and missing texts as null.
     */
    static class RemoteProperty implements PropertyDescriptor {
        private final RemoteDescriptor owner;
        private final JsonNode json;

        RemoteProperty(RemoteDescriptor owner, JsonNode json) {
            this.owner = owner;
            this.json = json;
        }

        private boolean flag(String key) { return json.path(key).asBoolean(); }
        public String getName() { return json.path("name").asText(); }
        public String getFqn() { return json.path("fqn").asText(); }
        public Descriptor getDeclaringDescriptor() { return owner; }
        public PropertyKind getKind() { return PropertyKind.valueOf(json.path("kind").asText()); }
        public String getLabel() { return json.path("label").asText(null); }
        public String getDescription() { return json.path("description").asText(null); }
        public String getCategory() { return json.path("category").asText(null); }
        /**
         * A missing size reads as DEFAULT.
         */
        public Property.Size getSize() { return Property.Size.valueOf(json.path("size").asText("DEFAULT")); }
        public boolean isRequired() { return flag("required"); }
        public boolean isHidden() { return flag("hidden"); }
        public boolean isPassword() { return flag("password"); }
        public boolean isAsContainment() { return flag("asContainment"); }
        public boolean isTransient() { return flag("transient"); }
        public boolean isInspectionProperty() { return flag("inspection"); }
        public boolean isRequiredForInspection() { return flag("requiredInspection"); }
        public boolean isDeployedSpecific() { return false; }
        public boolean isReadonly() { return false; }
        /**
         * A JSON null default and a missing one both give null; any other node gives its text.
         */
        public String getDefaultValue() { return json.path("default").isNull() ? null : json.path("default").asText(null); }
        public Type getReferencedType() { return typeOrNull(json.path("referencedType")); }
        public List<String> getEnumValues() {
            List<String> values = new ArrayList<>();
            json.path("enumValues").forEach(v -> values.add(v.asText()));
            return values;
        }
        public List<String> getAliases() { return Collections.emptyList(); }
        /**
         * Values live in the item's map under the property name, and the cast requires the item to
         * be a RemoteItem.
         */
        public Object get(ConfigurationItem item) { return ((RemoteItem) item).values.get(getName()); }

        /** Integers and booleans given as text are converted; other values are kept as given. */
        public void set(ConfigurationItem item, Object value) {
            // Only non-blank strings are converted. On an INTEGER property, " 42 " is trimmed and
            // stored as 42; on a BOOLEAN property, "true" is stored as Boolean.TRUE. An empty or
            // blank string is stored unchanged, and non-numeric text makes Integer.valueOf throw
            // NumberFormatException.
            boolean text = value instanceof String && !((String) value).trim().isEmpty();
            if (text && getKind() == PropertyKind.INTEGER) value = Integer.valueOf(((String) value).trim());
            else if (text && getKind() == PropertyKind.BOOLEAN) value = Boolean.valueOf(((String) value).trim());
            ((RemoteItem) item).values.put(getName(), value);
        }
        public boolean areEqual(ConfigurationItem item, ConfigurationItem other) { return Objects.equals(get(item), get(other)); }
        /**
         * The identity function is not used; values are compared with Objects.equals, as in the
         * two-argument form.
         */
        public boolean areEqual(ConfigurationItem item, ConfigurationItem other, Function<ConfigurationItem, String> identity) { return areEqual(item, other); }
        public String toString() { return getFqn(); }
    }

    static class RemoteControlTask implements MethodDescriptor {
        private final Descriptor owner;
        private final JsonNode json;

        RemoteControlTask(Descriptor owner, JsonNode json) {
            this.owner = owner;
            this.json = json;
        }

        public Descriptor getDeclaringDescriptor() { return owner; }
        public String getName() { return json.path("name").asText(); }
        public String getLabel() { return json.path("label").asText(null); }
        public String getDescription() { return json.path("description").asText(null); }
        public <T> T invoke(ConfigurationItem item) {
            // Control tasks of remote types cannot run in this JVM, so every invocation fails.
            throw new UnsupportedOperationException("Control task " + getName() + " runs on the server");
        }
    }

    /** An item of a remote type: its id, type and property values. */
    static class RemoteItem implements ConfigurationItem {
        /**
         * The id can be changed through setId, while the type is fixed. Property values sit in
         * values, which RemoteProperty reads and writes directly.
         */
        private String id;
        private final Type type;
        private final Map<String, Object> values = new HashMap<>();
        private final List<ValidationMessage> messages = new ArrayList<>();

        RemoteItem(Type type, String id) {
            this.type = type;
            this.id = id;
        }

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        /**
         * Returns the last segment after '/', so Infrastructure/host1 gives host1. An id without
         * '/' is returned whole, because lastIndexOf gives -1.
         */
        public String getName() { return id == null ? null : id.substring(id.lastIndexOf('/') + 1); }
        public Type getType() { return type; }
        @SuppressWarnings("unchecked")
        public <T> T getProperty(String name) { return (T) property(name).get(this); }
        public void setProperty(String name, Object value) { property(name).set(this, value); }
        /**
         * Unlike getProperty and setProperty, this does not throw for an unknown name.
         */
        public boolean hasProperty(String name) { return type.getDescriptor().getPropertyDescriptor(name) != null; }
        public List<ValidationMessage> get$validationMessages() { return messages; }
        public Integer get$internalId() { return null; }
        public String toString() { return type + " " + id; }

        private PropertyDescriptor property(String name) {
            // An unknown name fails here with IllegalArgumentException rather than later as a
            // NullPointerException.
            PropertyDescriptor pd = type.getDescriptor().getPropertyDescriptor(name);
            if (pd == null) throw new IllegalArgumentException("Type " + type + " has no property [" + name + "]");
            return pd;
        }
    }
}
