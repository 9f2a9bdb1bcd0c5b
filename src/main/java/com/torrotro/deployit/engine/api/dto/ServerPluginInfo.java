/*
 * Name and version of one loaded plugin, written as XML attributes.
 */
package com.torrotro.deployit.engine.api.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Name and version of a plugin the server loaded.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServerPluginInfo extends AbstractDto {

    /**
     * FIELD access maps the fields, not the getters, so name and version become attributes of the
     * plugin element.
     */
    @XmlAttribute
    private String name;
    @XmlAttribute
    private String version;

    public ServerPluginInfo() {
    }

    public ServerPluginInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
