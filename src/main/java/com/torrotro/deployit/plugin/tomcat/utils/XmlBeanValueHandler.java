/*
 * Writes each received property value onto a caller-supplied dom4j element as an XML attribute.
 */
package com.torrotro.deployit.plugin.tomcat.utils;

import org.dom4j.Element;

public class XmlBeanValueHandler implements BeanValueHandler {

    /**
     * Every addAttribute call writes into this one element.
     */
    private final Element element;

    public XmlBeanValueHandler(Element element) {
        this.element = element;
    }

    public void addAttribute(String propertyName, String value) {
        element.addAttribute(propertyName, value);
    }
}
