/*
 * Finds plugin classes and scripts by reading every META-INF/MANIFEST.MF visible to the plugin
 * class loader, then creates run books and loads configuration item classes. Scanning fills name
 * sets from each manifest entry's attributes, and fills disable lists from each manifest's main
 * attributes. Disabling, when used, removes names from those sets. Loading turns the remaining
 * names into objects and hands the configuration item types and the collected errors to the
 * injected repository. A failure to load one entry never stops the run; it is logged and added to
 * loadingErrors, which callers read afterwards.
 */
package com.lanvelor.ad.plugin;

import com.lanvelor.ad.repository.ConfigurationItemTypeDescriptorRepository;
import com.torrotro.deployit.RunBook;
import com.torrotro.deployit.exception.RuntimeIOException;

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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Collect plugins, i.e., configuration items and run books, from all the loaded JAR files.
 * 
 */
public class PluginLoader {
	public static final String CONFIGURATION_ITEM_ATTRIBUTE_NAME = "ConfigurationItem";
	public static final String RUN_BOOK_ATTRIBUTE_NAME = "RunBook";
	public static final String DISABLED_RUN_BOOKS_ATTRIBUTE_NAME = "Disabled-RunBooks";
	public static final String DISABLED_CONFIGURATION_ITEMS_ATTRIBUTE_NAME = "Disabled-ConfigurationItems";
	
	/**
	 * Must be injected before loadPlugins or loadPluginsWithoutDisabling runs, because loadEntries
	 * calls it unconditionally.
	 */
	@Autowired
	public ConfigurationItemTypeDescriptorRepository repository;
	
	/**
	 * Used to find the manifests and to build Jython run books; Java classes are resolved with
	 * Class.forName.
	 */
	private final ClassLoader pluginClassLoader;

	// The following entries should be implementations of the RunBook interface
	private final Set<String> runbookEntryNames = new HashSet<String>();

	// The following entries should be configuration items
	private final Set<String> configurationItemEntryNames = new HashSet<String>();

	// The loaded run books
	private final Collection<RunBook> runbooks = new ArrayList<RunBook>();

	// The configuration item classes
	private final Collection<Class<?>> configurationItemTypes = new ArrayList<Class<?>>();
	
	// The main attributes of the manifest
	private final Set<String> runbookEntryNamesToDisable = new HashSet<String>();
	private final Set<String> configurationItemsEntryNamesToDisable = new HashSet<String>();
	
	// The error loading errors
	private final List<String> loadingErrors = new ArrayList<String>();

	@SuppressWarnings("unused")
	public PluginLoader(ClassLoader classLoader) {
		pluginClassLoader = classLoader;
	}

	public PluginLoader() {
		this(PluginLoader.class.getClassLoader());
	}
	
	/**
	 * Load all plugins.
	 */
	public void loadPlugins() {
		// Disabling runs after every manifest has been scanned, so a Disabled-* list in one JAR
		// can remove an entry declared in another. It runs before loading, so removed names are
		// never instantiated.
		scanManifests();
		disableEntries();
		loadEntries();
	}

	/**
	 * Same as loadPlugins, but keeps the entries named in Disabled-RunBooks and
	 * Disabled-ConfigurationItems; those lists are still collected during scanning and simply not
	 * applied.
	 */
	public void loadPluginsWithoutDisabling(){
		scanManifests();
		loadEntries();
	}
	
	private void scanManifests() {
		try {
			// getResources returns one URL per classpath root that holds a manifest, so every JAR
			// contributes its entries and its disable lists.
			Enumeration<URL> resources = pluginClassLoader.getResources("META-INF/MANIFEST.MF");
			while (resources.hasMoreElements()) {
				URL manifestURL = resources.nextElement();
				if (logger.isDebugEnabled())
					logger.debug("Loading manifest file " + manifestURL);
				readManifest(manifestURL);
			}
		} catch (IOException exc) {
			// An I/O failure while enumerating manifests aborts the scan as an unchecked
			// exception; it is not recorded as a loading error.
			throw new RuntimeIOException(exc);
		}
	}

	@SuppressWarnings("unchecked")
	private void readManifest(final URL manifestURL) throws IOException {
		final InputStream manifestInput = manifestURL.openStream();
		try {
			final Manifest manifest = new Manifest(manifestInput);
			logger.info("Reading manifest " + manifestURL);
			
			readManifestMainAttributes(manifest);
			
			final Map<String, Attributes> entries = manifest.getEntries();
			for (Map.Entry<String, Attributes> entry : entries.entrySet()) {
				readManifestEntry(entry);
			}
		} finally {
			// Closed in finally so the stream is released even when the manifest cannot be parsed.
			manifestInput.close();
		}
	}

	private void readManifestMainAttributes(final Manifest manifest) {
		// A missing attribute gives null, which trim passes through, so the block is skipped.
		// Otherwise the value is split on whitespace, e.g. "a/B.class  c.py" yields a/B.class and
		// c.py.
		final String disabledRunbookEntryNamesAttrValue = StringUtils.trim(manifest.getMainAttributes().getValue(DISABLED_RUN_BOOKS_ATTRIBUTE_NAME));
		if (disabledRunbookEntryNamesAttrValue != null) {
			final String[] disabledRunbookEntryNames = StringUtils.split(disabledRunbookEntryNamesAttrValue);
			runbookEntryNamesToDisable.addAll(Arrays.asList(disabledRunbookEntryNames));
		}

		final String disabledConfigurationItemkEntryNamesAttrValue = StringUtils.trim(manifest.getMainAttributes().getValue(DISABLED_CONFIGURATION_ITEMS_ATTRIBUTE_NAME));
		if (disabledConfigurationItemkEntryNamesAttrValue != null) {
			final String[] disabledCIEntryNames = StringUtils.split(disabledConfigurationItemkEntryNamesAttrValue);
			configurationItemsEntryNamesToDisable.addAll(Arrays.asList(disabledCIEntryNames));
		}
	}

