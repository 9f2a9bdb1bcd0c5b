/*
 * Converts configuration items to and from XML for request and response bodies. handles makes the
 * same decision for both directions: a CI, a Boolean, or a Collection of String or of a CI class.
 * Writing walks each CI's property descriptors with an XMLStreamWriter. Reading parses a DOM and
 * builds every CI with its plain properties first, queuing reference assignments as Runnables.
 * These run with all CIs of the document held in a thread-local map, so references between them
 * resolve to the same instances whatever their order. The server flag switches password handling
 * and repository lookup on or off.
 */
package com.torrotro.deployit.core.rest.xml;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.core.rest.json.ConfigurationItemJsonReaderWriter;
import com.torrotro.deployit.io.DerivedArtifactFile;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.lookup.LookupValueKey;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.RepositoryServiceHolder;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Configuration items (one, or a list in a {@code <list>} element), lists of ids ({@code <list>} of {@code <string>}) and the
 * answer of exists ({@code <boolean>}) as XML: an element named by the type with the id as
 * attribute, one child element per property that has a value. Strings, enums, booleans, integers and dates (ISO-8601)
 * are the element's text; string collections hold {@code <value>} elements, maps {@code <entry key="">} elements;
 * references are {@code ref}/{@code type} attributes (of the element, or of {@code <ci>} elements for collections).
 * Properties whose values a lookup value provider gives are {@code <property name="" key="" providerId=""/>} elements of
 * {@code <external-properties>}.
 * Hidden properties are not written; the server writes passwords (and the secret values of maps) encrypted. On reading, a reference names a CI of the same document or, on the server, one of
 * the repository; otherwise (the client) it becomes an item of the referenced type carrying only its id. A derived artifact read
 * (a deployed) gets its file: its deployable's content, placeholders filled in.
 */
@Component
@Provider
@Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML})
@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML})
public class ConfigurationItemXmlReaderWriter implements MessageBodyReader<Object>, MessageBodyWriter<Object> {
    // Fixed at construction. It is true for the server and false where no repository or password
    // encryption is wanted.
    private final boolean server;

    /** The server's: references resolve against its repository; passwords go out encrypted and are stored decrypted. */
    public ConfigurationItemXmlReaderWriter() {
        this(true);
    }

    // Passing false disables both the repository lookup in resolve and all password encryption and
    // decryption.
    public ConfigurationItemXmlReaderWriter(boolean server) {
        this.server = server;
    }

    private static boolean handles(Class<?> type, java.lang.reflect.Type genericType) {
        // Any Boolean is accepted. A collection needs its parameterised generic type; a raw
        // collection is refused.
        if (ConfigurationItem.class.isAssignableFrom(type) || type == Boolean.class) return true;
        if (!Collection.class.isAssignableFrom(type) || !(genericType instanceof ParameterizedType)) return false;
        // The argument must be String itself or a CI Class. A wildcard argument is not a Class and
        // is refused.
        java.lang.reflect.Type arg = ((ParameterizedType) genericType).getActualTypeArguments()[0];
        return arg == String.class || arg instanceof Class && ConfigurationItem.class.isAssignableFrom((Class<?>) arg);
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
        return -1;
    }

