/*
 * Describes the running server: its version, its plugins and its classpath entries. It maps to a
 * server-info XML element with wrapped lists.
 */
package com.torrotro.deployit.engine.api.dto;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Version, plugins and classpath of the running server.
 */
@XmlRootElement(name = "server-info")
public class ServerInfo extends AbstractDto {

    private String version;
    /**
     * No setter, so callers fill the plugins by adding to the list this getter returns.
     */
    private List<ServerPluginInfo> pluginsInfo = new ArrayList<>();
    private List<String> classpathEntries = new ArrayList<>();

    @XmlElement(name = "version")
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The wrapper gives <plugins><plugin .../>...</plugins>, and classpath entries come out the
     * same way inside <classpath><entry>.
     */
    @XmlElementWrapper(name = "plugins")
    @XmlElement(name = "plugin")
    public List<ServerPluginInfo> getPluginsInfo() {
        return pluginsInfo;
    }

    @XmlElementWrapper(name = "classpath")
    @XmlElement(name = "entry")
    public List<String> getClasspathEntries() {
        return classpathEntries;
    }

    public void setClasspathEntries(List<String> classpathEntries) {
        this.classpathEntries = classpathEntries;
    }
}
