/*
 * Turns toolset objects into MCP tool specifications by reflection. Each public method carrying
 * @McpTool becomes a tool whose input schema is generated from its parameter types, and whose
 * handler checks the caller, checks read-only mode, binds the JSON arguments back to those
 * parameters, invokes the method under the toolset's class loader and wraps the return value as a
 * tool result. Any failure along that path becomes an error result with a code and a correlation
 * id rather than being thrown. The single JsonMapper given to the constructor converts schemas,
 * arguments and results alike, so it decides how values look on both sides of a call.
 */
package com.torrotro.deployit.mcp;

import com.github.victools.jsonschema.generator.Option;
import com.github.victools.jsonschema.generator.OptionPreset;
import com.github.victools.jsonschema.generator.SchemaGenerator;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfigBuilder;
import com.github.victools.jsonschema.generator.SchemaVersion;
import com.github.victools.jsonschema.module.jackson.JacksonOption;
import com.github.victools.jsonschema.module.jackson.JacksonSchemaModule;
import com.torrotro.deployit.mcp.security.McpInvalidArgumentException;
import com.torrotro.deployit.mcp.security.McpRequestSecurity;
import com.torrotro.deployit.mcp.security.McpSecurityError;
import com.torrotro.deployit.mcp.spi.McpToolset;
import com.torrotro.deployit.mcp.spi.annotation.McpTool;
import com.torrotro.deployit.mcp.spi.annotation.McpToolParam;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JavaType;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

public final class McpToolSpecifications {
    private static final Logger LOGGER = LoggerFactory.getLogger(McpToolSpecifications.class);

    private static final String DIAG_TAG = "[mcp-diag] ";

    /**
     * Built once and shared by every parameter: draft 2020-12 output, Jackson annotations honoured
     * for required properties, plain definition names, and no $schema keyword, as each result is
     * embedded as one property of a larger schema.
     */
    private static final SchemaGenerator SCHEMA_GENERATOR = new SchemaGenerator(new SchemaGeneratorConfigBuilder(
            SchemaVersion.DRAFT_2020_12, OptionPreset.PLAIN_JSON)
            .with(new JacksonSchemaModule(JacksonOption.RESPECT_JSONPROPERTY_REQUIRED))
            .with(Option.EXTRA_OPEN_API_FORMAT_VALUES)
            .with(Option.STANDARD_FORMATS)
            .with(Option.PLAIN_DEFINITION_KEYS)
            .without(Option.SCHEMA_VERSION_INDICATOR)
            .build());

    private final JsonMapper jsonMapper;
    private final McpRequestSecurity requestSecurity;
    /**
     * Read on every call rather than at construction, so the supplier decides read-only mode per
     * request; McpServerConfiguration passes one that always returns true.
     */
    private final BooleanSupplier readOnlyModeSupplier;

    public McpToolSpecifications(
            JsonMapper jsonMapper, McpRequestSecurity requestSecurity, BooleanSupplier readOnlyModeSupplier) {
        this.jsonMapper = jsonMapper;
        this.requestSecurity = requestSecurity;
        this.readOnlyModeSupplier = readOnlyModeSupplier;
    }

    public List<McpServerFeatures.SyncToolSpecification> from(List<? extends McpToolset> toolsets) {
        Map<String, McpServerFeatures.SyncToolSpecification> tools = new LinkedHashMap<>();
        for (McpToolset toolset : toolsets) {
            // Discover the tools with the toolset's class loader as context class loader.
            withTccl(toolset.getClass().getClassLoader(), () -> {
                for (Method javaMethod : toolset.getClass().getMethods()) {
                    McpTool spec = javaMethod.getAnnotation(McpTool.class);
                    if (spec == null) {
                        continue;
                    }

                    // A blank name(), spaces only included, falls back to the Java method name; a
                    // non-blank name is used untrimmed.
                    String name = spec.name().isBlank() ? javaMethod.getName() : spec.name();
                    var toolSpecification = specification(toolset, javaMethod, spec, name);
                    if (tools.putIfAbsent(name, toolSpecification) != null) {
                        throw new IllegalArgumentException("Duplicate MCP tool: " + name);
                    }
                    LOGGER.debug("{}Registered MCP tool {}", DIAG_TAG, name);
                }
                // withTccl takes a Supplier, so the loop returns a placeholder null.
                return null;
            });
        }
        // The map only detects duplicates; the final order is by tool name with case-sensitive
        // String.compareTo, so "Zeta" sorts before "alpha" whatever the toolset order.
        return tools.values().stream()
                .sorted((left, right) -> left.tool().name().compareTo(right.tool().name()))
                .toList();
    }

