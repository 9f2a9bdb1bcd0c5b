/*
 * Serializes a PropertyDescriptor as a JSON object for JAX-RS responses. The runtime calls
 * isWriteable to pick this writer, then writeTo. writeTo renders the descriptor to a string
 * through toJson and writes it as UTF-8 bytes. Both paths go through the static
 * writePropertyDescriptor, which emits the fixed fields and then two optional ones.
 */
package com.torrotro.deployit.core.rest.json;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@Provider
@Consumes("application/json")
@Produces("application/json")
public class PropertyDescriptorJsonWriter implements MessageBodyWriter<PropertyDescriptor> {

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Matches subclasses and implementations of PropertyDescriptor as well as the type itself.
        return PropertyDescriptor.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(PropertyDescriptor propertyDescriptor, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // In JAX-RS, -1 means the length is not known in advance, so no Content-Length is computed
        // here.
        return -1;
    }

    @Override
    public void writeTo(PropertyDescriptor propertyDescriptor, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
            throws IOException, WebApplicationException {
        // The whole JSON is built in memory before writing. The stream is left open because the
        // container owns it.
        entityStream.write(toJson(propertyDescriptor).getBytes(StandardCharsets.UTF_8));
    }

    @VisibleForTesting
    String toJson(PropertyDescriptor propertyDescriptor) {
        // Collects output in a string so it can be tested or encoded without an HTTP stream.
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        writePropertyDescriptor(writer, propertyDescriptor);
        return stringWriter.toString();
    }

    /**
     * Static and taking an existing writer, so a descriptor can be written inside a larger JSON
     * document. Every object opened here is closed by the endObject at the end, and callers must
     * not close it themselves.
     */
    static void writePropertyDescriptor(JsonWriter writer, PropertyDescriptor propertyDescriptor) {
        writer.object();
        writer.key("name").value(propertyDescriptor.getName());
        writer.key("fqn").value(propertyDescriptor.getFqn());
        writer.key("label").value(propertyDescriptor.getLabel());
        writer.key("kind").value(propertyDescriptor.getKind().name());
        writer.key("description").value(propertyDescriptor.getDescription());
        writer.key("category").value(propertyDescriptor.getCategory());
        writer.key("asContainment").value(propertyDescriptor.isAsContainment());
        writer.key("inspection").value(propertyDescriptor.isInspectionProperty());
        writer.key("required").value(propertyDescriptor.isRequired());
        writer.key("requiredInspection").value(propertyDescriptor.isRequiredForInspection());
        writer.key("password").value(propertyDescriptor.isPassword());
        writer.key("transient").value(propertyDescriptor.isTransient());
        writer.key("size").value(propertyDescriptor.getSize().name());
        writer.key("referencedType").value(propertyDescriptor.getReferencedType());
        writer.key("default").value(propertyDescriptor.getDefaultValue());
        // The key is emitted only when true, so readers must treat a missing hidden key as false.
        if (propertyDescriptor.isHidden()) {
            writer.key("hidden").value(true);
        }
        // CollectionUtils.isEmpty is true for both null and empty, so enumValues is omitted
        // entirely rather than written as an empty array.
        if (!CollectionUtils.isEmpty(propertyDescriptor.getEnumValues())) {
            writer.key("enumValues");
            writer.array();
            for (String value : propertyDescriptor.getEnumValues()) {
                writer.value(value);
            }
            writer.endArray();
        }
        writer.endObject();
    }
}
