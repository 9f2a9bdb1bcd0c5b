/*
 * Runs a Python script as an inspection step and turns specially prefixed lines of its standard
 * output into changes on the inspected configuration item or into newly discovered items. execute
 * hands the base step a wrapping context, so every output line first passes through
 * handleOutputLine; only lines it does not handle reach the caller's context as plain output.
 * Property lines are split into a name and a value and converted according to the property's kind.
 * Discovery lines create a new item of the named type and link it back to the inspected item
 * through containment properties.
 */
package com.torrotro.deployit.plugin.python;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.execution.Step;
import com.torrotro.deployit.plugin.api.inspection.InspectionExecutionContext;
import com.torrotro.deployit.plugin.api.inspection.InspectionStep;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Python script execution step that inspects a single configuration item.
 */
public class PythonInspectionStep extends PythonStep<InspectionExecutionContext> implements InspectionStep {

	/**
	 * Character set passed to every URLDecoder call in this class.
	 */
	private static final String defaultEncoding = "UTF-8";
	
	protected ConfigurationItem inspectedItem;

	/**
	 * Looked up once in the constructor from the inspected item's type; used both to resolve
	 * inspected property names and to decide which properties of discovered items point back to
	 * the parent.
	 */
	protected Descriptor inspectedItemDescriptor;

	/**
	 * Protocol prefixes: "INSPECTED:name=value" sets a property, "DISCOVERED:id=type" reports a
	 * new item.
	 */
	public static final String INSPECTED_PROPERTY_PRELUDE = "INSPECTED:";
	public static final String DISCOVERED_ITEM_PRELUDE = "DISCOVERED:";

	/**
	 * Creates a new Python script execution step for an inspection.
	 * 
	 * @param inspectedItem the configuration item that is inspected.
	 * @param container the python managing container;
	 * @param scriptPath the path of the script to execute in the Deployit classpath;
	 * @param pythonVars variables that will be serialized in {@code pythonVars}; and
	 * @param description a description of the step.
	 */
	public PythonInspectionStep(ConfigurationItem inspectedItem, PythonManagingContainer container, String scriptPath, Map<String, Object> pythonVars, String description) {
		super(container, scriptPath, pythonVars, description);
		this.inspectedItem = inspectedItem;
		this.inspectedItemDescriptor = DescriptorRegistry.getDescriptor(inspectedItem.getType());
	}

	@Override
	public Result execute(final InspectionExecutionContext ctx) throws Exception {
		// Only logOutput is intercepted; the other methods delegate unchanged to ctx.
		Result result = doExecute(new InspectionExecutionContext() {
			@Override
			public void logOutput(String output) {
				// Lines that are rejected, such as an unknown property or type, return false and
				// are therefore also shown to the user as ordinary output.
				if (handleOutputLine(output, ctx)) {
					logger.trace("Handled inspection protocol line {}", output);
				} else {
					ctx.logOutput(output);
				}
			}

			@Override
			public void logError(String error) {
				ctx.logError(error);
			}

			@Override
			public void logError(String error, Throwable t) {
				ctx.logError(error, t);
			}

			@Override
			public Object getAttribute(String name) {
				return ctx.getAttribute(name);
			}

			@Override
			public void setAttribute(String name, Object object) {
				ctx.setAttribute(name, object);
			}

			@Override
			public void discovered(ConfigurationItem item) {
				ctx.discovered(item);
			}
		});
		return result;
	}

	/**
	 * Processes a single output line from a Python script. The line is handled if it matches the protocol for setting properties on the inspected item or discovering new items.
	 * 
	 * @return {@code true} if the line was handled, {@code false} if it was not.
	 */
	protected boolean handleOutputLine(String line, InspectionExecutionContext ctx) {
		// A line without '=' cannot belong to either protocol. Neither prefix contains '=', so the
		// first '=' always ends the name or id.
		int posOfEqualsSign = line.indexOf('=');
		if (posOfEqualsSign < 0) {
			return false;
		}
		try {
			if (line.startsWith(INSPECTED_PROPERTY_PRELUDE)) {
				// Example: "INSPECTED:port=8080" gives name "port" and value "8080". Only the name
				// is decoded here; the value is decoded per element later, so commas and colons
				// used as separators survive.
				String name = URLDecoder.decode(line.substring(INSPECTED_PROPERTY_PRELUDE.length(), posOfEqualsSign), defaultEncoding);
				String value = line.substring(posOfEqualsSign + 1);
				return handleInspectedProperty(name, value, ctx);
			} else if (line.startsWith(DISCOVERED_ITEM_PRELUDE)) {
				// Here the id is decoded now, while the type name is decoded in
				// handleDiscoveredItem.
				String id = URLDecoder.decode(line.substring(DISCOVERED_ITEM_PRELUDE.length(), posOfEqualsSign), defaultEncoding);
				String typeName = line.substring(posOfEqualsSign + 1);
				return handleDiscoveredItem(id, typeName, ctx);
			} else {
				return false;
			}
		} catch (UnsupportedEncodingException encodingException) {
			logger.debug("Unsupported encoding exception was encountered while parsing inspected and / or discovered items");
			return false;
		}
	}

