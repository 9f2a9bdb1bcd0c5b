/*
 * Writes the metadata answers as XML through StAX. isWriteable accepts three shapes: a single
 * Descriptor, a collection whose declared element type is a Descriptor, or a Map<String,
 * Set<String>>. writeTo picks the layout from the runtime object and sends each descriptor through
 * descriptor, which hands each property to property. The attribute and text helpers drop null
 * values, so absent data leaves no empty attribute or element.
 */
package com.torrotro.deployit.core.rest.xml;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.MethodDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;

import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.springframework.stereotype.Component;

/**
 * The /metadata answers as XML, with what the JSON writers give: a descriptor ({@code <descriptor type="" virtual="" root="">}
 * with its description, {@code <property-descriptors>}, {@code <interfaces>}, {@code <superTypes>} and {@code <control-tasks>}),
 * a list of them in {@code <list>}, and the inheritance map ({@code <map><entry key="type"><type>supertype</type>...}).
 */
@Component
@Provider
@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML})
public class MetadataXmlWriter implements MessageBodyWriter<Object> {

    // Returns the i-th declared type argument, or null when the type is not parameterized or has
    // fewer arguments; for Map<String, Set<String>> index 1 gives Set<String>, while a raw List
    // gives null for index 0.
    private static Type argument(Type genericType, int i) {
        Type[] arguments = genericType instanceof ParameterizedType ? ((ParameterizedType) genericType).getActualTypeArguments() : new Type[0];
        return i < arguments.length ? arguments[i] : null;
    }

    // Only the declared element type is checked, so a raw Collection or a List<Object> holding
    // descriptors is not accepted.
    private static boolean isDescriptors(Class<?> type, Type genericType) {
        Type arg = argument(genericType, 0);
        return Collection.class.isAssignableFrom(type) && arg instanceof Class && Descriptor.class.isAssignableFrom((Class<?>) arg);
    }

    // Matches only when the key type is exactly String and the value type is exactly Set<String>;
    // a value declared as HashSet<String> or Collection<String> fails the raw-type check.
    private static boolean isInheritance(Class<?> type, Type genericType) {
        Type value = argument(genericType, 1);
        return Map.class.isAssignableFrom(type) && argument(genericType, 0) == String.class
                && value instanceof ParameterizedType && ((ParameterizedType) value).getRawType() == Set.class && argument(value, 0) == String.class;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return Descriptor.class.isAssignableFrom(type) || isDescriptors(type, genericType) || isInheritance(type, genericType);
    }

    @Override
    public long getSize(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells the JAX-RS runtime that the length is not known in advance.
        return -1;
    }

