/*
 * Pairs a property name with message text. In XML the name is an attribute and the text is the
 * element content, so inside a repository object it reads <validation
 * propertyName="port">text</validation>. With no root element it is written only as part of an
 * enclosing object.
 */
package com.torrotro.deployit.core.api.dto;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * A validation message about one property.
 */
public class Message {

    private String propertyName;
    private String message;

    public Message() {
    }

    public Message(String propertyName, String message) {
        this.propertyName = propertyName;
        this.message = message;
    }

    @XmlAttribute
    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    @XmlValue
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
