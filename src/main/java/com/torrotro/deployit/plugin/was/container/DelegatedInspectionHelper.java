/*
 * Turns deployed types into ordered Python discovery steps for one container. A type is kept only
 * if it is non-virtual, the container is a WAS container of the type's container type, and its
 * discoverScript property has a String default. Each kept type gets a fresh prototype and a step
 * that runs that script with the container, prototype and naming options as variables. Steps are
 * collected under each prototype's discover order and added to the context in ascending order.
 */
package com.torrotro.deployit.plugin.was.container;

import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.torrotro.deployit.plugin.api.inspection.InspectionContext;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.python.PythonInspectionStep;
import com.torrotro.deployit.plugin.python.PythonManagedContainer;
import com.torrotro.deployit.plugin.python.PythonManagedDeployed;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegatedInspectionHelper {

	public static final String DISCOVER_SCRIPT_PROPERTY_NAME = "discoverScript";

	/**
	 * Considers every registered subtype of PythonManagedDeployed rather than a given list.
	 */
	public static void discoverDeployeds(PythonManagedContainer container, InspectionContext ctx, boolean appendTypeToName, String stringEncoding) {
		discoverDeployeds(container, ctx,
				DescriptorRegistry.getSubtypes(Type.valueOf(PythonManagedDeployed.class)), appendTypeToName, stringEncoding);
	}

	public static void discoverDeployeds(PythonManagedContainer container, InspectionContext ctx, Iterable<Type> types, boolean appendTypeToName, String stringEncoding) {
		// Steps are held here rather than added at once, so that they can be added in discover
		// order after all types are checked.
		Multimap<Integer, PythonInspectionStep> steps = newSortedKeyMultimapForSteps();
		Type containerT = container.getType();
		for (Type deployedT : types) {
			
			Descriptor deployedD = deployedT.getDescriptor();

            logger.debug("Checking whether type [{}] is not virtual", deployedT);
            // Virtual types cannot be instantiated as prototypes, so they are skipped before the
            // other checks.
            if (deployedD.isVirtual()) {
                // don't do inspection for virtual types
                continue;
            }


            Type deployedContainerT = deployedD.getContainerType();
			Type wasContainerT = Type.valueOf(WasContainer.class);
			logger.debug("Checking whether type [{}] is instance of type [{}]", containerT, deployedContainerT);
			// The test requires the container to be a WAS container and an instance of the
			// deployed type's container type.
			if (!containerT.instanceOf(wasContainerT) || !containerT.instanceOf(deployedContainerT)) {
				// container type does not match
				continue;
			}

			logger.debug("Checking whether type [{}] has a discoveryScript property", deployedT);
			// A type with no discoverScript property is skipped without any step being added.
			PropertyDescriptor discoveryScriptProperty = deployedD.getPropertyDescriptor(DISCOVER_SCRIPT_PROPERTY_NAME);
			if (discoveryScriptProperty == null) {
				continue;
			}

			logger.debug("Checking whether the discoverScript property of type [{}] has a default value", deployedT);
			Object defaultValue = discoveryScriptProperty.getDefaultValue();
			if (defaultValue == null) {
				continue;
			}

			logger.debug("Checking whether the discoverScript property of type [{}] has a string value", deployedD.getType());
			// A default of any type other than String is skipped silently, as is a missing
			// default.
			if (!(defaultValue instanceof String)) {
				continue;
			}
			String scriptName = (String) defaultValue;

			logger.debug("Adding inspection step using script {} for container {}", scriptName, container);
			Map<String, Object> pythonVars = Maps.newHashMap();
			pythonVars.put("container", container);
			
			// A fresh, unsaved instance acts as the template that the script fills in. Its id
			// comes from its identity hash code, so it has an id before the script sees it.
			PythonManagedDeployed<?,?> prototype = (PythonManagedDeployed<?, ?>) deployedD.newInstance(null);
			prototype.setId(String.valueOf(System.identityHashCode(prototype)));
			pythonVars.put("prototype", prototype);
			pythonVars.put("appendTypeToName",appendTypeToName);
			pythonVars.put("stringEncoding", stringEncoding);

			// The description reads, for example, "Discover objects of type was.VirtualHost on "
			// followed by the container's text form.
			PythonInspectionStep step = new PythonInspectionStep(container, container.getManagingContainer(),
					scriptName, pythonVars, "Discover objects of type " + deployedT + " on " + container);

			// Example: types with discover orders 2, 1, 2 yield the order-1 step first, then both
			// order-2 steps in the order their types were visited.
			steps.put(prototype.getDiscoverOrder(), step); 
		}
		
		// values() walks the TreeMap keys in ascending order, and within each key the list keeps
		// insertion order.
		for (PythonInspectionStep step: steps.values()) {
			ctx.addStep(step);
		}
	}
	
    /**
     * Keys are held in a TreeMap, so they stay sorted; each key maps to an ArrayList, so duplicate
     * orders keep every step in arrival order.
     */
    private static Multimap<Integer, PythonInspectionStep> newSortedKeyMultimapForSteps() {
        return Multimaps.newListMultimap(new TreeMap<Integer, Collection<PythonInspectionStep>>() ,
                new Supplier<List<PythonInspectionStep>>() {
                    @Override
                    public List<PythonInspectionStep> get() {
                        return Lists.newArrayList();
                    }
                });
    }

	private static Logger logger = LoggerFactory.getLogger(DelegatedInspectionHelper.class);
}
