/*
 * Groups deployment task records by chosen fields and runs aggregate functions on each group. The
 * constructor resolves each property name to a field of DeploymentTaskInfo by reflection. For each
 * record, process builds a key from those field values. On the first sight of a key it creates a
 * group map holding the property values; it then lets each function update its own entry in that
 * map from the entry's previous value. getResult exposes the accumulated group maps.
 */
package com.torrotro.deployit.jcr.grouping;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.task.DeploymentTaskInfo;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupBy {

    private final List<Function<?>> functions;
    private final Map<String,Map<String, Object>> result;
    private final Map<String, Field> fields;
    private final Set<String> propertyNames;

    public GroupBy(Collection<String> propertyNames, Function<?>... functions) {
        this.result = Maps.newHashMap();
        this.fields = getFields(propertyNames);
        // The sorted set fixes the order of properties in the key, so equal values always give the
        // same key whatever order the names were given in; duplicate names collapse into one.
        this.propertyNames = Sets.newTreeSet(propertyNames);
        this.functions = functions != null ? Lists.newArrayList(functions) : Lists.<Function<?>>newArrayList();
    }

    private Map<String, Field> getFields(Collection<String> propertyNames) {
        Map<String, Field> fields = Maps.newHashMap();
        for (String propertyName : propertyNames) {
            try {
                // Only fields declared directly on DeploymentTaskInfo are found, not inherited
                // ones. An unknown name makes the constructor throw IllegalArgumentException.
                Field f = DeploymentTaskInfo.class.getDeclaredField(propertyName);
                f.setAccessible(true);
                fields.put(propertyName, f);
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(String.format("Property is %s not defined in %s.", propertyName, DeploymentTaskInfo.class.getName()), e);
            }
        }
        return fields;
    }

    public void process(DeploymentTaskInfo taskInfo) {
        String key = buildKey(taskInfo);
        Map<String, Object> item = result.get(key);

        if (item == null) {
            item = Maps.newHashMap();
            for (String propertyName : propertyNames) {
                try {
                    item.put(propertyName, fields.get(propertyName).get(taskInfo));
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException(String.format("Property is %s not defined in %s.", propertyName, DeploymentTaskInfo.class.getName()), e);
                }
            }
            result.put(key, item);
        }
        executeFunctions(taskInfo, key, item);
    }

    private String buildKey(DeploymentTaskInfo taskInfo) {
        StringBuilder builder = new StringBuilder();
        for (String propertyName : propertyNames) {
            try {
                // For sorted properties a and b with values x and 7 the key is "x_7_". A null
                // value appends as "null".
                builder.append(fields.get(propertyName).get(taskInfo));
                builder.append("_");
            } catch (Exception e) {
                throw new IllegalArgumentException(String.format("Property is %s not defined in %s.", propertyName, DeploymentTaskInfo.class.getName()), e);
            }
        }
        return builder.toString();
    }


    private void executeFunctions(DeploymentTaskInfo taskInfo, String key, Map<String, Object> data) {
        for(Function<?> f : functions) {
            // Each function reads and writes the entry under its own name. That entry lives in the
            // same map as the group's property values.
            Object value = f.invoke(data.get(f.getName()), taskInfo);
            data.put(f.getName(), value);
        }
    }

    public Collection<Map<String, Object>> getResult() {
        return result.values();
    }

}