    @Override
    public void writeTo(Object o, Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> headers, OutputStream out) {
        try {
            // The encoding is fixed to UTF-8, matching the declaration written next.
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            w.writeStartDocument("UTF-8", "1.0");
            if (o instanceof Boolean) {
                textElement("boolean", o.toString(), w);
            } else if (o instanceof Collection) {
                w.writeStartElement("list");
                for (Object e : (Collection<?>) o) {
                    // Elements are classified one by one, so a String becomes <string> and
                    // anything else is cast to a CI.
                    if (e instanceof String) textElement("string", (String) e, w);
                    else writeCi((ConfigurationItem) e, w);
                }
                w.writeEndElement();
            } else {
                writeCi((ConfigurationItem) o, w);
            }
            w.writeEndDocument();
            w.flush();
        } catch (XMLStreamException e) {
            // Wrapped as an unchecked exception, because this writeTo declares no checked one.
            throw new IllegalStateException("Cannot write configuration items as XML", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void writeCi(ConfigurationItem ci, XMLStreamWriter w) throws XMLStreamException {
        // The element name is the type's string form, which readCi turns back into a type with
        // Type.valueOf.
        w.writeStartElement(ci.getType().toString());
        w.writeAttribute("id", ci.getId());
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = pd.get(ci);
            // Hidden and null properties are left out entirely. When read back, they keep whatever
            // newInstance gave them.
            if (pd.isHidden() || value == null) continue;
            switch (pd.getKind()) {
                case CI:
                    w.writeEmptyElement(pd.getName());
                    // writeEmptyElement leaves the element open for attributes, which writeRef
                    // then adds, giving <name ref="..." type="..."/>.
                    writeRef((ConfigurationItem) value, w);
                    break;
                case SET_OF_CI:
                case LIST_OF_CI:
                    w.writeStartElement(pd.getName());
                    for (ConfigurationItem ref : (Collection<ConfigurationItem>) value) {
                        w.writeEmptyElement("ci");
                        writeRef(ref, w);
                    }
                    w.writeEndElement();
                    break;
                case SET_OF_STRING:
                case LIST_OF_STRING:
                    w.writeStartElement(pd.getName());
                    for (Object s : (Collection<?>) value) textElement("value", String.valueOf(s), w);
                    w.writeEndElement();
                    break;
                case MAP_STRING_STRING:
                    w.writeStartElement(pd.getName());
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                        w.writeStartElement("entry");
                        w.writeAttribute("key", String.valueOf(e.getKey()));
                        String text = e.getValue() == null ? "" : String.valueOf(e.getValue());
                        // Text is encrypted only on the server, and only for entries isSecret
                        // marks. A null map value is written as empty text.
                        w.writeCharacters(server && ConfigurationItemJsonReaderWriter.isSecret(pd, value, String.valueOf(e.getKey())) ? PasswordEncrypter.getInstance().ensureEncrypted(text) : text);
                        w.writeEndElement();
                    }
                    w.writeEndElement();
                    break;
                case DATE:
                    // Dates are written as ISO-8601 offset date-times in UTC, ending in Z.
                    textElement(pd.getName(), ((Date) value).toInstant().atOffset(ZoneOffset.UTC).toString(), w);
                    break;
                default:
                    // Enums are written by constant name and everything else by String.valueOf.
                    // Passwords are encrypted only when server is true.
                    String text = value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
                    textElement(pd.getName(), server && pd.isPassword() ? PasswordEncrypter.getInstance().ensureEncrypted(text) : text, w);
            }
        }
        // Written after the ordinary properties and only when the map is non-empty. Each value is
        // cast to LookupValueKey.
        if (ci instanceof BaseConfigurationItem && !((BaseConfigurationItem) ci).get$externalProperties().isEmpty()) {
            w.writeStartElement(EXTERNAL);
            for (Map.Entry<String, ?> e : ((BaseConfigurationItem) ci).get$externalProperties().entrySet()) {
                w.writeEmptyElement("property");
                w.writeAttribute("name", e.getKey());
                w.writeAttribute("key", ((LookupValueKey) e.getValue()).getKey());
                w.writeAttribute("providerId", ((LookupValueKey) e.getValue()).getProviderId());
            }
            w.writeEndElement();
        }
        w.writeEndElement();
    }

    // Shared by writeCi and readCi, so both directions use the same element name.
    private static final String EXTERNAL = "external-properties";

    private static void writeRef(ConfigurationItem ref, XMLStreamWriter w) throws XMLStreamException {
        w.writeAttribute("ref", ref.getId());
        w.writeAttribute("type", ref.getType().toString());
    }

    private static void textElement(String name, String text, XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement(name);
        w.writeCharacters(text);
        w.writeEndElement();
    }

    @Override
    public Object readFrom(Class<Object> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType,
                           MultivaluedMap<String, String> headers, InputStream in) {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // Secure processing is on and documents with a DOCTYPE are refused, so no DTD or
            // entity declarations in the body are processed.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            // Any parse failure, I/O included, becomes an IncorrectArgumentException carrying the
            // parser's message.
            throw new Checks.IncorrectArgumentException("The request is not well-formed XML: %s", e.getMessage());
        }
        // The trimmed text goes to Boolean.valueOf, so anything but "true" (in any letter case)
        // reads as false.
        if (Boolean.class.equals(type)) return Boolean.valueOf(root.getTextContent().trim());
        // For a collection, every child element of the root is read, whatever its name. For a
        // single item, the root itself is read.
        List<Element> elements = Collection.class.isAssignableFrom(type) ? children(root) : Collections.singletonList(root);
        // The cast is valid because handles admits only parameterised collections.
        if (Collection.class.isAssignableFrom(type) && ((ParameterizedType) genericType).getActualTypeArguments()[0] == String.class) {
            List<String> strings = new ArrayList<>();
            for (Element e : elements) strings.add(e.getTextContent());
            return strings;
        }
        // Keyed by id in document order. A later CI with the same id replaces the earlier one but
        // keeps its position, and references resolve to the later one.
        Map<String, ConfigurationItem> read = new LinkedHashMap<>();
        List<Runnable> references = new ArrayList<>();
        for (Element e : elements) {
            ConfigurationItem ci = readCi(e, references);
            read.put(ci.getId(), ci);
        }
        // References run only after every CI exists, so an item may point to one that comes later
        // in the document. The thread-local is removed in finally so that it never outlasts this
        // call.
        resolving.set(read);
        try {
            references.forEach(Runnable::run);
        } finally {
            resolving.remove();
        }
        List<ConfigurationItem> cis = new ArrayList<>(read.values());
        // A single-CI request returns the first value of the map.
        return Collection.class.isAssignableFrom(type) ? cis : cis.get(0);
    }

