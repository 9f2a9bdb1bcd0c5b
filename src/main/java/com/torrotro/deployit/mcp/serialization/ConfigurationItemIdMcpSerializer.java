/*
 * Writes a ConfigurationItemId as a small JSON object with its id under ref and its type's string
 * form under type, adding $referenceId when the value is a ConfigurationItemIdAndReferenceId. Any
 * exception while writing is rethrown as a RuntimeException naming the type being serialized.
 */
package com.torrotro.deployit.mcp.serialization;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemIdAndReferenceId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

/**
 * Serializes {@link ConfigurationItemId} as a compact reference containing ref and type.
 */
@Component
public final class ConfigurationItemIdMcpSerializer extends ValueSerializer<ConfigurationItemId> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationItemIdMcpSerializer.class);
    private static final String MCP_DIAGNOSTIC_MARKER = "[mcp-diag] ";

    @Override
    public Class<?> handledType() {
        // Logged at debug on every query, so the log shows each time Jackson asks which type this
        // serializer handles.
        LOGGER.debug(MCP_DIAGNOSTIC_MARKER + "{} handledType() queried", getClass().getName());
        return ConfigurationItemId.class;
    }

    @Override
    public void serialize(ConfigurationItemId ciId, JsonGenerator generator, SerializationContext context) {
        // The null check only guards this log line; the id of each value is logged at debug before
        // writing.
        LOGGER.debug(MCP_DIAGNOSTIC_MARKER + "{} serializing {}",
                getClass().getName(),
                ciId == null ? "null" : ciId.getId());
        try {
            generator.writeStartObject();
            generator.writeStringProperty("ref", ciId.getId());
            generator.writeStringProperty("type", ciId.getType().toString());
            // A plain ConfigurationItemId yields two properties; the subclass yields a third, for
            // example {ref, type, $referenceId}.
            if (ciId instanceof ConfigurationItemIdAndReferenceId) {
                generator.writeStringProperty("$referenceId",
                        ((ConfigurationItemIdAndReferenceId) ciId).getReferenceId());
            }
            generator.writeEndObject();
        } catch (Exception e) {
            throw new RuntimeException("Failed to serialize ConfigurationItemId", e);
        }
    }
}