	/**
	 * Sets an inspected property to the given value.
	 */
	private boolean handleInspectedProperty(String name, String value, InspectionExecutionContext ctx) throws UnsupportedEncodingException {
		PropertyDescriptor pd = inspectedItemDescriptor.getPropertyDescriptor(name);
		// An unknown name is reported as an error but does not stop the step.
		if (pd == null) {
			ctx.logError("Inspected unknown property " + name);
			return false;
		} else {
			PropertyKind kind = pd.getKind();
			// Collection kinds use comma-separated, individually URL-decoded elements; an empty
			// value yields an empty collection.
			if (kind == PropertyKind.SET_OF_CI) {
				Set<ConfigurationItem> refs = Sets.newHashSet(getCis(value, pd));
				pd.set(inspectedItem, refs);
			} else if (kind == PropertyKind.SET_OF_STRING) {
				Set<String> stringProperties = Sets.newHashSet(getStrings(value));
				pd.set(inspectedItem, stringProperties);
			} else if (kind == PropertyKind.LIST_OF_CI) {
				List<ConfigurationItem> refs = Lists.newArrayList(getCis(value, pd));
				pd.set(inspectedItem, refs);
			} else if (kind == PropertyKind.LIST_OF_STRING) {
				List<String> stringProperties = Lists.newArrayList(getStrings(value));
				pd.set(inspectedItem, stringProperties);
			} else if (kind == PropertyKind.MAP_STRING_STRING) {
				Map<String, String> mapProperties = new HashMap<String, String>();
				// Expected form is "k1:v1,k2:v2", with keys and values URL-decoded. Entries
				// without ':' are skipped, and the -1 limit keeps an empty value, so "k:" maps k
				// to "".
				if (!value.isEmpty()) {
					for (String property : value.split(",")) {
						if (property.contains(":")) {
							String[] keyValue = property.split(":", -1);
							mapProperties.put(URLDecoder.decode(keyValue[0], defaultEncoding), URLDecoder.decode(keyValue[1], defaultEncoding));
						}
					}
				}
				pd.set(inspectedItem, mapProperties);
			} else {
				// Every other kind receives the decoded string as is. URLDecoder also turns '+'
				// into a space.
				pd.set(inspectedItem, URLDecoder.decode(value, defaultEncoding));
			}
			logger.debug("Inspected property {} with value {}", name, value);
			return true;
		}
	}

	private Collection<String> getStrings(String value) throws UnsupportedEncodingException {
		Collection<String> stringProperties = Lists.newArrayList();
		if (!value.isEmpty()) {
			for (String property : value.split(",")) {
				stringProperties.add(URLDecoder.decode(property, defaultEncoding));
			}
		}
		return stringProperties;
	}

	private Collection<ConfigurationItem> getCis(String value, PropertyDescriptor pd) throws UnsupportedEncodingException {
		Collection<ConfigurationItem> refs = Lists.newArrayList();
		if (!value.isEmpty()) {
			// Each id becomes a new, otherwise empty instance of the property's referenced type
			// that carries only its id.
			Descriptor descriptor = DescriptorRegistry.getDescriptor(pd.getReferencedType());
			for (String id : value.split(",")) {
				ConfigurationItem ref = descriptor.newInstance();
				ref.setId(URLDecoder.decode(id, defaultEncoding));
				refs.add(ref);
			}
		}
		return refs;
	}

	/**
	 * Discovers an item of the given type with the given id.
	 */
	private boolean handleDiscoveredItem(String id, String typeName, InspectionExecutionContext ctx) throws UnsupportedEncodingException {
		// An unregistered type is logged and leaves the line unhandled.
		Type type = Type.valueOf(URLDecoder.decode(typeName, defaultEncoding));
		if (!DescriptorRegistry.exists(type)) {
			ctx.logError("Discovered item " + id + " of unknown type " + type);
			return false;
		}
		final Descriptor d = DescriptorRegistry.getDescriptor(type);
		final ConfigurationItem discoveredItem = d.newInstance();
		discoveredItem.setId(id);
		// Every containment property whose referenced type accepts the inspected item's type is
		// set to the inspected item, making it the discovered item's parent.
		for (PropertyDescriptor pd : d.getPropertyDescriptors()) {
			if (isReferenceToParent(pd)) {
				pd.set(discoveredItem, inspectedItem);
			}
		}
		ctx.discovered(discoveredItem);
		logger.debug("Discovered item {} with type {}", id, type);
		return true;
	}

	protected boolean isReferenceToParent(PropertyDescriptor pd) {
		// All three conditions must hold; a plain reference or an incompatible containment is left
		// unset.
		return pd.getKind() == PropertyKind.CI && pd.isAsContainment() && inspectedItemDescriptor.isAssignableTo(pd.getReferencedType());
	}

	private static Logger logger = LoggerFactory.getLogger(PythonInspectionStep.class);
}
