/*
 * Describes a virtual deployed resource backed by a processed template. Inspecting it adds one
 * twiddle step keyed on its jndiName. The main template and the inspectTemplate property both pass
 * through resolveExpression before use. The type's visible property descriptors split into two
 * sorted, disjoint groups by whether the name contains an underscore. Names without one are plain
 * parameters. Names with one decode into node/attribute/value triples.
 */
package com.torrotro.deployit.plugin.jbossas.deployed;

import com.google.common.base.CaseFormat;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.inspection.Inspect;
import com.torrotro.deployit.plugin.api.inspection.InspectionContext;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.generic.deployed.ProcessedTemplate;
import com.torrotro.deployit.plugin.jbossas.step.TwiddleResourceInspectionStep;

import java.util.Collection;
import java.util.TreeSet;

@Metadata(virtual = true)
public class Resource<D extends Deployable> extends ProcessedTemplate<D> {

    @Inspect
    public void inspect(InspectionContext ctx) {
        ctx.addStep(new TwiddleResourceInspectionStep<>(this, "jndiName"));
    }

    /**
     * Converts lower camel case to lower hyphen case, e.g. "maxPoolSize" becomes "max-pool-size".
     */
    public String toLowerHyphen(String s) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, s);
    }

    /**
     * Converts lower camel case to upper camel case, e.g. "maxPoolSize" becomes "MaxPoolSize".
     */
    public String toUpperCamel(String s) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, s);
    }

    @Override
    public String getTemplate() {
        String original = super.getTemplate();
        return resolveExpression(original);
    }

    public String getInspectTemplate() {
        String inspectTemplate = getProperty("inspectTemplate");
        return resolveExpression(inspectTemplate);
    }

    public Collection<String> getParameters() {
        DescriptorRegistry.getDescriptor(type);

        Iterable<PropertyDescriptor> descs = getType().getDescriptor().getPropertyDescriptors();
        Iterable<PropertyDescriptor> filteredDescs = Iterables.filter(descs, new Predicate<PropertyDescriptor>() {
            public boolean apply(PropertyDescriptor s) {
                // Keeps visible properties whose names have no underscore, which is the exact
                // complement of the filter in getParametersProperties.
                return !s.isHidden() && !s.getName().contains("_");
            }
        });
        Iterable<String> names = Iterables.transform(filteredDescs, new Function<PropertyDescriptor, String>() {
            public String apply(PropertyDescriptor s) {
                return s.getName();
            }
        });

        // The TreeSet returns the names in natural sorted order and holds each name once.
        return Sets.newTreeSet(names);
    }

    public Collection<ParameterProperty> getParametersProperties() {
        DescriptorRegistry.getDescriptor(type);
        Iterable<PropertyDescriptor> descs = getType().getDescriptor().getPropertyDescriptors();

        Iterable<PropertyDescriptor> filteredDescs = Iterables.filter(descs, new Predicate<PropertyDescriptor>() {
            public boolean apply(PropertyDescriptor s) {
                return !s.isHidden() && s.getName().contains("_");
            }
        });
        Iterable<String> names = Iterables.transform(filteredDescs, new Function<PropertyDescriptor, String>() {
            public String apply(PropertyDescriptor s) {
                return s.getName();
            }
        });

        TreeSet<String> propertyNames = Sets.newTreeSet(names);
        // Collections2.transform returns a lazy view, so decoding and getProperty run each time
        // the result is iterated. A malformed name therefore throws during iteration, not when
        // this method returns.
        return Collections2.transform(propertyNames, new Function<String, ParameterProperty>() {
            public ParameterProperty apply(String s) {
                String[] split = s.split("_");
                // The name needs exactly one underscore with text on both sides. "a_b_c" gives
                // three parts, and "a_" gives one part because split drops trailing empty strings,
                // so both throw.
                if (split.length != 2) {
                    throw new RuntimeException("Cannot decode " + s);
                }

                String node = toLowerHyphen(split[0]);
                // For example, "connectionPool_maxSize" gives the node "connection-pool" and the
                // attribute "max-size", which then becomes "max.size".
                String attribute = toLowerHyphen(split[1]).replace('-','.');
                Object value = getProperty(s);

                return new ParameterProperty(node, attribute, value);
            }
        });
    }


    /**
     * A non-static inner class holding one decoded triple; its fields are final and set only by
     * the constructor.
     */
    public class ParameterProperty {
        final String node;
        final String attribute;
        final Object value;

        public ParameterProperty(String node, String attribute, Object value) {
            this.node = node;
            this.attribute = attribute;
            this.value = value;
        }


        public String getNode() {
            return node;
        }

        public String getAttribute() {
            return attribute;
        }

        public Object getValue() {
            return value;
        }
    }

}
