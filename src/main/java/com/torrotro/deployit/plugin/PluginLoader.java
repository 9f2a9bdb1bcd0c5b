/*
 * Spring component that finds plugin classes by reading every META-INF/MANIFEST.MF visible to its
 * class loader. Named sections marked RunBook: true or ConfigurationItem: true supply entry names,
 * and the main attributes Disabled-RunBooks and Disabled-ConfigurationItems supply names to drop.
 * Once all manifests are scanned and, optionally, the disabled names removed, run book classes are
 * instantiated, configuration-item classes are loaded, and those classes go to the autowired
 * repository together with the error list. Per-entry failures are logged and collected, not
 * thrown; only I/O errors while scanning propagate. The sets and lists fill up across calls and
 * are never cleared.
 */
package com.torrotro.deployit.plugin;

import com.torrotro.deployit.RunBook;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.typedescriptor.ConfigurationItemTypeDescriptorRepository;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PluginLoader {

    /**
     * The name of the <code>.jar</code> <code>MANIFEST.MF</code> attribute that indicates whether something is a
     * configuration item, which must be a Java class.
     */
    public static final String CONFIGURATION_ITEM_ATTRIBUTE_NAME = "ConfigurationItem";
    /**
     * The name of the <code>.jar</code> <code>MANIFEST.MF</code> attribute that indicates whether something is a
     * {@link RunBook}, which must be a Java class.
     */
    public static final String RUN_BOOK_ATTRIBUTE_NAME = "RunBook";

    /**
     * The name of the <code>.jar</code> <code>MANIFEST.MF</code> Main-Attribute that contains the names of all the run books that should be disabled and not installed.
     */
    public static final String DISABLED_RUN_BOOKS_ATTRIBUTE_NAME = "Disabled-RunBooks";

    /**
     * The name of the <code>.jar</code> <code>MANIFEST.MF</code> Main-Attribute that contains the names of all the configuration items that should be disabled and not installed.
     */
    public static final String DISABLED_CONFIGURATION_ITEMS_ATTRIBUTE_NAME = "Disabled-ConfigurationItems";

	/**
	 * Used by loadEntries; when the loader is built by hand rather than by Spring, this must be
	 * set before either load method runs.
	 */
	@Autowired
	public ConfigurationItemTypeDescriptorRepository repository;

    /**
     * Searched for manifests and used to resolve run book classes; configuration-item classes are
     * resolved by Class.forName through this class's own loader instead.
     */
    private final ClassLoader pluginClassLoader;
	private final Set<String> runbookEntryNames = new HashSet<String>();
	private final Set<String> configurationItemEntryNames = new HashSet<String>();
    /**
     * Filled from the main attributes of every manifest, so a name disabled in one jar also
     * removes a matching entry declared in another.
     */
    private final Set<String> runbookEntryNamesToDisable = new HashSet<String>();
    private final Set<String> configurationItemsEntryNamesToDisable = new HashSet<String>();

    private final Collection<RunBook> runbooks = new ArrayList<RunBook>();
    private final Collection<Class<?>> configurationItemTypes = new ArrayList<Class<?>>();

    /**
     * Messages from every failed entry, kept in the order they occurred.
     */
    private final List<String> loadingErrors = new ArrayList<String>();

    public PluginLoader(ClassLoader classLoader) {
        this.pluginClassLoader = classLoader;
    }

    /**
     * Falls back to the loader that loaded PluginLoader itself.
     */
    public PluginLoader() {
        this(PluginLoader.class.getClassLoader());
    }

    /**
     * Runs after injection, so repository is set. Every manifest is scanned before anything is
     * disabled, so disable lists from all jars apply before any class is loaded.
     */
    @PostConstruct
	public void loadPlugins() {
        scanManifests();
        disableEntries();
        loadEntries();
    }

    /**
     * The disable lists are still collected during the scan but are never applied.
     */
    public void loadPluginsWithoutDisabling() {
        scanManifests();
        loadEntries();
    }

	private void scanManifests() {
        try {
            // Returns one URL for each jar or directory on the loader's path that contains a
            // manifest.
            Enumeration<URL> resources = pluginClassLoader.getResources("META-INF/MANIFEST.MF");
            while (resources.hasMoreElements()) {
                URL manifestURL = resources.nextElement();
                if (logger.isDebugEnabled()) {
                    logger.debug("Loading manifest file " + manifestURL);
                }
                readManifest(manifestURL);
            }
        }
        catch (IOException exc) {
            throw new RuntimeIOException(exc);
        }
	}

	private void readManifest(URL manifestURL) throws IOException {
        // The stream is closed in the finally block even when parsing the manifest throws.
        InputStream manifestInput = manifestURL.openStream();
        try {
            Manifest manifest = new Manifest(manifestInput);
            readManifestMainAttributes(manifest);
            Map<String, Attributes> entries = manifest.getEntries();
            for (Map.Entry<String, Attributes> entry : entries.entrySet()) {
                readManifestEntry(entry);
            }
        }
        finally {
            manifestInput.close();
        }
    }

    private void readManifestMainAttributes(Manifest manifest) {
        String disabledRunbookEntryNamesAttrValue = StringUtils.trim(manifest.getMainAttributes().getValue(DISABLED_RUN_BOOKS_ATTRIBUTE_NAME));
        if(disabledRunbookEntryNamesAttrValue != null) {
            // StringUtils.split splits on whitespace, so "a/B.class c/D.class" yields two names;
            // these must equal the entry names exactly to have any effect.
            String[] disabledRunbookEntryNames = StringUtils.split(disabledRunbookEntryNamesAttrValue);
            this.runbookEntryNamesToDisable.addAll(Arrays.asList(disabledRunbookEntryNames));
        }
        String disabledConfigurationItemkEntryNamesAttrValue  = StringUtils.trim(manifest.getMainAttributes().getValue(DISABLED_CONFIGURATION_ITEMS_ATTRIBUTE_NAME));
        if(disabledConfigurationItemkEntryNamesAttrValue != null) {
            String[] disabledCIEntryNames = StringUtils.split(disabledConfigurationItemkEntryNamesAttrValue);
            this.configurationItemsEntryNamesToDisable.addAll(Arrays.asList(disabledCIEntryNames));
        }
    }

    private void readManifestEntry(Map.Entry<String, Attributes> entry) {
        String entryName = StringUtils.trim(entry.getKey());
        Attributes attributes = entry.getValue();
        // Compared case-insensitively after trimming; an entry marked true for both kinds is
        // counted only as a run book.
        if ("true".equalsIgnoreCase(StringUtils.trim(attributes.getValue(RUN_BOOK_ATTRIBUTE_NAME)))) {
            runbookEntryNames.add(entryName);
        }
        else if ("true".equalsIgnoreCase(StringUtils.trim(attributes.getValue(CONFIGURATION_ITEM_ATTRIBUTE_NAME)))) {
            configurationItemEntryNames.add(entryName);
        }
        else {
            logger.debug("Ignoring entry " + entryName + " because it is not a RunBook or a ConfigurationItem");
        }
    }

    private void disableEntries() {
        for (String each : runbookEntryNamesToDisable) {
            if (logger.isDebugEnabled()) {
                logger.debug("Disabling run book " + each);
            }
            // Removal is by exact entry name; a name that was never declared is simply ignored.
            runbookEntryNames.remove(each);
        }
        for (String each : configurationItemsEntryNamesToDisable) {
            if (logger.isDebugEnabled()) {
                logger.debug("Disabling configuration item " + each);
            }
            configurationItemEntryNames.remove(each);
        }
    }

    private void loadEntries() {
        loadRunBooks();
        loadConfigurationItems();
		// The same loadingErrors list is passed to the repository along with the loaded classes.
		repository.loadConfigurationItems(getConfigurationItemTypes(), loadingErrors);
    }

    private void loadRunBooks() {
        for (String each : runbookEntryNames) {
            // Only entries ending in ".class" are loaded; anything else is recorded as an error.
            if (each.endsWith(".class")) {
                loadJavaRunBook(each);
            }
            else {
                reportError(each + " is declared as a run book factory but is not a Java class or a Python file");
            }
        }
    }

    private void loadJavaRunBook(String entryName) {
        String javaClassName = convertEntryNameToJavaClassName(entryName);
        try {
            // The class is resolved through pluginClassLoader. The class needs a public no-arg
            // constructor and must implement RunBook; otherwise the exception is recorded.
            RunBook runbook = (RunBook) Class.forName(javaClassName, true, pluginClassLoader).newInstance();
            runbooks.add(runbook);
            logger.info("Loaded Java run book " + javaClassName);
        }
        catch (Exception exc) {
            reportError("Cannot load Java run book " + javaClassName, exc);
        }
    }

    private void loadConfigurationItems() {
        for (String each : configurationItemEntryNames) {
            if (each.endsWith(".class")) {
                loadJavaConfigurationItem(each);
            }
            else {
                reportError(each + " is declared as a configuration item but is not a Java class");
            }
        }
    }

    private void loadJavaConfigurationItem(String entryName) {
        String javaClassName = convertEntryNameToJavaClassName(entryName);
        try {
            // The single-argument Class.forName also runs the class's static initialisers, and any
            // failure becomes a recorded error.
            configurationItemTypes.add(Class.forName(javaClassName));
            logger.info("Loaded Java configuration item " + javaClassName);
        }
        catch (Exception exc) {
            reportError("Cannot load Java configuration item " + javaClassName, exc);
        }
    }

    private static String convertEntryNameToJavaClassName(String each) {
        // "com/x/Foo.class" becomes "com.x.Foo".
        return StringUtils.removeEnd(each, ".class").replace('/','.');
    }

    private void reportError(String errorMessage, Exception exc) {
        logger.error(errorMessage, exc);
        // The exception's toString is stored with the message, so the list alone shows the cause.
        loadingErrors.add(errorMessage + ": " + exc.toString());
    }

    private void reportError(String errorMessage) {
        logger.error(errorMessage);
        loadingErrors.add(errorMessage);
    }

    public Collection<RunBook> getRunBooks() {
        // Returns the live collection, which fills further if loading runs again.
        return runbooks;
    }

    public Collection<Class<?>> getConfigurationItemTypes() {
        return configurationItemTypes;
    }

    public List<String> getLoadingErrors() {
		// A read-only view, but it still shows errors added later.
		return Collections.unmodifiableList(loadingErrors);
	}

	private static final Logger logger = LoggerFactory.getLogger(PluginLoader.class);

}
