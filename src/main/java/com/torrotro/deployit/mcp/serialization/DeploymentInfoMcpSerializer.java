/*
 * Writes a DeploymentInfo as a flat JSON object with id, lastDeploymentDate, lastDeploymentBy and
 * type, in that order. Missing values are written as explicit JSON nulls rather than left out, so
 * every object has the same four keys. Write errors are rethrown as a RuntimeException.
 */
package com.torrotro.deployit.mcp.serialization;

import com.torrotro.deployit.engine.api.dto.DeploymentInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

/**
 * Serializes {@link DeploymentInfo} as its id, last deployment date, last deployer and type.
 */
@Component
public final class DeploymentInfoMcpSerializer extends ValueSerializer<DeploymentInfo> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeploymentInfoMcpSerializer.class);
    private static final String MCP_DIAGNOSTIC_MARKER = "[mcp-diag] ";

    @Override
    public Class<?> handledType() {
        LOGGER.debug(MCP_DIAGNOSTIC_MARKER + "{} handledType() queried", getClass().getName());
        return DeploymentInfo.class;
    }

    @Override
    public void serialize(DeploymentInfo info, JsonGenerator generator, SerializationContext context) {
        try {
            generator.writeStartObject();
            writeStringOrNull(generator, "id", info.getId());
            // The date goes out as the string the DTO already formats, not as a date value the
            // generator formats.
            writeStringOrNull(generator, "lastDeploymentDate", info.getLastDeploymentDateString());
            writeStringOrNull(generator, "lastDeploymentBy", info.getLastDeploymentBy());
            // The type is not a string, so it is converted with toString; a null type becomes a
            // JSON null, for example "type": null.
            writeStringOrNull(generator, "type", info.getType() == null ? null : info.getType().toString());
            generator.writeEndObject();
        } catch (Exception e) {
            throw new RuntimeException("Failed to serialize DeploymentInfo", e);
        }
    }

    /**
     * Keeps the key present either way: a null value gives "lastDeploymentBy": null instead of an
     * omitted property.
     */
    private static void writeStringOrNull(JsonGenerator generator, String property, String value) {
        if (value == null) {
            generator.writeNullProperty(property);
        } else {
            generator.writeStringProperty(property, value);
        }
    }
}
