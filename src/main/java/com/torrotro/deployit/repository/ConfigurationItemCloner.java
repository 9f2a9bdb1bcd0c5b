/*
 * Produces a shallow copy of a configuration item: a new instance of the same type and id is
 * created through the type's descriptor, then each declared property is copied according to its
 * kind. Scalar values and single CI references are assigned as they are. Set, list and map
 * properties get new containers holding the same elements, so adding to or removing from the
 * clone's collections leaves the source untouched, but the elements themselves stay shared. String
 * collections held as view wrappers are rebuilt as views over a copy of their wrapped StringValue
 * collection.
 */
package com.torrotro.deployit.repository;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationItemCloner {

    @SuppressWarnings({"unchecked"})
    public static <T extends ConfigurationItem> T cloneShallow(T configurationItem) {
        Descriptor descriptor = configurationItem.getType().getDescriptor();
        T newInstance = (T) descriptor.newInstance(configurationItem.getId());

        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            switch (pd.getKind()) {
            case BOOLEAN:
            case INTEGER:
            case STRING:
            case ENUM:
            case DATE:
                pd.set(newInstance, pd.get(configurationItem));
                break;
            case CI:
                // The referenced CI is not cloned; both items point to the same object.
                pd.set(newInstance, pd.get(configurationItem));
                break;
            case SET_OF_STRING:
                Set<String> o = (Set<String>) pd.get(configurationItem);
                // Keeps the view type: the clone gets a new SetOfStringView over a fresh set of
                // the same StringValue elements instead of a plain set of strings.
                if (o instanceof SetOfStringView) {
                    Set<StringValue> wrapped = ((SetOfStringView) o).getWrapped();
                    pd.set(newInstance, new SetOfStringView(Sets.newHashSet(wrapped)));
                } else {
                    pd.set(newInstance, Sets.newHashSet(o));
                }
                break;
            case SET_OF_CI:
                pd.set(newInstance, Sets.newHashSet((Set) pd.get(configurationItem)));
                break;
            case LIST_OF_STRING:
                List<String> l = (List<String>) pd.get(configurationItem);
                if (l instanceof ListOfStringView) {
                    List<StringValue> wrapped = ((ListOfStringView) l).getWrapped();
                    pd.set(newInstance, new ListOfStringView(Lists.newArrayList(wrapped)));
                } else {
                    pd.set(newInstance, Lists.newArrayList(l));
                }
                break;
            case LIST_OF_CI:
                // New list with the same CI objects in the same order.
                pd.set(newInstance, Lists.newArrayList((List) pd.get(configurationItem)));
                break;
            case MAP_STRING_STRING:
                Map<String, String> m = (Map<String, String>) pd.get(configurationItem);
                if (m instanceof MapStringStringView) {
                    Map<String,StringValue> wrapped = ((MapStringStringView) m).getWrapped();
                    pd.set(newInstance, new MapStringStringView(Maps.newHashMap(wrapped)));
                } else {
                    pd.set(newInstance, Maps.newHashMap(m));
                }
                break;
            default:
                // Any kind without a case here makes cloning fail for items that declare such a
                // property.
                throw new IllegalStateException("Unsupported type: "+pd.getKind());
            }
        }
        return newInstance;
    }

}
