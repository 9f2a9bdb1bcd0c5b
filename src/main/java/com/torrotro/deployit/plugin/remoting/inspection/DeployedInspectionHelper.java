package com.torrotro.deployit.plugin.remoting.inspection;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.inspection.InspectionContext;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployed;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base helper class that contains convenience methods for discovering deployeds on a container.
 *
 *  @param <C> the superclass of containers from which the deployeds should be discovered
 *  @param <D> the superclass of deployeds that should be discovered
 */
public abstract class DeployedInspectionHelper<C extends Container, D extends Deployed> {

    public static final String DISCOVER_SCRIPT_PROPERTY_NAME = "discoverScript";

    private Class<C> containerSuperClass;
    private Class<D> deployedSuperClass;

    /**
     * Create a new instance.
     *
     * @param containerSuperClass the superclass of containers from which the deployeds should be discovered
     * @param deployedSuperClass the superclass of deployeds that should be discovered
     */
    public DeployedInspectionHelper(Class<C> containerSuperClass, Class<D> deployedSuperClass) {
        this.containerSuperClass = containerSuperClass;
        this.deployedSuperClass = deployedSuperClass;
    }

    /**
     * Discover new deployeds. The deployeds are discovered using the script named by the default value of the
     * deployed type's property <code>discoverScript</code>.
     */
    public void discoverDeployeds(C container, InspectionContext ctx) {
        // Every registered subtype of the deployed superclass is considered. The filters below
        // decide which ones get a step.
        discoverDeployeds(container, ctx, DescriptorRegistry.getSubtypes(Type.valueOf(deployedSuperClass)));
    }

    /**
     * Discover new deployeds. The deployeds are discovered using the script named by the default value of the
     * deployed type's property <code>discoverScript</code>.
     */
    public void discoverDeployeds(C container, InspectionContext ctx, Iterable<Type> types) {
        // TreeMap keys order the steps by ascending discoverOrder. The list values keep every step
        // that shares an order, in insertion order.
        Multimap<Integer, Step> steps = newSortedKeyMultimapForSteps();

        Type containerT = container.getType();
        for (Type deployedT : types) {
            Descriptor deployedD = deployedT.getDescriptor();
            logger.debug("Checking whether type [{}] is not virtual", deployedT);
            // Virtual types never get a step.
            if (deployedD.isVirtual()) {
                continue;
            }
            Type deployedContainerT = deployedD.getContainerType();
            Type targetContainerT = Type.valueOf(containerSuperClass);

            logger.debug("Checking whether type [{}] is instance of type [{}]", deployedContainerT, targetContainerT);
            // The candidate container's type is tested against the helper's container superclass
            // and against the container type declared by the deployed type.
            if (!containerT.instanceOf(targetContainerT) || !containerT.instanceOf(deployedContainerT)) {
                continue;
            }
            logger.debug("Checking whether type [{}] has a discoveryScript property", deployedT);
            PropertyDescriptor discoveryScriptProperty = deployedD.getPropertyDescriptor(DISCOVER_SCRIPT_PROPERTY_NAME);
            // A type yields a step only if discoverScript exists and its default value is a
            // non-null String.
            if (discoveryScriptProperty == null) {
                continue;
            }

            logger.debug("Checking whether the discoverScript property of type [{}] has a default value", deployedT);
            Object defaultValue = discoveryScriptProperty.getDefaultValue();
            if (defaultValue == null) {
                continue;
            }

            logger.debug("Checking whether the discoverScript property of type [{}] has a string value", deployedD.getType());
            if (!(defaultValue instanceof String)) {
                continue;
            }

            String scriptName = (String) defaultValue;
            logger.debug("Adding inspection step using script {} for container {}", scriptName, container);
            Map<String, Object> varsCtx = Maps.newHashMap();
            varsCtx.put("container", container);
            // The prototype is built with a null argument. It holds the type's defaults for the
            // script and is not stored.
            D prototype = (D) deployedD.newInstance(null);
            // assign a temporary id so we can distinguish prototype
            prototype.setId(String.valueOf(System.identityHashCode(prototype)));
            varsCtx.put("prototype", prototype);
            Step step = createInspectionStep(container, prototype, scriptName, varsCtx, "Discover objects of type " + deployedT + " on " + container);
            // Types without a discoverOrder property fall into order 0. When the property exists,
            // its value must be an Integer, or the cast throws.
            int discoverOrder = 0;
            if (prototype.hasProperty("discoverOrder")){
                discoverOrder = (int) prototype.getProperty("discoverOrder");
            }
            steps.put(discoverOrder, step);
        }
        // Steps are added in ascending order. For example, orders 10, 0 and 5 are added as 0, 5,
        // 10, and ties keep discovery order.
        for(Step step : steps.values()){
            ctx.addStep(step);
        }
    }

    /**
     * Subclasses build the concrete step. varsCtx already holds the container and the prototype.
     */
    protected abstract Step createInspectionStep(C container, D prototype, String scriptName, Map<String, Object> varsCtx, String description);

    private Multimap<Integer, Step> newSortedKeyMultimapForSteps() {
        // List values let equal discoverOrder keys hold several steps without losing any.
        return Multimaps.newListMultimap(new TreeMap<>(), Lists::newArrayList);
    }

    private static Logger logger = LoggerFactory.getLogger(DeployedInspectionHelper.class);
}
