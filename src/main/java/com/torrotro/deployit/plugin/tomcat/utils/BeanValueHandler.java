/*
 * Contract for receiving a named property value as a string attribute.
 */
package com.torrotro.deployit.plugin.tomcat.utils;

public interface BeanValueHandler {

    void addAttribute(String propertyName, String value);
}
