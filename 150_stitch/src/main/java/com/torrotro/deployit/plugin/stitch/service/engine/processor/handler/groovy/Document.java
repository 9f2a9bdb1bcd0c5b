/*
 * Exposes a JSON document, held as a Jackson JsonNode, for path-based reads and edits, and renders
 * it as a map, JSON or YAML text. Each editing method returns a Document, so calls can be chained.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.groovy;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.List;
import java.util.Map;

@PublicApiRef
public interface Document {
    JsonNode getDocument();

    <T> T readValue(String path, Class<T> clazz);

    <T> List<T> readValues(String path, Class<T> clazz);

    /**
     * Untyped read that delegates to the typed form with Object.class.
     */
    default Object readValue(String path) {
        return this.readValue(path, Object.class);
    }

    /**
     * Untyped list read that delegates to readValues with Object.class.
     */
    default List<Object> readValues(String path) {
        return this.readValues(path, Object.class);
    }

    List<String> readPaths(String path);

    Document set(String path, Object value);

    Document map(String path, MapFunction function);

    Document delete(String path);

    Document add(String path, Object value);

    Document put(String path, String key, Object value);

    Document renameKey(String path, String oldKey, String newKey);

    Map<String, Object> asMap();

    String asJson();

    String asYaml();

    Document getMutatedDocument();
}
