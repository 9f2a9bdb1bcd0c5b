/*
 * Reads and writes controls and inspections as JSON bodies. Each configuration item inside them is
 * handed to the static toJson and fromJson of the configuration item reader and writer. A control
 * carries its name, its item and, when they have a concrete type, its parameters; an inspection
 * carries only its item. On reading, each item is read and its references resolved on its own, so
 * items inside one body never refer to each other.
 */
package com.torrotro.deployit.core.rest.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.api.dto.Control;
import com.torrotro.deployit.engine.api.dto.Inspection;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Parameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

/**
 * A control or an inspection as JSON: {@code {"controlName": "...", "configurationItem": {...}, "parameters": {...}}} or
 * {@code {"configurationItem": {...}}}, each item as the CI JSON of {@link ConfigurationItemJsonReaderWriter}.
 */
@Component
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ControlInspectionJsonReaderWriter implements MessageBodyReader<Object>, MessageBodyWriter<Object> {
    /**
     * One ObjectMapper is shared by all calls.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // The class must be exactly Control or Inspection; subclasses are not read.
        return type == Control.class || type == Inspection.class;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type == Control.class || type == Inspection.class;
    }

    @Override
    public long getSize(Object dto, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 leaves the length unknown, so the body is streamed.
        return -1;
    }

    @Override
    public void writeTo(Object dto, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> headers, OutputStream out) throws IOException {
        ObjectNode json = mapper.createObjectNode();
        // Any object that is not a Control is cast to Inspection.
        if (dto instanceof Control) {
            Control control = (Control) dto;
            json.put("controlName", control.getControlName());
            json.set("configurationItem", ConfigurationItemJsonReaderWriter.toJson(control.getConfigurationItem()));
            // the parameters of a task without a parameter type are of the virtual base type: none are written
            Parameters parameters = control.getParameters();
            // Parameters are written only when present, of a registered type, and not virtual.
            // Otherwise the key is left out, and a reader builds an empty Parameters.
            if (parameters != null && DescriptorRegistry.exists(parameters.getType()) && !parameters.getType().getDescriptor().isVirtual()) {
                // This changes the control's own Parameters object, so the caller sees an id set
                // after writing. The written JSON then has a text id in place of null.
                if (parameters.getId() == null) parameters.setId("");
                json.set("parameters", ConfigurationItemJsonReaderWriter.toJson(parameters));
            }
        } else {
            json.set("configurationItem", ConfigurationItemJsonReaderWriter.toJson(((Inspection) dto).getConfigurationItem()));
        }
        mapper.writeValue(out, json);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                           MultivaluedMap<String, String> headers, InputStream in) throws IOException {
        JsonNode json = mapper.readTree(in);
        // An empty body or a body without configurationItem fails with the requested class's
        // simple name in the message.
        Checks.checkArgument(json != null && json.has("configurationItem"), "The %s names no configuration item", type.getSimpleName());
        ConfigurationItem item = read(json.get("configurationItem"));
        // An inspection body needs only the item; any other key is ignored.
        if ((Class<?>) type == Inspection.class) return new Inspection(item);
        // A missing controlName becomes null. Parameters of any type are cast to Parameters, so
        // another item type there fails with ClassCastException.
        return new Control(item, json.path("controlName").asText(null), json.has("parameters") ? (Parameters) read(json.get("parameters")) : new Parameters());
    }

    /**
     * Every item gets a fresh empty read map, so its references resolve through the repository or
     * as CLI stubs, never to another item in the body. Its references are resolved before the item
     * is returned.
     */
    private static ConfigurationItem read(JsonNode json) {
        ArrayList<Runnable> references = new ArrayList<>();
        ConfigurationItem item = ConfigurationItemJsonReaderWriter.fromJson(json, new HashMap<>(), references);
        references.forEach(Runnable::run);
        return item;
    }
}
