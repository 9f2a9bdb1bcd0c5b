/*
 * Reads and writes configuration items, or collections of them, as JAX-RS JSON bodies. The static
 * toJson and fromJson are also used by the control, inspection and deployment readers and writers.
 * Writing walks the type's property descriptors and emits each value according to its property
 * kind. Reading creates an empty item of the named type, sets plain values at once, and queues CI
 * references as Runnables. A caller must run those Runnables only after every item of the document
 * is in the read map, so a reference can point to an item that comes later. Whether a repository
 * service is present decides how secrets and outside references are handled.
 */
package com.torrotro.deployit.core.rest.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torrotro.deployit.booter.remote.RemoteDescriptorRegistry;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.io.DerivedArtifactFile;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.lookup.LookupValueKey;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.RepositoryServiceHolder;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

/**
 * Configuration items (one, or a list as an array) as JSON objects: {@code id}, {@code type} and one key per property that
 * has a value (hidden ones are left out). References are ids (arrays of ids for collections), string collections arrays,
 * maps objects, dates ISO-8601; passwords (and the secret values of maps) go out encrypted and are stored decrypted. A reference names a CI of the same
 * document or of the repository. A derived artifact read (a deployed) gets its file: its deployable's content, placeholders filled in.
 * Properties whose values a lookup value provider gives are in {@code $externalProperties}:
 * {@code {"<property>": {"key": "<key>", "providerId": "<provider CI id>"}}}.
 * The item's validation messages go out as the array {@code $validationMessages} of {@code ci}, {@code property}, {@code level} and
 * {@code message}; read back, they are left out (the server validates again).
 */
