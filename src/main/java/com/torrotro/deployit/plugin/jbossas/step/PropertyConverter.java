/*
 * Pairs a target property name with a function that converts a raw string value to that property's
 * type.
 */
package com.torrotro.deployit.plugin.jbossas.step;

import com.google.common.base.Function;

import java.io.Serializable;

public interface PropertyConverter<T> extends Serializable {

    String getProperty();

    Function<String, T> getConverter();
}
