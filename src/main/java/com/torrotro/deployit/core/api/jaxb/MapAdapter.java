/*
 * Converts a string-keyed property map to and from an array of key/value MapElements for JAXB,
 * since JAXB cannot bind a Map directly. marshal sorts each value by its runtime type. Nested maps
 * are wrapped in MapMapElement and string collections in CollectionOfStringsMapElement. Strings
 * and RepositoryObjects pass through unchanged. unmarshal undoes the wrapping, so the two methods
 * must agree on these element types.
 */
package com.torrotro.deployit.core.api.jaxb;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.core.api.dto.RepositoryObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapAdapter extends XmlAdapter<MapElement[], Map<String, Object>> {
    private static final Logger logger = LoggerFactory.getLogger(MapAdapter.class);

    @SuppressWarnings("unchecked")
    @Override
    public MapElement[] marshal(Map<String, Object> map) throws Exception {
        // A null map yields an empty array.
        List<MapElement> list = Lists.newArrayList();

        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Object o = entry.getValue();
                Object value = null;

                if (o instanceof Map) {
                    value = new MapMapElement((Map) o);
                } else if (o instanceof Collection) {
                    // since the collections can only contain Strings, we don't have to specify types
                    Collection c = (Collection) o;
                    // Empty collections are dropped from the output, so after a round trip their
                    // key is missing rather than mapped to an empty collection.
                    if (c.isEmpty()) {
                        value = null;
                    } else {
                        Object next = c.iterator().next();
                        // Only the first element's type is checked. A collection that starts with
                        // a String is accepted as a whole.
                        if (next instanceof String) {
                            value = new CollectionOfStringsMapElement(c);
                        } else {
                            String errorMessage = entry.getKey() + " is a collection but the contents " + next + " is not String";
                            logger.error(errorMessage);
                            throw new IllegalArgumentException(errorMessage);
                        }
                    }
                } else if (o instanceof String) {
                    value = o;
                } else if (o instanceof RepositoryObject) {
                    value = o;
                } else {
                    String errorMessage = "Property " + entry.getKey() + " is not a Collection, String or RepositoryObject, but a " + o.getClass();
                    logger.error(errorMessage);
                    throw new IllegalArgumentException(errorMessage);
                }

                // Only the empty-collection case leaves value null; every other branch either sets
                // it or throws.
                if (value != null) {
                    list.add(new MapElement(entry.getKey(), value));
                }
            }
        }

        return list.toArray(new MapElement[list.size()]);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> unmarshal(MapElement[] elements) throws Exception {
        // A HashMap keeps no element order. When keys repeat, the later element wins.
        Map<String, Object> map = Maps.newHashMap();

        for (MapElement element : elements) {
            Object o = element.getValue();

            Object value = null;

            if (o instanceof CollectionOfStringsMapElement) {
                // Wrappers are unpacked back to their plain collection or map. Unknown value types
                // throw, as marshal does.
                value = ((CollectionOfStringsMapElement) o).getStrings();
            } else if (o instanceof MapMapElement) {
                value = ((MapMapElement) o).getMap();
            } else if (o instanceof String) {
                value = (String) o;
            } else if (o instanceof RepositoryObject) {
                value = (RepositoryObject) o;
            } else {
                String errorMessage = "Property " + element.getKey() + " is not of a recognized type but it is: " + o;
                logger.error(errorMessage);
                throw new IllegalArgumentException(errorMessage);
            }

            map.put(element.getKey(), value);
        }

        return map;
    }

}
