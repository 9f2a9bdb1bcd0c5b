/*
 * Walks a graph of configuration items and sets each external property to a value from the
 * injected providers. Each public call uses one identity-based visited set. resolve fills an
 * item's external properties through value, then descends into its CI, set-of-CI and list-of-CI
 * properties. value takes the first provider in list order that supports the property, checks that
 * it is available and asks it for the value.
 */
package com.torrotro.deployit.service.externalproperties;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.ExternalProperty;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Gives each external property of the items, and of the items they refer to (a version's deployables, an environment's
 * members and dictionaries), the value of the first value provider that supports it.
 */
@Component
public class ExternalPropertiesResolverImpl implements ExternalPropertiesResolver {
    private final List<ExternalValueProvider> providers;

    @Autowired
    public ExternalPropertiesResolverImpl(List<ExternalValueProvider> providers) {
        this.providers = providers;
    }

    @Override
    public void resolveExternalProperties(ConfigurationItem... items) {
        resolveExternalProperties(Arrays.asList(items));
    }

    @Override
    public void resolveExternalProperties(Collection<? extends ConfigurationItem> items) {
        // Identity rather than equals decides what was visited, so two equal but distinct items
        // are both resolved, while shared or cyclic references are walked only once per call.
        Set<ConfigurationItem> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        items.forEach(item -> resolve(item, visited));
    }

    private void resolve(ConfigurationItem item, Set<ConfigurationItem> visited) {
        if (item == null || !visited.add(item)) return;
        if (item instanceof BaseConfigurationItem) {
            Map<String, ExternalProperty> external = ((BaseConfigurationItem) item).get$externalProperties();
            // single is true only when the item has exactly one external property; it reaches the
            // provider as isSingleReference.
            external.forEach((name, property) -> item.setProperty(name, value(item, name, property, external.size() == 1)));
        }
        for (PropertyDescriptor pd : item.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = pd.get(item);
            switch (pd.getKind()) {
                // A null CI value is skipped by the null check at the top of resolve; a null
                // collection is skipped here.
                case CI: resolve((ConfigurationItem) value, visited); break;
                case SET_OF_CI:
                case LIST_OF_CI: if (value != null) ((Collection<?>) value).forEach(ci -> resolve((ConfigurationItem) ci, visited)); break;
                default:
            }
        }
    }

    private Object value(ConfigurationItem item, String name, ExternalProperty property, boolean single) {
        // The first supporting provider is chosen even if it then proves unavailable, in which
        // case the call fails instead of trying the next one.
        ExternalValueProvider provider = providers.stream().filter(p -> p.supports(property)).findFirst()
                .orElseThrow(() -> new Checks.IncorrectArgumentException("No value provider supports the %s of property [%s] of [%s]", property, name, item.getId()));
        Checks.checkArgument(provider.isProviderAvailable(property), "The provider of the %s of property [%s] of [%s] is not available", property, name, item.getId());
        try {
            return provider.resolve(property, single);
        } catch (IllegalExternalPropertyReferenceException e) {
            // A provider's reference error is rethrown as IncorrectArgumentException, naming the
            // property and the item.
            throw new Checks.IncorrectArgumentException("Property [%s] of [%s]: %s", name, item.getId(), e.getMessage());
        }
    }
}