	private void readManifestEntry(Map.Entry<String, Attributes> entry) {
		final String entryName = StringUtils.trim(entry.getKey());
		final Attributes attributes = entry.getValue();

		// The RunBook attribute is checked first, so an entry marked true for both attributes
		// counts only as a run book. Values are trimmed and compared ignoring case, so " TRUE "
		// also matches.
		if ("true".equalsIgnoreCase(StringUtils.trim(attributes.getValue(RUN_BOOK_ATTRIBUTE_NAME)))) {
			runbookEntryNames.add(entryName);
		} else if ("true".equalsIgnoreCase(StringUtils.trim(attributes.getValue(CONFIGURATION_ITEM_ATTRIBUTE_NAME)))) {
			configurationItemEntryNames.add(entryName);
		} else {
			logger.debug("Ignoring entry " + entryName + " because it is not a RunBook or a ConfigurationItem");
		}
	}

	private void disableEntries() {
		for(final String each : runbookEntryNamesToDisable) {
			if (logger.isDebugEnabled())
				logger.debug("Disabling run book " + each);
			// A name is removed only if it exactly equals a trimmed entry name; removing an absent
			// name has no effect.
			runbookEntryNames.remove(each);
		}
		
		for(final String each : configurationItemsEntryNamesToDisable) {
			if (logger.isDebugEnabled())
				logger.debug("Disabling configuration item " + each);
			configurationItemEntryNames.remove(each);
		}		
	}
	
	private void loadEntries() {
		loadRunBooks();
		loadConfigurationItems();
		// Runs after both load passes, so the repository receives every configuration item type
		// and every error gathered by this loader.
		repository.loadConfigurationItems(getConfigurationItemTypes(), loadingErrors);
	}

	private void loadRunBooks() {
		for (String each : runbookEntryNames) {
			// The suffix picks the loader: .class entries become Java instances, .py entries
			// become Jython run books, and anything else is only reported.
			if (each.endsWith(".class"))
				loadJavaRunBook(each);
			else if (each.endsWith(".py"))
				loadPythonRunBook(each);
			else {
				reportError(each + " is declared as a run book factory but is not a Java class or a Python file");
			}
		}
	}

	private void loadJavaRunBook(final String entryName) {
		final String javaClassName = convertEntryNameToJavaClassName(entryName);
		try {
			// Needs a public no-arg constructor. A class that is not a RunBook fails at the cast,
			// and that failure is caught and recorded like any other.
			final RunBook runbook = (RunBook) Class.forName(javaClassName).newInstance();
			runbooks.add(runbook);
			logger.info("Loaded Java run book " + javaClassName);
		} catch (Exception exc) {
			reportError("Cannot load Java run book " + javaClassName, exc);
		}
	}

	private void loadPythonRunBook(final String entryName) {
		try {
			final DelegatingJythonRunBook runbook = new DelegatingJythonRunBook(pluginClassLoader, entryName);
			runbooks.add(runbook);
			logger.info("Loaded Jython run book " + entryName);
		} catch (Exception exc) {
			reportError("Cannot load Jython run book " + entryName, exc);
		}
	}

	@SuppressWarnings("unchecked")
	private void loadConfigurationItems() {
		for (String each : configurationItemEntryNames) {
			if (each.endsWith(".class"))
				loadJavaConfigurationItem(each);
			else {
				reportError(each + " is declared as a configuration item but is not a Java class");
			}
		}
	}

	private void loadJavaConfigurationItem(final String entryName) {
		final String javaClassName = convertEntryNameToJavaClassName(entryName);
		try {
			final Class<?> configurationItemType = Class.forName(javaClassName);
			configurationItemTypes.add(configurationItemType);
			logger.info("Loaded Java configuration item " + javaClassName);
		} catch (Exception exc) {
			reportError("Cannot load Java configuration item " + javaClassName, exc);
		}
	}

	private static String convertEntryNameToJavaClassName(String each) {
		// Turns a JAR path into a binary class name, e.g. com/x/Foo.class becomes com.x.Foo.
		return StringUtils.removeEnd(each, ".class").replace('/', '.');
	}

	private void reportError(final String errorMessage, final Exception exc) {
		logger.error(errorMessage, exc);
		// The stored text appends the exception's toString, e.g. "Cannot load Java run book
		// com.x.Foo: java.lang.ClassNotFoundException: com.x.Foo".
		loadingErrors.add(errorMessage + ": " + exc.toString());
	}

	private void reportError(final String errorMessage) {
		logger.error(errorMessage);
		loadingErrors.add(errorMessage);
	}

	/**
	 * Returns the internal collection itself, whereas getLoadingErrors wraps its list in a
	 * read-only view.
	 */
	public Collection<RunBook> getRunBooks() {
		return runbooks;
	}

	public Collection<Class<?>> getConfigurationItemTypes() {
		return configurationItemTypes;
	}

	public List<String> getLoadingErrors() {
		return Collections.unmodifiableList(loadingErrors);
	}

	/**
	 * Instance field initialisers run before the constructor body, so the logger is ready even
	 * though it is declared last.
	 */
	private Logger logger = Logger.getLogger(PluginLoader.class);
}
