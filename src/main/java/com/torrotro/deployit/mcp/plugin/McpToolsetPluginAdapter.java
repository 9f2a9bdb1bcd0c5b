/*
 * Finds MCP toolsets by loading each McpToolsetProvider registered for ServiceLoader in a plugin
 * classloader, asking it for its toolsets and collecting them all into one unmodifiable list. Each
 * provider gets a lookup that logs the services it resolves and then delegates to the shared
 * McpServiceLookup. A failing provider is logged and skipped so the rest still load, and a summary
 * count is logged at the end.
 */
package com.torrotro.deployit.mcp.plugin;

import com.torrotro.deployit.mcp.spi.McpServiceLookup;
import com.torrotro.deployit.mcp.spi.McpToolset;
import com.torrotro.deployit.mcp.spi.McpToolsetProvider;
import com.torrotro.plugin.classloader.PluginClassLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.ServiceLoader.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers MCP toolsets from the {@link McpToolsetProvider} implementations visible through a plugin classloader.
 */
public final class McpToolsetPluginAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(McpToolsetPluginAdapter.class);
    private static final String MCP_DIAGNOSTIC_MARKER = "[mcp-diag] ";
    private static final int MAX_PROVIDER_FAILURES = 100;

    private final McpServiceLookup serviceLookup;

    public McpToolsetPluginAdapter(McpServiceLookup serviceLookup) {
        this.serviceLookup = serviceLookup;
    }

    /** Discover toolsets from every plugin provider visible through the active Plugin Manager classloader. */
    public List<McpToolset> toolsets() {
        // Uses the calling thread's context classloader; any loader that is not a
        // PluginClassLoader, null included, ends in IllegalStateException.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader instanceof PluginClassLoader) {
            return toolsets(classLoader);
        }
        throw new IllegalStateException("MCP tool discovery requires the active Deploy Plugin Manager classloader");
    }

    public List<McpToolset> toolsets(ClassLoader pluginClassLoader) {
        List<McpToolset> discovered = new ArrayList<>();
        int providersSucceeded = 0;
        int providersFailed = 0;
        Iterator<Provider<McpToolsetProvider>> providers =
                ServiceLoader.load(McpToolsetProvider.class, pluginClassLoader).stream().iterator();
        // The hasNext and next calls sit inside the try because ServiceLoader loads lazily and can
        // throw ServiceConfigurationError while advancing, not only when a provider is
        // instantiated.
        while (true) {
            // Reset on each pass so that a failure raised before a provider type is known is
            // logged under this placeholder rather than under the previous provider's name.
            String providerName = "<unloadable entry>";
            try {
                if (!providers.hasNext()) {
                    break;
                }
                Provider<McpToolsetProvider> provider = providers.next();
                providerName = provider.type().getName();
                LOGGER.debug(MCP_DIAGNOSTIC_MARKER + "Discovered MCP toolset provider {} via ServiceLoader", providerName);
                discovered.addAll(provider.get().toolsets(loggingLookup(provider.type())));
                providersSucceeded++;
            } catch (RuntimeException | ServiceConfigurationError | LinkageError failure) {
                providersFailed++;
                LOGGER.error(MCP_DIAGNOSTIC_MARKER + "MCP toolset provider {} failed to initialize", providerName,
                        failure);
                // Bounds the loop if the iterator keeps failing on every advance; after 100
                // failures discovery stops and returns what was collected so far.
                if (providersFailed >= MAX_PROVIDER_FAILURES) {
                    LOGGER.error(MCP_DIAGNOSTIC_MARKER + "MCP toolset discovery stopped after {} failures",
                            providersFailed);
                    break;
                }
            }
        }
        // The provider count adds successes and failures, so a failed advance counts as one
        // provider; the last number is the count of collected toolsets.
        LOGGER.info(MCP_DIAGNOSTIC_MARKER
                        + "MCP toolset discovery complete: {} provider(s) discovered, {} failed, {} tool(s) registered",
                providersSucceeded + providersFailed, providersFailed, discovered.size());
        return List.copyOf(discovered);
    }

    private McpServiceLookup loggingLookup(Class<? extends McpToolsetProvider> providerType) {
        // Anonymous wrapper that only adds a debug line naming the provider and the requested type
        // before delegating each getBean call.
        return new McpServiceLookup() {
            @Override
            public <T> T getBean(Class<T> type) {
                LOGGER.debug(MCP_DIAGNOSTIC_MARKER + "MCP toolset provider {} resolving service {}", providerType.getName(),
                        type.getName());
                return serviceLookup.getBean(type);
            }
        };
    }
}
