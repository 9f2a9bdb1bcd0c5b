/*
 * Static helpers that push each element of a set, list or map's values through a function, keeping
 * the collection kind, plus one that turns query result rows into a key-to-value string map.
 */
package com.torrotro.deployit.repository.sql.base;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class SqlUtils {

    /**
     * Mapped items that are equal collapse into one, so the result can be smaller than the input.
     */
    public static Set<ConfigurationItem> resolve(Set<Integer> vals, Function<? super Integer, ? extends ConfigurationItem> mapper) {
        return vals.stream().map(mapper).collect(Collectors.toSet());
    }

    public static List<ConfigurationItem> resolve(List<Integer> vals, Function<? super Integer, ? extends ConfigurationItem> mapper) {
        return vals.stream().map(mapper).collect(Collectors.toList());
    }

    public static Map<String, String> sqlResultsToMap(List<Map<String, Object>> rows, String keyCol, String valueCol) {
        // Both columns must hold strings or the cast fails; a repeated key throws
        // IllegalStateException, and a null value throws NullPointerException.
        return rows.stream().collect(Collectors.toMap(map -> (String) map.get(keyCol), map -> (String) map.get(valueCol)));
    }

    public static <S, T> Set<T> apply(Set<S> vals, Function<? super S, T> func) {
        return vals.stream().map(func).collect(Collectors.toSet());
    }

    public static <S, T> List<T> apply(List<S> vals, Function<? super S, T> func) {
        return vals.stream().map(func).collect(Collectors.toList());
    }

    /**
     * Keys are kept unchanged; a function returning null makes toMap throw NullPointerException.
     */
    public static <S, T> Map<String, T> apply(Map<String, S> map, Function<? super S, T> func) {
        return map.entrySet()
                .stream()
                .collect(Collectors.toMap(e -> e.getKey(), e -> func.apply(e.getValue())));
    }
}
