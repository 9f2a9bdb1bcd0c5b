package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.groovy;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrotro.xlplatform.documentation.PublicApi;

import java.util.List;
import java.util.Map;

/**
 * Interface for reading or mutating a JSONPath algorithm expression on a given document.
 */
@PublicApi
public interface Document {

    /**
     * Get the json representation of current document
     */
    JsonNode getDocument();

    /**
     * Read value from the document based on given thePath
     *
     * @param thePath    JSONpath path to read value from
     * @param valueClass return value will be cast to given valueClass
     */
    <T> T readValue(String thePath, Class<T> valueClass);

    /**
     * Read list of values from the document based on given thePath
     *
     * @param thePath    JSONpath path to read value from
     * @param valueClass list value type elements will be cast to given valueClass
     */
    <T> List<T> readValues(String thePath, Class<T> valueClass);

    /**
     * Read value from the document based on given thePath
     *
     * @param thePath JSONpath path to read value from
     */
    default Object readValue(String thePath) {
        // Delegates to the typed overload with Object.class, so implementers only supply the typed
        // version, and any change to its behaviour also changes this method. A cast to Object
        // cannot fail, so the value comes back in whatever form the implementation produces.
        // Behaviour for a path that matches nothing is also left to that typed implementation.
        return readValue(thePath, Object.class);
    }

    /**
     * Read list of values from the document based on given thePath
     *
     * @param thePath JSONpath path to read value from
     */
    default List<Object> readValues(String thePath) {
        // Same delegation as the single-value read, producing List<Object>. Elements are not
        // converted, so callers must check each element's runtime type themselves. Whether an
        // unmatched path yields an empty list, null or an exception depends entirely on the typed
        // readValues implementation.
        return readValues(thePath, Object.class);
    }

    /**
     * Read the paths based on JsonPath.
     */
    List<String> readPaths(String thePath);

    /**
     * Return a new document, where nodes returned by 'thePath' have values changed according to provided 'value'
     *
     * @param thePath JSONpath path to modify
     * @param value   value to be set
     */
    Document set(String thePath, Object value);

    /**
     * Return a new document, where nodes returned by 'thePath' have their values changed using a function
     *
     * @param thePath JSONpath path to modify
     * @param fun     the function to apply to the nodes in the JSONPath
     */
    Document map(String thePath, MapFunction fun);

    /**
     * Return a new document, where nodes returned by 'thePath' have been removed
     *
     * @param thePath JSONpath path to nodes to be removed
     */
    Document delete(String thePath);

    /**
     * Return a new document, where element was added in document nodes returned by 'thePath'
     *
     * @param thePath JSONpath path to node (or nodes) to add element to
     * @param value  value of the element that must be added to node the 'thePath' points to
     */
    Document add(String thePath, Object value);

    /**
     * Return a new document, "map entry" identified with 'key' will be added in document nodes returned by 'thePath'.
     *
     * @param thePath JSONpath path to node (or nodes) to put map entry to
     * @param key     key of map entry
     * @param value   value of map entry
     */
    Document put(String thePath, String key, Object value);

    /**
     * Return a new document where a key has been renamed on nodes returned by 'thePath'.
     *
     * @param thePath JSONpath path to node (or nodes) to rename keys
     * @param oldKey current key name of every node pointed by 'thePath'
     * @param newKey new name, the current key with 'oldKey' name on every node returned by 'thePath' should be renamed with
     */
    Document renameKey(String thePath, String oldKey, String newKey);

    /**
     * Get the current document as a map
     */
    Map<String, Object> asMap();

    /** Build the new JSON document that is represented by this Document */
    String asJson();
    /** Build the new YAML document that is represented by this Document */
    String asYaml();
    /** Build the new Document that is represented by this Document */
    Document getMutatedDocument();
}
