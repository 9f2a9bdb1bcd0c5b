package com.torrotro.deployit.core.rest.json;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.MethodDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * JAX-RS body writer that renders any Descriptor as JSON, registered both as a Spring component
 * and as a provider.
 */
@Component
@Provider
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
public class DescriptorJsonWriter implements MessageBodyWriter<Descriptor> {
    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Accepts Descriptor and all of its subtypes.
        return Descriptor.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(Descriptor descriptor, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells JAX-RS the length is unknown in advance.
        return -1;
    }

    @Override
    public void writeTo(Descriptor descriptor, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        // The whole JSON string is built in memory first; it is always encoded as UTF-8,
        // not with a charset taken from mediaType.
        entityStream.write(toJson(descriptor).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates a JSON representation of the given descriptor
     *
     * @param descriptor
     *            to convert
     * @return a JSON string for the given descriptor
     */
    @VisibleForTesting
    String toJson(Descriptor descriptor) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        writeJson(descriptor, writer);
        return stringWriter.toString();
    }

    /**
     * Creates a JSON representation of the given descriptor
     *
     * @param descriptor
     *            to convert
     * @param writer
     *            the JSON writer
     */
    public void writeJson(Descriptor descriptor, JsonWriter writer) {
        // Keys are written in a fixed order; deployableType, containerType, icon and root are left
        // out when null, while description is always written.
        writer.object();
        writer.key("type").value(descriptor.getType().toString());
        if (descriptor.getDeployableType() != null) {
            writer.key("deployableType").value(descriptor.getDeployableType().toString());
        }
        if (descriptor.getContainerType() != null) {
            writer.key("containerType").value(descriptor.getContainerType().toString());
        }
        writer.key("virtual").value(descriptor.isVirtual());
        if (descriptor.getIcon() != null) {
            writer.key("icon").value(descriptor.getIcon());
        }
        // Virtual descriptors never get a root key, and getRoot() is not even called for them
        // because && short-circuits.
        if (!descriptor.isVirtual() && descriptor.getRoot().getRootNodeName() != null) {
            writer.key("root").value(descriptor.getRoot().getRootNodeName());
        }
        writer.key("description").value(descriptor.getDescription());
        writePropertyDescriptors(writer, descriptor);
        // interfaces and superTypes are always written, as empty arrays when there are none.
        writeIntefaces(writer, descriptor);
        writeSuperClasses(writer, descriptor);
        writeControlTasks(descriptor, writer);
        writer.endObject();
    }

    private void writeControlTasks(Descriptor descriptor, JsonWriter writer) {
        // control-tasks is left out entirely when the collection is null or empty.
        if (!CollectionUtils.isEmpty(descriptor.getControlTasks())) {
            writer.key("control-tasks");
            writer.array();
            for (MethodDescriptor controlTask : descriptor.getControlTasks()) {
                MethodDescriptorJsonWriter.writeJson(controlTask, writer);
            }
            writer.endArray();
        }
    }

    private void writeSuperClasses(JsonWriter writer, Descriptor descriptor) {
        // Super types are written in list order; interfaces come from a Set, so their order
        // follows that set.
        List<com.torrotro.deployit.plugin.api.reflect.Type> superTypes = descriptor.getSuperClasses();
        writer.key("superTypes");
        writer.array();
        for (com.torrotro.deployit.plugin.api.reflect.Type type : superTypes) {
            writer.value(type.toString());
        }
        writer.endArray();
    }

    private void writeIntefaces(JsonWriter writer, Descriptor descriptor) {
        Set<com.torrotro.deployit.plugin.api.reflect.Type> interfaces = descriptor.getInterfaces();
        writer.key("interfaces");
        writer.array();
        for (com.torrotro.deployit.plugin.api.reflect.Type type : interfaces) {
            writer.value(type.toString());
        }
        writer.endArray();
    }

    private static void writePropertyDescriptors(JsonWriter writer, Descriptor descriptor) {
        writer.key("properties");
        writer.array();
        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            PropertyDescriptorJsonWriter.writePropertyDescriptor(writer, pd);
        }
        writer.endArray();
    }
}