    // One provider instance serves concurrent requests, so each thread keeps its own map. resolve
    // reads it only while the queued references run.
    private final ThreadLocal<Map<String, ConfigurationItem>> resolving = new ThreadLocal<>();

    private ConfigurationItem readCi(Element e, List<Runnable> references) {
        // Fails before instantiation when the tag names no registered type.
        Type type = Type.valueOf(e.getTagName());
        Checks.checkArgument(DescriptorRegistry.exists(type), "Unknown configuration item type [%s]", type);
        ConfigurationItem ci = type.getDescriptor().newInstance(e.getAttribute("id"));
        // A derived artifact gets a DerivedArtifactFile over itself before any of its properties
        // are set.
        if (ci instanceof DerivedArtifact) ((DerivedArtifact<?>) ci).setFile(new DerivedArtifactFile((DerivedArtifact<?>) ci));
        for (Element p : children(e)) {
            // The external-properties element is treated specially only for a
            // BaseConfigurationItem. For other CIs it falls through and must then name a property.
            if (p.getTagName().equals(EXTERNAL) && ci instanceof BaseConfigurationItem) {
                for (Element x : children(p)) {
                    // Each external property must name a property of the type; an unknown name is
                    // refused, just as an unknown element is.
                    Checks.checkArgument(type.getDescriptor().getPropertyDescriptor(x.getAttribute("name")) != null, "Type [%s] has no property [%s]", type, x.getAttribute("name"));
                    ((BaseConfigurationItem) ci).get$externalProperties().put(x.getAttribute("name"), new LookupValueKey(x.getAttribute("key"), x.getAttribute("providerId")));
                }
                continue;
            }
            PropertyDescriptor pd = type.getDescriptor().getPropertyDescriptor(p.getTagName());
            Checks.checkArgument(pd != null, "Type [%s] has no property [%s]", type, p.getTagName());
            PropertyKind kind = pd.getKind();
            // CI and CI-collection properties are deferred to the reference pass. All other kinds
            // are set immediately.
            if (kind == PropertyKind.CI) {
                references.add(() -> pd.set(ci, resolve(p)));
            } else if (kind == PropertyKind.SET_OF_CI || kind == PropertyKind.LIST_OF_CI) {
                references.add(() -> {
                    List<ConfigurationItem> refs = new ArrayList<>();
                    for (Element r : children(p)) refs.add(resolve(r));
                    pd.set(ci, refs);
                });
            } else if (kind == PropertyKind.SET_OF_STRING || kind == PropertyKind.LIST_OF_STRING) {
                List<String> values = new ArrayList<>();
                for (Element v : children(p)) values.add(v.getTextContent());
                pd.set(ci, values);
            } else if (kind == PropertyKind.MAP_STRING_STRING) {
                MapStringStringView map = new MapStringStringView(new LinkedHashMap<>());
                // On the server, mapValue decides the form of each value from the CI and
                // descriptor. On the client, the raw text is wrapped in a StringValue.
                for (Element v : children(p)) map.put(v.getAttribute("key"), server ? ConfigurationItemJsonReaderWriter.mapValue(ci, pd, v.getTextContent()) : new StringValue(v.getTextContent()));
                pd.set(ci, map);
            } else {
                // All remaining kinds are passed to set as the element's text. Passwords are
                // decrypted only on the server.
                pd.set(ci, server && pd.isPassword() ? PasswordEncrypter.getInstance().ensureDecrypted(p.getTextContent()) : p.getTextContent());
            }
        }
        return ci;
    }

    private ConfigurationItem resolve(Element ref) {
        String id = ref.getAttribute("ref");
        // Looks first in the current document, then on the server in the repository, and otherwise
        // makes a bare item of the ref's type carrying only its id.
        ConfigurationItem ci = resolving.get().get(id);
        if (ci != null) return ci;
        RepositoryService repository = server ? RepositoryServiceHolder.getRepositoryService() : null;
        // When the holder gives no repository, even on the server, the bare-item fallback below is
        // used, as on the client.
        if (repository != null) return repository.read(id);
        return Type.valueOf(ref.getAttribute("type")).getDescriptor().newInstance(id);
    }

    private static List<Element> children(Element e) {
        List<Element> children = new ArrayList<>();
        // Only element nodes count. Text, whitespace and comments between them are skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) children.add((Element) n);
        }
        return children;
    }
}
