/*
 * Writes a Descriptor by letting DescriptorJsonWriter render it into a string buffer through a
 * JsonWriter, then inserting that text as a raw value in the Jackson output.
 */
package com.torrotro.deployit.mcp.serialization;

import com.torrotro.deployit.core.rest.json.DescriptorJsonWriter;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

/**
 * Serializes {@link Descriptor} as raw JSON produced by {@link DescriptorJsonWriter}.
 */
@Component
public final class DescriptorMcpSerializer extends ValueSerializer<Descriptor> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DescriptorMcpSerializer.class);
    private static final String MCP_DIAGNOSTIC_MARKER = "[mcp-diag] ";

    /**
     * One writer instance is kept for the lifetime of this component and reused for every
     * descriptor.
     */
    private final DescriptorJsonWriter descriptorJsonWriter = new DescriptorJsonWriter();

    @Override
    public Class<?> handledType() {
        LOGGER.debug(MCP_DIAGNOSTIC_MARKER + "{} handledType() queried", getClass().getName());
        return Descriptor.class;
    }

    @Override
    public void serialize(Descriptor descriptor, JsonGenerator generator, SerializationContext context) {
        LOGGER.debug(MCP_DIAGNOSTIC_MARKER + "{} serializing {}",
                getClass().getName(),
                descriptor == null ? "null" : descriptor.getType());
        // Each call gets its own buffer, so output from separate descriptors never mixes; the
        // whole descriptor is held in memory before it is written.
        StringWriter output = new StringWriter();
        descriptorJsonWriter.writeJson(descriptor, new JsonWriter(output));
        generator.writeRawValue(output.toString());
    }
}
