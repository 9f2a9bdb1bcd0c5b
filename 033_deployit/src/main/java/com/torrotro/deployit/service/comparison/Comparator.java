/*
 * Builds a side-by-side table of configuration items that share one type. Each key is a field or
 * property name, and its list holds one value per item, with the reference item first. compare
 * flattens each entity and writes id, type and archetypeId. It then writes every property named by
 * the reference type's descriptor. Sets become sorted comma-joined strings, and lists of objects
 * become indexed sub-keys. Scalars are appended, while set and nested values are placed at the
 * item's column through setOrAdd, which pads with nulls.
 */
package com.torrotro.deployit.service.comparison;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;
import com.torrotro.deployit.repository.FlattenedEntity;
import com.torrotro.deployit.repository.Flattener;
import com.torrotro.deployit.repository.RepositoryObjectEntity;
import com.torrotro.deployit.typedescriptor.ConfigurationItemDescriptorRepositoryHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.google.common.collect.Lists.newArrayList;
import static com.torrotro.deployit.checks.Checks.checkArgument;

@Component
public class Comparator {

    /**
     * Stands in for every password property value, whatever that value is, so the result carries
     * the mask instead of the stored value.
     */
    private static final String PASSWORD_OBFUSCATION = "********";

    @Autowired
    private Flattener flattener;

    /**
     * Type mismatches throw before anything is written; with no extra entities the table has a
     * single column.
     */
    public ListMultimap<String, String> compare(RepositoryObjectEntity reference, RepositoryObjectEntity... entities) {

        ListMultimap<String, String> comparison = ArrayListMultimap.create();
        checkCiTypes(reference.getConfigurationItemTypeName(), entities);

        ConfigurationItemDescriptor descriptor = ConfigurationItemDescriptorRepositoryHolder.getDescriptor(reference);
        // Column index of the current item: 0 for the reference and 1 upward for the others in
        // argument order.
        int nrCi = 0;
        List<RepositoryObjectEntity> entitiesToCompare = newArrayList();
        entitiesToCompare.add(reference);
        entitiesToCompare.addAll(Arrays.asList(entities));
        for (RepositoryObjectEntity compareEntity : entitiesToCompare) {
            FlattenedEntity flattened = flattener.flatten(compareEntity);
            writeFields(comparison, flattened);
            writeProperties(comparison, flattened, descriptor, nrCi);

            nrCi++;
        }

        return comparison;
    }

    private void writeProperties(ListMultimap<String, String> comparison, RepositoryObjectEntity entity, ConfigurationItemDescriptor descriptor, int nrCi) {
        ConfigurationItemPropertyDescriptor[] descriptors = descriptor.getPropertyDescriptors();
        for (ConfigurationItemPropertyDescriptor propertyDescriptor : descriptors) {
            String key = propertyDescriptor.getName();
            Object value = entity.getValue(key);
            // The mask also replaces a null password, so an unset password shows the same as a set
            // one.
            if (propertyDescriptor.isPassword()) {
                value = PASSWORD_OBFUSCATION;
            }
            switch (propertyDescriptor.getType()) {
                case BOOLEAN:
                case INTEGER:
                case STRING:
                case ENUM:
                case CI:
                    // Scalars are appended with put, so their column position holds only as long
                    // as every item appends exactly once per key.
                    comparison.put(key, (String) value);
                    break;
                case SET_OF_STRINGS:
                case SET_OF_CIS:
                    handleSetOfString(comparison, key, (Collection<String>) value, nrCi);
                    break;
                case LIST_OF_OBJECTS:
                    // A null list writes nothing, so its sub-key lists stay short for this item,
                    // and a later item's setOrAdd pads the gap with nulls.
                    if (value != null) {
                        handleListOfObjects(comparison, key, (List<Map<String, Object>>) value, propertyDescriptor, nrCi);
                    }
                    break;
                default:
                    break;

            }
        }
    }


    /**
     * Example: {b, c, a} becomes "a,b,c", so sets with the same members compare equal whatever
     * their order; a null set is stored as null at the item's column.
     */
    private void handleSetOfString(ListMultimap<String, String> comparison, String key, Collection<String> value, int nrCi) {
        if (value != null) {
            ArrayList<String> list = new ArrayList<String>(value);
            Collections.sort(list);
            setOrAdd(comparison, key, StringUtils.join(list, ","), nrCi);
        } else {
            setOrAdd(comparison, key, null, nrCi);
        }
    }

    /**
     * The list from the multimap is a live view, so writes to it go into the multimap. Example:
     * with list [x] and index 3, nulls are added at positions 1 and 2 and the value at 3, giving
     * [x, null, null, v]. An index below the size overwrites the existing value.
     */
    private void setOrAdd(ListMultimap<String, String> comparison, String key, String value, int index) {
        List<String> stringList = comparison.get(key);
        if (stringList.size() > index) {
            stringList.set(index, value);
        } else if (stringList.size() == index) {
            stringList.add(value);
        } else {
            for (int i = stringList.size(); i < index; i++) {
                stringList.add(null);
            }
            stringList.add(value);
        }
    }


    /**
     * Element i of the list produces keys of the form key + i + "." + sub-property, for example
     * "mappings0.name". i counts from 0 for each item, so elements at the same position in
     * different items share keys.
     */
    private void handleListOfObjects(ListMultimap<String, String> comparison, String key, List<Map<String, Object>> objectList, ConfigurationItemPropertyDescriptor propertyDescriptor, int nrCi) {
        int index = 0;
        ConfigurationItemPropertyDescriptor[] descriptors = propertyDescriptor.getListObjectPropertyDescriptors();
        for (Map<String, Object> map : objectList) {
            String keyPrefix = key + index + ".";
            for (ConfigurationItemPropertyDescriptor descriptor : descriptors) {
                switch (descriptor.getType()) {
                    case BOOLEAN:
                    case INTEGER:
                    case STRING:
                    case ENUM:
                    case CI:
                        setOrAdd(comparison, keyPrefix + descriptor.getName(), (String) map.get(descriptor.getName()), nrCi);
                        break;
                    case SET_OF_STRINGS:
                    case SET_OF_CIS:
                        handleSetOfString(comparison, keyPrefix + descriptor.getName(), (Collection<String>) map.get(descriptor.getName()), nrCi);
                        break;
                    // Nested LISTS will not be exported
                    default:
                        break;

                }
            }
            index++;
        }
    }

    /**
     * These three fields are appended once per item, so their lists hold exactly one value per
     * item, in compare's order.
     */
    private void writeFields(ListMultimap<String, String> comparison, FlattenedEntity entity) {
        comparison.put("id", entity.getId());
        comparison.put("type", entity.getConfigurationItemTypeName());
        comparison.put("archetypeId", entity.getArchetypeId());
    }

    /**
     * Type names must equal the reference's exactly; any other type name fails with
     * IncorrectArgumentException.
     */
    private void checkCiTypes(String referenceType, RepositoryObjectEntity... entities) {
        for (RepositoryObjectEntity entity : entities) {
            checkArgument(entity.getConfigurationItemTypeName().equals(referenceType), "Not all configuration items are of type %s", referenceType);
        }
    }
}