    private McpServerFeatures.SyncToolSpecification specification(
            McpToolset toolset, Method javaMethod, McpTool spec, String name) {
        var toolBuilder = McpSchema.Tool.builder(name)
                .description(spec.description())
                .inputSchema(inputSchema(javaMethod))
                .annotations(toolAnnotations(spec.annotations()));
        if (!spec.title().isBlank()) {
            toolBuilder.title(spec.title().trim());
        }
        McpSchema.Tool tool = toolBuilder.build();
        // The principal check runs before the read-only check, so an unauthenticated caller gets
        // the failure from requirePrincipal, not FORBIDDEN, even for a write tool. Every
        // Throwable, including failures from requirePrincipal and Errors raised by the tool,
        // becomes an error result instead of escaping to the transport.
        return new McpServerFeatures.SyncToolSpecification(tool, (exchange, request) -> {
            try {
                requestSecurity.requirePrincipal();
                // Example: with read-only mode on, a tool whose annotations leave readOnlyHint
                // false is refused here, before any argument is bound, and without a log entry or
                // correlation id.
                if (!spec.annotations().readOnlyHint() && readOnlyModeSupplier.getAsBoolean()) {
                    return error("FORBIDDEN", "The MCP server is in read-only mode");
                }
                // Run the tool with the toolset's class loader as context class loader.
                return withTccl(toolset.getClass().getClassLoader(), () -> invoke(toolset, javaMethod, request));
            } catch (Throwable failure) {
                return translatedError(name, failure);
            }
        });
    }

    private static McpSchema.ToolAnnotations toolAnnotations(McpTool.McpAnnotations spec) {
        var builder = McpSchema.ToolAnnotations.builder()
                .readOnlyHint(spec.readOnlyHint())
                .openWorldHint(spec.openWorldHint());
        if (!spec.readOnlyHint()) {
            // Destructive and idempotent hints are only advertised for tools that modify state.
            builder.destructiveHint(spec.destructiveHint())
                    .idempotentHint(spec.idempotentHint());
        }
        return builder.build();
    }

