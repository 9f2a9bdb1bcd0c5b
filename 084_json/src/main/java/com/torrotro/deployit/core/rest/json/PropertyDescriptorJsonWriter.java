/*
 * Serializes a property descriptor to JSON as a JAX-RS response body, registered as a Spring
 * component and provider for application/json. writeTo calls toJson, which runs
 * writePropertyDescriptor against a JsonWriter backed by a StringWriter and returns the text.
 * writePropertyDescriptor writes fixed scalar fields, then conditional and collection-aware fields
 * through writeValue, and finally a nested type hint through writeTypeHint. Each nested object or
 * array is opened and closed within the same method that starts it.
 */
package com.torrotro.deployit.core.rest.json;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

@Component
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class PropertyDescriptorJsonWriter implements MessageBodyWriter<PropertyDescriptor> {

    /**
     * A collection value becomes a JSON array with one element per item in iteration order, so a
     * default of a two-item list is written as a two-element array. Any other value, including
     * null, is passed to value unchanged.
     */
    private static void writeValue(JsonWriter jsonWriter, String fieldName, Object value) {
        if (value instanceof Collection) {
            jsonWriter.key(fieldName);
            jsonWriter.array();
            for (Object object : ((Collection) value)) {
                jsonWriter.value(object);
            }
            jsonWriter.endArray();
        } else {
            jsonWriter.key(fieldName).value(value);
        }
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Accepts PropertyDescriptor and any subtype; the generic type, annotations and media type
        // are not consulted.
        return PropertyDescriptor.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(PropertyDescriptor propertyDescriptor, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Size is not known in advance
        return -1;
    }

    @Override
    public void writeTo(PropertyDescriptor propertyDescriptor, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        // The whole document is built in memory first and then written in one call as UTF-8 bytes;
        // the stream is left open for the container.
        entityStream.write(toJson(propertyDescriptor).getBytes(StandardCharsets.UTF_8));
    }

    @VisibleForTesting
    String toJson(PropertyDescriptor propertyDescriptor) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(stringWriter);
        writePropertyDescriptor(jsonWriter, propertyDescriptor);
        return stringWriter.toString();
    }

    /**
     * Static and package-visible, it writes into the caller's JsonWriter, so a descriptor can be
     * nested inside a larger document. It opens the object first and closes it last, so every key
     * written in between belongs to it.
     */
    static void writePropertyDescriptor(JsonWriter jsonWriter, PropertyDescriptor propertyDescriptor) {
        jsonWriter.object();
        jsonWriter.key("name").value(propertyDescriptor.getName());
        jsonWriter.key("fqn").value(propertyDescriptor.getFqn());
        jsonWriter.key("label").value(propertyDescriptor.getLabel());
        // Kind and size are written as their enum constant names rather than as objects.
        jsonWriter.key("kind").value(propertyDescriptor.getKind().name());
        jsonWriter.key("description").value(propertyDescriptor.getDescription());
        jsonWriter.key("category").value(propertyDescriptor.getCategory());
        jsonWriter.key("asContainment").value(propertyDescriptor.isAsContainment());
        jsonWriter.key("inspection").value(propertyDescriptor.isInspectionProperty());
        jsonWriter.key("required").value(propertyDescriptor.isRequired());
        jsonWriter.key("requiredInspection").value(propertyDescriptor.isRequiredForInspection());
        jsonWriter.key("password").value(propertyDescriptor.isPassword());
        jsonWriter.key("transient").value(propertyDescriptor.isTransient());
        jsonWriter.key("size").value(propertyDescriptor.getSize().name());
        jsonWriter.key("referencedType").value(propertyDescriptor.getReferencedType());
        writeValue(jsonWriter, "default", propertyDescriptor.getDefaultValue());
        // The hidden key is written only when true, so readers must treat its absence as not
        // hidden.
        if (propertyDescriptor.isHidden()) {
            jsonWriter.key("hidden").value(true);
        }
        writeValue(jsonWriter, "enumValues", propertyDescriptor.getEnumValues());
        writeTypeHint(jsonWriter, propertyDescriptor);
        jsonWriter.endObject();
    }

    private static void writeTypeHint(JsonWriter jsonWriter, PropertyDescriptor propertyDescriptor) {
        // With no type hint the typeHint key is left out entirely. Inside a hint, a null values
        // list drops only the values key, while the remaining hint fields are still written.
        if (propertyDescriptor.getTypeHint() != null) {
            jsonWriter.key("typeHint");
            jsonWriter.object();
            jsonWriter.key("kind").value(propertyDescriptor.getTypeHint().getKind());
            if (propertyDescriptor.getTypeHint().getValues() != null) {
                jsonWriter.key("values");
                jsonWriter.array();
                // Each hint value becomes an object holding its value and label, in the list's
                // iteration order.
                propertyDescriptor.getTypeHint().getValues().forEach(typeHintValue -> {
                    jsonWriter.object();
                    jsonWriter.key("value").value(typeHintValue.getValue());
                    jsonWriter.key("label").value(typeHintValue.getLabel());
                    jsonWriter.endObject();
                });
                jsonWriter.endArray();
            }
            jsonWriter.key("placeHolder").value(propertyDescriptor.getTypeHint().getPlaceHolder());
            jsonWriter.key("required").value(propertyDescriptor.getTypeHint().isRequired());
            jsonWriter.key("copyField").value(propertyDescriptor.getTypeHint().getCopyField());
            jsonWriter.endObject();
        }
    }

}
