/*
 * Writes a ConfigurationItem by having a PasswordEncryptingCiConverter render it into a
 * CiJsonWriter, then inserting the resulting text into the Jackson output unchanged. Jackson
 * neither parses nor escapes that text, so the converter's output is exactly what the client
 * receives.
 */
package com.torrotro.deployit.mcp.serialization;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.CiWriter;
import com.torrotro.xltype.serialization.json.CiJsonWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

/**
 * Serializes a {@link ConfigurationItem} as raw JSON, written by a {@link PasswordEncryptingCiConverter}
 * into a {@link CiJsonWriter}.
 */
@Component
public final class ConfigurationItemMcpSerializer extends ValueSerializer<ConfigurationItem> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationItemMcpSerializer.class);
    private static final String MCP_DIAGNOSTIC_MARKER = "[mcp-diag] ";

    @Override
    public Class<?> handledType() {
        LOGGER.debug(MCP_DIAGNOSTIC_MARKER + "{} handledType() queried", getClass().getName());
        return ConfigurationItem.class;
    }

    @Override
    public void serialize(ConfigurationItem ci, JsonGenerator generator, SerializationContext context) {
        LOGGER.debug(MCP_DIAGNOSTIC_MARKER + "{} serializing {}",
                getClass().getName(),
                ci == null ? "null" : ci.getId());
        // A new converter and writer are made per call, so no writer state is shared between
        // values or threads.
        final PasswordEncryptingCiConverter converter = new PasswordEncryptingCiConverter();
        final CiWriter writer = new CiJsonWriter();
        converter.writeCi(ci, writer);
        // The generator treats writeRawValue as one value in its current context, so the text must
        // be a single complete JSON value.
        generator.writeRawValue(writer.toString());
    }
}
