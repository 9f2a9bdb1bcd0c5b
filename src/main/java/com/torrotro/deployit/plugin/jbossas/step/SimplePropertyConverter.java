/*
 * Holds a fixed property name and conversion function, both supplied by the constructor and
 * returned unchanged by the getters.
 */
package com.torrotro.deployit.plugin.jbossas.step;

import com.google.common.base.Function;

public class SimplePropertyConverter<T> implements PropertyConverter<T> {

    private final String property;
    /**
     * The interface extends Serializable, so serializing an instance also serializes this
     * function, which must itself be serializable for that to work.
     */
    private final Function<String, T> converter;

    public SimplePropertyConverter(String property, Function<String, T> converter) {

        this.property = property;
        this.converter = converter;
    }

    @Override
    public String getProperty() {
        return property;
    }

    @Override
    public Function<String, T> getConverter() {
        return converter;
    }
}