@Component
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ConfigurationItemJsonReaderWriter implements MessageBodyReader<Object>, MessageBodyWriter<Object> {
    /**
     * One ObjectMapper is shared by all calls. It is only used for readTree, writeValue and node
     * creation.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final String VALIDATION_MESSAGES = "$validationMessages";

    /**
     * True for any ConfigurationItem class. True for a Collection only when its declared type
     * argument is a plain class that is a CI: a List<Deployed> qualifies, but a raw List or a
     * wildcard List<? extends ConfigurationItem> does not.
     */
    private static boolean handles(Class<?> type, java.lang.reflect.Type genericType) {
        if (ConfigurationItem.class.isAssignableFrom(type)) return true;
        if (!Collection.class.isAssignableFrom(type) || !(genericType instanceof ParameterizedType)) return false;
        java.lang.reflect.Type arg = ((ParameterizedType) genericType).getActualTypeArguments()[0];
        return arg instanceof Class && ConfigurationItem.class.isAssignableFrom((Class<?>) arg);
    }

    @Override
    public boolean isReadable(Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType) {
        return handles(type, genericType);
    }

    @Override
    public boolean isWriteable(Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType) {
        return handles(type, genericType);
    }

    @Override
    public long getSize(Object o, Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells JAX-RS the length is unknown, so the body is streamed.
        return -1;
    }

    @Override
    public void writeTo(Object o, Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> headers, OutputStream out) throws IOException {
        // Each element of a collection is cast to ConfigurationItem, so a non-CI element fails
        // with ClassCastException.
        if (o instanceof Collection) {
            ArrayNode array = mapper.createArrayNode();
            for (Object ci : (Collection<?>) o) array.add(toJson((ConfigurationItem) ci));
            mapper.writeValue(out, array);
        } else {
            mapper.writeValue(out, toJson((ConfigurationItem) o));
        }
    }

    @SuppressWarnings("unchecked")
    static ObjectNode toJson(ConfigurationItem ci) {
        // id and type are put first, so they lead each written object.
        ObjectNode json = mapper.createObjectNode().put("id", ci.getId()).put("type", ci.getType().toString());
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = pd.get(ci);
            // Hidden properties and null values produce no key at all, so readers must treat a
            // missing key as unset.
            if (pd.isHidden() || value == null) continue;
            switch (pd.getKind()) {
                // A single reference is written as the referenced item's id only, never as a
                // nested object.
                case CI: json.put(pd.getName(), ((ConfigurationItem) value).getId()); break;
                case SET_OF_CI:
                case LIST_OF_CI:
                    ArrayNode ids = json.putArray(pd.getName());
                    ((Collection<ConfigurationItem>) value).forEach(r -> ids.add(r.getId()));
                    break;
                case SET_OF_STRING:
                case LIST_OF_STRING:
                    ArrayNode strings = json.putArray(pd.getName());
                    ((Collection<?>) value).forEach(s -> strings.add(String.valueOf(s)));
                    break;
                case MAP_STRING_STRING:
                    ObjectNode map = json.putObject(pd.getName());
                    ((Map<String, String>) value).forEach((k, v) -> map.put(k, isSecret(pd, value, k) && onServer() ? PasswordEncrypter.getInstance().ensureEncrypted(v) : v));
                    break;
                // Dates are converted to UTC and written in ISO-8601 offset form ending in Z,
                // whatever the server's time zone.
                case DATE: json.put(pd.getName(), ((Date) value).toInstant().atOffset(ZoneOffset.UTC).toString()); break;
                case BOOLEAN: json.put(pd.getName(), (Boolean) value); break;
                case INTEGER: json.put(pd.getName(), (Integer) value); break;
                default:
                    // Enums go out by constant name, not toString. Every other kind is written as
                    // String.valueOf of the value.
                    String text = value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
                    // Password values are encrypted only on the server, so the plain text never
                    // leaves it.
                    json.put(pd.getName(), pd.isPassword() && onServer() ? PasswordEncrypter.getInstance().ensureEncrypted(text) : text);
            }
        }
        // Only BaseConfigurationItem carries external properties. An empty map writes no
        // $externalProperties key.
        if (ci instanceof BaseConfigurationItem && !((BaseConfigurationItem) ci).get$externalProperties().isEmpty()) {
            ObjectNode external = json.putObject(EXTERNAL);
            ((BaseConfigurationItem) ci).get$externalProperties().forEach((name, p) -> external.putObject(name)
                    .put("key", ((LookupValueKey) p).getKey()).put("providerId", ((LookupValueKey) p).getProviderId()));
        }
        ArrayNode messages = mapper.createArrayNode();
        ci.get$validationMessages().forEach(m -> messages.addObject().put("ci", m.getCiId()).put("property", m.getPropertyName())
                .put("level", m.getLevel().name()).put("message", m.getMessage()));
        // The $validationMessages array is attached only when the item has at least one message.
        if (!messages.isEmpty()) json.set(VALIDATION_MESSAGES, messages);
        return json;
    }

    /**
     * Being a compile-time constant, this is usable by toJson even though it is declared after
     * that method.
     */
    private static final String EXTERNAL = "$externalProperties";

    @Override
    public Object readFrom(Class<Object> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType,
                           MultivaluedMap<String, String> headers, InputStream in) throws IOException {
        // The whole body is parsed into a tree before any item is built.
        JsonNode root = mapper.readTree(in);
        Map<String, ConfigurationItem> read = new LinkedHashMap<>();
        List<Runnable> references = new ArrayList<>();
        // A single object is wrapped in a one-element array, so both body shapes take the same
        // loop.
        for (JsonNode json : root.isArray() ? root : mapper.createArrayNode().add(root)) {
            ConfigurationItem ci = fromJson(json, read, references);
            // A repeated id replaces the earlier item. The LinkedHashMap keeps the first position,
            // and references to that id resolve to the last item read.
            read.put(ci.getId(), ci);
        }
        // References are resolved only now, after every item of the body is in the read map.
        references.forEach(Runnable::run);
        List<ConfigurationItem> cis = new ArrayList<>(read.values());
        // A collection target gets every item in body order; otherwise the first item is returned.
        // An empty array leaves no first item, so get(0) throws IndexOutOfBoundsException.
        return Collection.class.isAssignableFrom(type) ? cis : cis.get(0);
    }

    static ConfigurationItem fromJson(JsonNode json, Map<String, ConfigurationItem> read, List<Runnable> references) {
        Type type = Type.valueOf(json.path("type").asText());
        // An unknown type name is rejected before any instance is made.
        Checks.checkArgument(DescriptorRegistry.exists(type), "Unknown configuration item type [%s]", type);
        ConfigurationItem ci = type.getDescriptor().newInstance(json.path("id").asText());
        // A derived artifact gets its file object at creation, before any property is set.
        if (ci instanceof DerivedArtifact) ((DerivedArtifact<?>) ci).setFile(new DerivedArtifactFile((DerivedArtifact<?>) ci));
        json.fields().forEachRemaining(field -> {
            // Validation messages are kept only where there is no repository (the CLI). A message
            // without a property gets null as its property name.
            if (field.getKey().equals(VALIDATION_MESSAGES) && !onServer()) {
                field.getValue().forEach(m -> ci.get$validationMessages().add(new ValidationMessage(m.path("ci").asText(), m.path("property").asText(null),
                        m.path("message").asText(), ValidationMessage.Level.valueOf(m.path("level").asText()))));
            }
            // These keys are handled above or left out and are not properties. On the server,
            // incoming validation messages are dropped here.
            if (field.getKey().equals("id") || field.getKey().equals("type") || field.getKey().equals(VALIDATION_MESSAGES)) return;
            // For an item that is not a BaseConfigurationItem, $externalProperties falls through
            // to the property lookup below and must name a real property.
            if (field.getKey().equals(EXTERNAL) && ci instanceof BaseConfigurationItem) {
                field.getValue().fields().forEachRemaining(p -> {
                    // Every externally provided property must be a property of the type, or the
                    // read fails.
                    Checks.checkArgument(type.getDescriptor().getPropertyDescriptor(p.getKey()) != null, "Type [%s] has no property [%s]", type, p.getKey());
                    ((BaseConfigurationItem) ci).get$externalProperties().put(p.getKey(), new LookupValueKey(p.getValue().path("key").asText(), p.getValue().path("providerId").asText()));
                });
                return;
            }
            PropertyDescriptor pd = type.getDescriptor().getPropertyDescriptor(field.getKey());
            // Any other unknown key fails the whole read with the type and key in the message.
            Checks.checkArgument(pd != null, "Type [%s] has no property [%s]", type, field.getKey());
            JsonNode value = field.getValue();
            PropertyKind kind = pd.getKind();
            if (kind == PropertyKind.CI) {
                // Resolving is deferred because the referenced item may appear later in the
                // document.
                references.add(() -> pd.set(ci, resolve(value.asText(), pd, read)));
            } else if (kind == PropertyKind.SET_OF_CI || kind == PropertyKind.LIST_OF_CI) {
                // Ids are resolved in array order into a List; the reference is set only when the
                // queued Runnable runs.
                references.add(() -> {
                    List<ConfigurationItem> refs = new ArrayList<>();
                    value.forEach(id -> refs.add(resolve(id.asText(), pd, read)));
                    pd.set(ci, refs);
                });
            } else if (kind == PropertyKind.SET_OF_STRING || kind == PropertyKind.LIST_OF_STRING) {
                List<String> strings = new ArrayList<>();
                // Each element is taken through asText, so numbers or booleans in the array become
                // strings.
                value.forEach(s -> strings.add(s.asText()));
                pd.set(ci, strings);
            } else if (kind == PropertyKind.MAP_STRING_STRING) {
                // A fresh MapStringStringView over an insertion-ordered map keeps the JSON key
                // order.
                MapStringStringView map = new MapStringStringView(new LinkedHashMap<>());
                // On the server, mapValue decides which entries are secret and decrypts them. In
                // the CLI, every entry is kept as a plain StringValue.
                value.fields().forEachRemaining(e -> map.put(e.getKey(), onServer() ? mapValue(ci, pd, e.getValue().asText()) : new StringValue(e.getValue().asText())));
                pd.set(ci, map);
            } else {
                // All other kinds are set from the field's text. On the server, a password is
                // stored decrypted whether it arrived encrypted or plain.
                pd.set(ci, pd.isPassword() && onServer() ? PasswordEncrypter.getInstance().ensureDecrypted(value.asText()) : value.asText());
            }
        });
        return ci;
    }

    /** A value of a password map, or a secret value of another (a dictionary's encrypted entry among a deployed's placeholders). */
    public static boolean isSecret(PropertyDescriptor pd, Object map, String key) {
        // Order matters: a password property makes every key secret without consulting the map.
        // Otherwise the map must be a MapStringStringView that marks this key as encrypted.
        return pd.isPassword() || map instanceof MapStringStringView && ((MapStringStringView) map).isEncrypted(key);
    }

    /** A map's value as read: an encrypted one (or any of a password map, or of an EncryptedDictionary's map) is decrypted and stays secret. */
    public static StringValue mapValue(ConfigurationItem ci, PropertyDescriptor pd, String text) {
        PasswordEncrypter encrypter = PasswordEncrypter.getInstance();
        // Any one condition is enough to keep the value as a decrypted EncryptedStringValue: a
        // password property, an item whose map values are encrypted, or text that decrypts.
        // Otherwise the text is kept as it is.
        return pd.isPassword() || PasswordEncryptingCiConverter.encryptsMapValuesOf(ci) || encrypter.isEncodedAndDecryptable(text) ? new EncryptedStringValue(encrypter.ensureDecrypted(text)) : new StringValue(text);
    }

    private static ConfigurationItem resolve(String id, PropertyDescriptor pd, Map<String, ConfigurationItem> read) {
        // An item of the same document wins over any stored item with that id.
        if (read.containsKey(id)) return read.get(id);
        // On the server the repository read supplies the item. Without one, a reference stub of
        // the property's referenced type carries only the id.
        return onServer() ? RepositoryServiceHolder.getRepositoryService().read(id) : RemoteDescriptorRegistry.reference(pd.getReferencedType(), id);
    }

    /**
     * Where this JVM holds no repository (the CLI), a reference to another item is an item of its id, passwords and maps pass as they
     * are, and the validation messages read are the item's.
     */
    private static boolean onServer() {
        // A non-null repository service is the only test used, and it is queried afresh on each
        // call.
        return RepositoryServiceHolder.getRepositoryService() != null;
    }
}