    @Override
    public void writeTo(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> headers, OutputStream out) {
        try {
            // A fresh factory is made per call, and the stream encoding given here matches the one
            // declared in the document start below.
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            w.writeStartDocument("UTF-8", "1.0");
            if (o instanceof Descriptor) {
                descriptor((Descriptor) o, w);
            } else if (o instanceof Collection) {
                w.writeStartElement("list");
                for (Object d : (Collection<?>) o) descriptor((Descriptor) d, w);
                w.writeEndElement();
            } else {
                // Anything that is neither a Descriptor nor a Collection is taken as the
                // inheritance map, which holds because isWriteable admits no other shape.
                w.writeStartElement("map");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    w.writeStartElement("entry");
                    w.writeAttribute("key", String.valueOf(e.getKey()));
                    // Each supertype in the entry's set becomes one <type> child; a null name is
                    // skipped by text.
                    for (Object t : (Collection<?>) e.getValue()) text(w, "type", t);
                    w.writeEndElement();
                }
                w.writeEndElement();
            }
            w.writeEndDocument();
            // Pushes buffered output into out without closing it, so the response stream stays
            // with the runtime.
            w.flush();
        } catch (XMLStreamException e) {
            // XMLStreamException is checked and this writeTo declares none, so it is rethrown
            // unchecked with the cause kept.
            throw new IllegalStateException("Cannot write the metadata as XML", e);
        }
    }

    private static void descriptor(Descriptor d, XMLStreamWriter w) throws XMLStreamException {
        // StAX takes attributes only before an element's first child or text, so every attribute
        // is written before description and the nested lists.
        w.writeStartElement("descriptor");
        w.writeAttribute("type", d.getType().toString());
        attribute(w, "deployableType", d.getDeployableType());
        attribute(w, "containerType", d.getContainerType());
        w.writeAttribute("virtual", String.valueOf(d.isVirtual()));
        attribute(w, "icon", d.getIcon());
        // Virtual descriptors get no root attribute, and getRoot is not called for them.
        if (!d.isVirtual()) attribute(w, "root", d.getRoot().getRootNodeName());
        text(w, "description", d.getDescription());
        w.writeStartElement("property-descriptors");
        for (PropertyDescriptor pd : d.getPropertyDescriptors()) property(pd, w);
        w.writeEndElement();
        w.writeStartElement("interfaces");
        for (Object t : d.getInterfaces()) text(w, "type", t);
        w.writeEndElement();
        w.writeStartElement("superTypes");
        for (Object t : d.getSuperClasses()) text(w, "type", t);
        w.writeEndElement();
        // Unlike interfaces and superTypes, which are written even when empty, control-tasks is
        // left out when the list is null or empty.
        if (d.getControlTasks() != null && !d.getControlTasks().isEmpty()) {
            w.writeStartElement("control-tasks");
            for (MethodDescriptor m : d.getControlTasks()) {
                // An empty element needs no end call; the attributes written next attach to it.
                w.writeEmptyElement("control-task");
                w.writeAttribute("name", m.getName());
                attribute(w, "label", m.getLabel());
                attribute(w, "description", m.getDescription());
            }
            w.writeEndElement();
        }
        w.writeEndElement();
    }

    private static void property(PropertyDescriptor pd, XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("property-descriptor");
        w.writeAttribute("name", pd.getName());
        w.writeAttribute("fqn", pd.getFqn());
        attribute(w, "label", pd.getLabel());
        w.writeAttribute("kind", pd.getKind().name());
        attribute(w, "category", pd.getCategory());
        w.writeAttribute("asContainment", String.valueOf(pd.isAsContainment()));
        w.writeAttribute("inspection", String.valueOf(pd.isInspectionProperty()));
        w.writeAttribute("required", String.valueOf(pd.isRequired()));
        w.writeAttribute("requiredInspection", String.valueOf(pd.isRequiredForInspection()));
        w.writeAttribute("password", String.valueOf(pd.isPassword()));
        w.writeAttribute("transient", String.valueOf(pd.isTransient()));
        w.writeAttribute("size", pd.getSize().name());
        attribute(w, "referencedType", pd.getReferencedType());
        attribute(w, "default", pd.getDefaultValue());
        // hidden is written only when true, so a reader must take a missing hidden as false.
        if (pd.isHidden()) w.writeAttribute("hidden", "true");
        text(w, "description", pd.getDescription());
        if (pd.getEnumValues() != null && !pd.getEnumValues().isEmpty()) {
            w.writeStartElement("enumValues");
            for (String v : pd.getEnumValues()) text(w, "value", v);
            w.writeEndElement();
        }
        w.writeEndElement();
    }

    // A null value produces no attribute at all rather than an empty one.
    private static void attribute(XMLStreamWriter w, String name, Object value) throws XMLStreamException {
        if (value != null) w.writeAttribute(name, value.toString());
    }

    // A null value produces no element; any other value is written through toString as escaped
    // character data.
    private static void text(XMLStreamWriter w, String name, Object value) throws XMLStreamException {
        if (value == null) return;
        w.writeStartElement(name);
        w.writeCharacters(value.toString());
        w.writeEndElement();
    }
}
