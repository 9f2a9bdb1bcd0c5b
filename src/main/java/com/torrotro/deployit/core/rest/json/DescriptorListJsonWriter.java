/*
 * Serialises a collection of type descriptors into the response body as a single JSON array.
 * JAX-RS calls isWriteable first and chooses this writer only for a parameterised Collection whose
 * element type is a Descriptor class. writeTo then opens the array and hands each element,
 * together with the same JsonWriter, to a shared DescriptorJsonWriter, which writes that element's
 * object. Finally it closes the array.
 */
package com.torrotro.deployit.core.rest.json;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/** JAX-RS body writer that renders a collection of Descriptors as a JSON array, each as {@link DescriptorJsonWriter} does. */
@Component
@Provider
@Produces(APPLICATION_JSON)
public class DescriptorListJsonWriter implements MessageBodyWriter<Collection<Descriptor>> {
    /**
     * One instance is shared by all requests, and each call passes it the JsonWriter of the
     * current request.
     */
    private final DescriptorJsonWriter descriptorWriter = new DescriptorJsonWriter();

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // The element type must be a plain Class. A raw Collection, or Collection<? extends
        // Descriptor> whose argument is a wildcard type, is refused and left to other providers.
        return Collection.class.isAssignableFrom(type) && genericType instanceof ParameterizedType
                && ((ParameterizedType) genericType).getActualTypeArguments()[0] instanceof Class
                && Descriptor.class.isAssignableFrom((Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0]);
    }

    @Override
    public long getSize(Collection<Descriptor> descriptors, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells JAX-RS that the length is unknown, so this writer supplies no Content-Length.
        return -1;
    }

    @Override
    public void writeTo(Collection<Descriptor> descriptors, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        // The output is always UTF-8, whatever charset the media type names.
        Writer out = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
        JsonWriter writer = new JsonWriter(out);
        writer.array();
        for (Descriptor descriptor : descriptors) {
            descriptorWriter.writeJson(descriptor, writer);
        }
        writer.endArray();
        // Flushing pushes the writer's buffered characters into the entity stream. The stream
        // itself is left open for the container.
        out.flush();
    }
}
