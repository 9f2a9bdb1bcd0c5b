/*
 * Rewrites the ids of discovered configuration items into full path ids, in collection order. Each
 * item's id is read and written through the descriptor the repository finds for it. Ids already
 * containing a slash are kept; items of a rooted type get an id built from their root and id;
 * nested items get their parent's id as a prefix, the parent being the value of the first
 * containment property. A parent's id must already contain a slash, so a parent processed earlier
 * in the same collection has already been given one.
 */
package com.torrotro.deployit.translation;

import com.torrotro.deployit.ConfigurationItemRoot;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.typedescriptor.ConfigurationItemTypeDescriptorRepository;

import java.io.Serializable;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 1. Checks if the discovered item already has a valid id and if it does not, it generates the regular id.
 * 2. If an id is already in the original discovered object it checks if it has a / in it. if yes it retains the id.
 *
 */
@Component
public class DiscoveryIdGenerator {

    /**
     * Injected by Spring and used to find the descriptor of both the item and its parent.
     */
    @Autowired
    private ConfigurationItemTypeDescriptorRepository repository;

    public void generateCorrectIds(Collection<Serializable> discoveredItems) {
        for (Serializable each : discoveredItems) {
            generateCorrectId(each);
        }
    }

    private void generateCorrectId(Serializable discoveredItem) {
        ConfigurationItemDescriptor descriptor = repository.getDescriptorForObject(discoveredItem);
        // An item with no descriptor or no id stops the whole batch with an exception; items
        // before it keep their rewritten ids.
        if (descriptor == null) {
            throw new IllegalStateException("Cannot find descriptor for object of class " + discoveredItem.getClass().getName());
        }
        String discoveredItemId = descriptor.getLabelValueFromConfigurationItem(discoveredItem);
        if (discoveredItemId == null) {
            throw new IllegalArgumentException("The discovered item of class " + discoveredItem.getClass().getName() + " does not have an id");
        }
        // An id such as "a/b" is treated as complete and left unchanged.
        if (discoveredItemId.contains("/")) {
            return;
        }
        ConfigurationItemRoot root = descriptor.getRoot();
        // Any root other than NESTED builds the id from the root alone.
        if (root != ConfigurationItemRoot.NESTED) {
            generateIdBasedOnRoot(discoveredItem, descriptor, discoveredItemId, root);
            return;
        }
        //Nested items
        for (ConfigurationItemPropertyDescriptor eachPropertyDescriptor : descriptor.getPropertyDescriptors()) {
            if (!eachPropertyDescriptor.asContainment()) {
                continue;
            }
            generateIdBasedOnParentId(discoveredItem, descriptor, discoveredItemId, eachPropertyDescriptor);
            return;
        }
        throw new IllegalArgumentException("The discovered item " + discoveredItemId + " is not rooted and does not have a parent");
    }

    private void generateIdBasedOnRoot(Serializable discoveredItem, ConfigurationItemDescriptor descriptor, String discoveredItemId, ConfigurationItemRoot root) {
        // The root is mapped to the Metadata enum by name, so valueOf throws if that enum has no
        // constant of the same name.
        String generatedId = JcrPathHelper.buildId(Metadata.ConfigurationItemRoot.valueOf(root.name()), discoveredItemId);
        descriptor.setLabelValueInConfigurationItem(discoveredItem, generatedId);
    }

    private void generateIdBasedOnParentId(Serializable discoveredItem, ConfigurationItemDescriptor descriptor, String discoveredItemId, ConfigurationItemPropertyDescriptor eachPropertyDescriptor) {
        Object parent = getParent(discoveredItem, discoveredItemId, eachPropertyDescriptor);
        String parentId = getParentId(discoveredItemId, parent);

        // The parent id is the prefix and the item's own id the last part of the new id.
        String generatedId = JcrPathHelper.buildId(parentId, discoveredItemId);
        descriptor.setLabelValueInConfigurationItem(discoveredItem, generatedId);
    }

    private Object getParent(Serializable discoveredItem, String discoveredItemId, ConfigurationItemPropertyDescriptor eachPropertyDescriptor) {
        Object parent = eachPropertyDescriptor.getPropertyValueFromConfigurationItem(discoveredItem);
        if (parent == null) {
            throw new IllegalArgumentException("The discovered item " + discoveredItemId + " is not rooted and its parent is null");
        }
        // Checked because the descriptor lookup for the parent takes a Serializable.
        if (!(parent instanceof Serializable)) {
            throw new IllegalArgumentException("The discovered item " + discoveredItemId + " is not rooted and its parent is not a Serializable");
        }
        return parent;
    }

    private String getParentId(String discoveredItemId, Object parent) {
        ConfigurationItemDescriptor parentDescriptor = repository.getDescriptorForObject((Serializable) parent);
        String parentId = parentDescriptor.getLabelValueFromConfigurationItem(parent);
        if (parentId == null) {
            throw new IllegalArgumentException("The discovered item " + discoveredItemId + " is not rooted and its parent does not have an id");
        }
        // A parent id without a slash is neither rooted nor generated yet, so no path can be built
        // from it.
        if (!parentId.contains("/")) {
            throw new IllegalArgumentException("The discovered item " + discoveredItemId + " is not rooted and its parent's id does not contain a slash");
        }
        return parentId;
    }
}
