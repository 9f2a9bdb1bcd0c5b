/*
 * Wires the MCP server into the Spring context. The constructor builds a Jackson mapper from every
 * serializer and deserializer bean, wraps it as the MCP JSON mapper and creates the stateless
 * servlet transport from it, so these three exist before any bean method runs and are shared by
 * all of them. The bean methods supply the toolset adapter, request security and tool
 * specifications. A SmartInitializingSingleton then collects the toolsets, turns them into tool
 * specifications and builds a synchronous server on the shared transport once every other
 * singleton has been created.
 */
package com.torrotro.deployit.mcp;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.torrotro.deployit.core.api.EnvironmentService;
import com.torrotro.deployit.core.api.HostService;
import com.torrotro.deployit.mcp.plugin.DeploymentInfoPortAdapter;
import com.torrotro.deployit.mcp.plugin.McpToolsetPluginAdapter;
import com.torrotro.deployit.mcp.security.McpRequestSecurity;
import com.torrotro.deployit.plumbing.CurrentVersion;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.jackson3.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpStatelessServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.time.Duration;
import java.util.ServiceConfigurationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.ValueSerializer;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.module.SimpleModule;

@Configuration(proxyBeanMethods = false)
public class McpServerConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger(McpServerConfiguration.class);

    private static final String DIAG_TAG = "[mcp-diag] ";

    static final long DEFAULT_REQUEST_TIMEOUT_SECONDS = 10L;

    /**
     * Also handed to McpToolSpecifications, so schema conversion, argument binding and tool
     * results all go through the discovered serializers.
     */
    private final JsonMapper jsonMapper;
    private final McpJsonMapper mcpJsonMapper;
    private final McpStatelessServletTransport transport;

    /**
     * Everything built here is final and built once; a registration failure rethrown by
     * buildJsonMapper stops this configuration from being created at all.
     */
    public McpServerConfiguration(ApplicationContext applicationContext) {
        jsonMapper = buildJsonMapper(applicationContext);
        mcpJsonMapper = new JacksonMcpJsonMapper(jsonMapper);
        // Served at /deployit/mcp by the McpServlet that Server.setupJetty registers.
        transport = new McpStatelessServletTransport(mcpJsonMapper);
    }

    private static JsonMapper buildJsonMapper(ApplicationContext applicationContext) {
        // Every ValueSerializer/ValueDeserializer bean of the application context is registered
        // in one module.
        var discoveredSerializers = new SimpleModule("deploy-mcp-discovered-serializers");
        // Capture the beans once: the same collections feed both the registration and the
        // diagnostic logging below.
        var serializers = applicationContext.getBeansOfType(ValueSerializer.class).values();
        var deserializers = applicationContext.getBeansOfType(ValueDeserializer.class).values();
        // Only a warning: with no beans the mapper still works, just without custom serializers.
        if (serializers.isEmpty() && deserializers.isEmpty()) {
            LOGGER.warn("{}No @Component ValueSerializer/ValueDeserializer beans were discovered in the ApplicationContext; MCP tool responses will fall back to Jackson's default reflection-based serialization", DIAG_TAG);
        }
        serializers.forEach(serializer -> {
            Class<?> handledType = serializer.handledType();
            LOGGER.debug("{}Discovered MCP serializer bean {} for handled type {}", DIAG_TAG,
                    serializer.getClass().getName(), handledType.getName());
            try {
                discoveredSerializers.addSerializer(serializer);
            } catch (RuntimeException e) {
                LOGGER.error("{}Failed to register MCP serializer bean {}", DIAG_TAG,
                        serializer.getClass().getName(), e);
                // Rethrown after logging, so one bad bean fails the mapper build instead of being
                // silently skipped.
                throw e;
            }
        });
        deserializers.forEach(deserializer -> {
            LOGGER.debug("{}Discovered MCP deserializer bean {} for handled type {}", DIAG_TAG,
                    deserializer.getClass().getName(), deserializer.handledType().getName());
            try {
                // Unlike addSerializer, addDeserializer takes the target type explicitly, so the
                // bean's own handledType() is passed in.
                discoveredSerializers.addDeserializer(deserializer.handledType(), deserializer);
            } catch (RuntimeException e) {
                LOGGER.error("{}Failed to register MCP deserializer bean {}", DIAG_TAG,
                        deserializer.getClass().getName(), e);
                throw e;
            }
        });
        // The counts are of beans found; since any registration failure is rethrown, reaching this
        // line means every one of them was added.
        LOGGER.info("{}MCP serializer discovery complete: {} serializer(s), {} deserializer(s) registered", DIAG_TAG,
                serializers.size(), deserializers.size());

        // ACCEPT_EMPTY_STRING_AS_NULL_OBJECT lets an empty string bind to null for structured
        // types instead of failing, which matters because McpToolSpecifications binds tool
        // arguments with this mapper.
        return JsonMapper.builder()
                .enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)
                // Tolerate beans without properties instead of failing, and leave null values
                // out of the tool results sent to the MCP client.
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .addModule(discoveredSerializers)
                .changeDefaultPropertyInclusion(inclusion ->
                        JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.NON_NULL))
                .build();
    }

    @Bean
    public McpToolsetPluginAdapter mcpToolsetPluginAdapter(ApplicationContext applicationContext) {
        // The adapter resolves beans through the context's getBean method reference.
        return new McpToolsetPluginAdapter(applicationContext::getBean);
    }

    @Bean
    public DeploymentInfoPortAdapter deploymentInfoPort(
            EnvironmentService environmentService, HostService hostService) {
        return new DeploymentInfoPortAdapter(environmentService, hostService);
    }

    @Bean
    public McpRequestSecurity mcpRequestSecurity() {
        return new McpRequestSecurity();
    }

    /**
     * The same McpRequestSecurity bean checks the principal on each call and translates every
     * failure into the error code the client sees.
     */
    @Bean
    public McpToolSpecifications mcpToolSpecifications(McpRequestSecurity requestSecurity) {
        // Read-only mode is always reported as on: tools not hinted as read-only are rejected.
        return new McpToolSpecifications(jsonMapper, requestSecurity,
                () -> true);
    }

    public McpJsonMapper mcpJsonMapper() {
        return mcpJsonMapper;
    }

    public McpStatelessServletTransport mcpTransport() {
        return transport;
    }

    /**
     * A {@link SmartInitializingSingleton} so the MCP tool registration runs after all singletons
     * of the {@code ApplicationContext} have been instantiated.
     */
    @Bean
    public SmartInitializingSingleton mcpToolsetRegistration(
            McpToolsetPluginAdapter pluginAdapter,
            McpToolSpecifications toolSpecifications,
            @Value("${deploy.mcp.request-timeout-seconds:10}") String requestTimeoutSeconds) {
        // Parsed when the bean is created, so an invalid value is warned about once, before the
        // registration callback runs.
        Duration requestTimeout = requestTimeout(requestTimeoutSeconds);
        // A failing registration must not stop Deploy: the MCP server then stays unavailable and
        // the failure is logged. LinkageError and ServiceConfigurationError are not
        // RuntimeExceptions, so they are caught explicitly.
        return () -> {
            try {
                // The specifications from McpToolSpecifications are rewrapped as stateless ones;
                // their handler never reads its exchange argument, so null is passed for it. A
                // duplicate tool name throws IllegalArgumentException inside from(), which lands
                // in the catch below and leaves the server unbuilt.
                McpServer.sync(transport)
                        .serverInfo("dai-deploy-mcp", CurrentVersion.get())
                        .capabilities(McpSchema.ServerCapabilities.builder().tools(true).build())
                        .immediateExecution(true)
                        .requestTimeout(requestTimeout)
                        .jsonMapper(mcpJsonMapper)
                        // Arguments are checked when they are bound to the tool method's parameters.
                        .validateToolInputs(false)
                        .tools(toolSpecifications.from(pluginAdapter.toolsets()).stream()
                                .map(tool -> new McpStatelessServerFeatures.SyncToolSpecification(tool.tool(),
                                        (context, request) -> tool.callHandler().apply(null, request)))
                                .toList())
                        .build();
            } catch (RuntimeException | LinkageError | ServiceConfigurationError e) {
                LOGGER.error("{}MCP server is unavailable and will not serve requests; Deploy startup continues", DIAG_TAG, e);
            }
        };
    }

    /**
     * Examples: "30" gives 30 s and " 15 " gives 15 s after trim; "0" and "-5" fail the positivity
     * check, while "abc" or a number too large for a long throw NumberFormatException, and all of
     * these fall back to 10 s with one warning.
     */
    static Duration requestTimeout(String configuredSeconds) {
        try {
            long seconds = Long.parseLong(configuredSeconds.trim());
            if (seconds > 0L) {
                return Duration.ofSeconds(seconds);
            }
        } catch (NumberFormatException ignored) {
            // Fall through to the default timeout.
        }

        LOGGER.warn("{}Ignoring deploy.mcp.request-timeout-seconds='{}': it must be a positive whole number of seconds; using {}s",
                DIAG_TAG, configuredSeconds, DEFAULT_REQUEST_TIMEOUT_SECONDS);
        return Duration.ofSeconds(DEFAULT_REQUEST_TIMEOUT_SECONDS);
    }
}