    private Map<String, Object> inputSchema(Method javaMethod) {
        var schema = new LinkedHashMap<String, Object>();
        var properties = new LinkedHashMap<String, Object>();
        var definitions = new LinkedHashMap<String, Object>();
        var required = new ArrayList<String>();
        schema.put("type", "object");
        schema.put("additionalProperties", false);

        for (Parameter parameter : javaMethod.getParameters()) {
            McpToolParam descriptor = parameter.getAnnotation(McpToolParam.class);
            var propertySchema = parameterSchema(parameter, definitions);
            if (descriptor != null && !descriptor.description().isBlank()) {
                propertySchema.put("description", descriptor.description());
            }
            properties.put(parameter.getName(), propertySchema);
            // A parameter without @McpToolParam is always required.
            if (descriptor == null || descriptor.required()) {
                required.add(parameter.getName());
            }
        }
        if (!properties.isEmpty()) {
            schema.put("properties", properties);
        }
        if (!required.isEmpty()) {
            schema.put("required", required);
        }
        if (!definitions.isEmpty()) {
            schema.put("$defs", definitions);
        }
        return schema;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parameterSchema(Parameter parameter, Map<String, Object> definitions) {
        try {
            // Generated from the parameterized type, so List<String> produces an array of strings
            // rather than an untyped array.
            ObjectNode generated = SCHEMA_GENERATOR.generateSchema(parameter.getParameterizedType());
            var converted = jsonMapper.convertValue(generated, Map.class);
            // Copied into a mutable LinkedHashMap because the definitions are removed from it and
            // inputSchema may add a description.
            var schema = new LinkedHashMap<String, Object>((Map<String, Object>) converted);
            Object nested = schema.remove("$defs");
            // Nested definitions move to the shared map that inputSchema places under the root
            // $defs; a key already present from an earlier parameter is replaced by this one.
            if (nested instanceof Map<?, ?> nestedDefinitions) {
                nestedDefinitions.forEach((key, value) -> definitions.put(String.valueOf(key), value));
            }
            return schema;
        } catch (Exception failure) {
            // A schema-generation failure must not hide the tool. Advertising an object schema
            // keeps the tool callable; argument binding still checks the declared Java type.
            LOGGER.warn("{}Falling back to an object schema for MCP parameter '{}' of type {}",
                    DIAG_TAG, parameter.getName(), parameter.getParameterizedType(), failure);
            // Wrapped in a LinkedHashMap because Map.of is immutable and inputSchema may still put
            // a description into it.
            return new LinkedHashMap<>(Map.of("type", "object"));
        }
    }

    private McpSchema.CallToolResult invoke(
            McpToolset toolset, Method javaMethod, McpSchema.CallToolRequest request) {
        // Only argument names are logged, never their values.
        LOGGER.debug("{}Executing MCP tool {} via {}.{} with arguments {}",
                DIAG_TAG, request.name(), toolset.getClass().getName(), javaMethod.getName(),
                request.arguments() == null ? java.util.List.of() : request.arguments().keySet());
        try {
            // An IllegalArgumentException raised by Method.invoke itself, as when a missing
            // argument leaves null for a primitive parameter, is not an InvocationTargetException,
            // so it passes both catches unchanged to the handler's catch.
            Object result = javaMethod.invoke(toolset, bindArguments(javaMethod, request.arguments()));
            return result(result);
        } catch (InvocationTargetException failure) {
            // Falls back to the wrapper itself when no cause is set.
            Throwable cause = failure.getCause() == null ? failure : failure.getCause();
            // An IllegalArgumentException thrown by the tool is reported as an invalid argument;
            // the original failure stays the cause.
            if (cause instanceof IllegalArgumentException validation) {
                throw McpInvalidArgumentException.rejectedByTool(validation);
            }
            throw propagate(cause);
        } catch (ReflectiveOperationException failure) {
            // Reached for access failures such as IllegalAccessException; wrapping keeps the
            // failure unchecked for the handler lambda.
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Values are looked up by parameter name, so keys that match no parameter are ignored, and a
     * missing or JSON null value leaves the slot null. Example: {"limit": {"a": 1}} for an Integer
     * limit fails conversion and is reported as unbindable("limit", ...).
     */
    private Object[] bindArguments(Method javaMethod, Map<String, Object> arguments) {
        Parameter[] parameters = javaMethod.getParameters();
        Object[] bound = new Object[parameters.length];
        for (int index = 0; index < parameters.length; index++) {
            Object value = arguments == null ? null : arguments.get(parameters[index].getName());
            if (value != null) {
                // constructType keeps generic arguments, so a JSON array bound to List<Integer>
                // gets Integer elements rather than the mapper's default element types.
                JavaType type = jsonMapper.constructType(parameters[index].getParameterizedType());
                try {
                    bound[index] = jsonMapper.convertValue(value, type);
                } catch (RuntimeException conversion) {
                    // A value that cannot be converted to the parameter type is reported as an
                    // invalid argument; the conversion failure stays the cause.
                    throw McpInvalidArgumentException.unbindable(parameters[index].getName(), conversion);
                }
            }
        }
        return bound;
    }

    /**
     * Examples: "ok" gives text ok and structured {"result":"ok"}; List.of(1, 2) gives text [1,2]
     * and structured {"result":[1,2]}; null gives text null and structured {"result":null}; an
     * object that serializes to a JSON object becomes the structured content itself. A returned
     * CallToolResult passes through untouched.
     */
    private McpSchema.CallToolResult result(Object value) {
        if (value instanceof McpSchema.CallToolResult result) {
            return result;
        }
        if (value instanceof String text) {
            return new McpSchema.CallToolResult(
                    java.util.List.of(new McpSchema.TextContent(text)), false, Map.of("result", text), Map.of());
        }
        // Round-trip through JSON so the structured content matches the serialized text content;
        // values that are not JSON objects are wrapped under "result".
        String json = value == null ? "null" : jsonMapper.writeValueAsString(value);
        // Reading into Object.class yields maps, lists, strings, numbers or booleans, so only a
        // JSON object comes back as a Map and anything else is wrapped.
        Object structured = value == null ? null : jsonMapper.readValue(json, Object.class);
        if (!(structured instanceof Map<?, ?>)) {
            var wrapped = new LinkedHashMap<String, Object>();
            wrapped.put("result", structured);
            structured = wrapped;
        }
        return new McpSchema.CallToolResult(
                java.util.List.of(new McpSchema.TextContent(json)), false, structured, Map.of());
    }

    /**
     * A fresh correlation id is made per failure and returned in the result's meta map beside the
     * code. Only INVALID_ARGUMENT is logged at debug level; all other codes are logged at error
     * level. Only the default branch logs the stack trace.
     */
    private McpSchema.CallToolResult translatedError(String toolName, Throwable failure) {
        // Failures of every kind, whether from requirePrincipal, argument binding or the tool
        // itself, arrive here; McpRequestSecurity decides the code and the message the client
        // sees.
        McpSecurityError error = requestSecurity.translate(failure);
        String correlationId = UUID.randomUUID().toString();
        // The client receives only the translated message, a stable code and a correlation id
        // that points to the server-side log entry.
        switch (error.code()) {
            case "UNAUTHENTICATED", "FORBIDDEN" -> LOGGER.error("{}MCP tool {} rejected [code={}, correlationId={}]: {}",
                    DIAG_TAG, toolName, error.code(), correlationId, error.message());
            case "INVALID_ARGUMENT" -> LOGGER.debug("{}MCP tool {} rejected [code={}, correlationId={}]: {}",
                    DIAG_TAG, toolName, error.code(), correlationId, error.message());
            default -> LOGGER.error("{}MCP tool {} failed [code={}, correlationId={}]",
                    DIAG_TAG, toolName, error.code(), correlationId, failure);
        }
        return new McpSchema.CallToolResult(
                java.util.List.of(new McpSchema.TextContent(error.message())), true, null,
                Map.of("code", error.code(), "correlationId", correlationId));
    }

    /**
     * Only used for the read-only refusal; unlike translatedError it adds no correlation id and
     * logs nothing.
     */
    private McpSchema.CallToolResult error(String code, String message) {
        return new McpSchema.CallToolResult(
                java.util.List.of(new McpSchema.TextContent(message)),
                true, null, Map.of("code", code));
    }

    /**
     * Runtime exceptions keep their type for translate; checked exceptions and Errors are wrapped
     * in IllegalStateException.
     */
    private static RuntimeException propagate(Throwable failure) {
        return failure instanceof RuntimeException runtimeException
                ? runtimeException
                : new IllegalStateException(failure);
    }

    /**
     * Restores the previous context class loader in finally, so the thread does not keep the
     * toolset's loader even when the action throws; the action's result or exception passes
     * through unchanged.
     */
    private static <T> T withTccl(ClassLoader toolsetClassLoader, Supplier<T> action) {
        Thread currentThread = Thread.currentThread();
        ClassLoader previous = currentThread.getContextClassLoader();
        try {
            currentThread.setContextClassLoader(toolsetClassLoader);
            return action.get();
        } finally {
            currentThread.setContextClassLoader(previous);
        }
    }
}
