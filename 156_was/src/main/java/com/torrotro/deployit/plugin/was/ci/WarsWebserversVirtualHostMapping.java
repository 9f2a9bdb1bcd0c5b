/*
 * Holds one mapping row that links a WAR name to a web server name and to a virtual host with its
 * alias, plus a file-serving choice, each exposed as a large configuration-item property. A
 * separate set of managed Apache httpd servers is kept alongside without that annotation. Plain
 * getters and setters share the fields, and two predicates report whether the webserver part or
 * the virtual-host part of the row is filled in.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.google.common.collect.Sets;
import com.torrotro.deployit.ConfigurationItemProperty;

import java.io.Serializable;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class WarsWebserversVirtualHostMapping implements Serializable {
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String warName;
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String webserver;
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String virtualHost;
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String virtualHostAlias;
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE, description = "Set File Serving enabled to WAR")
    private WasFileServing fileServing = WasFileServing.DO_NOT_OVERRIDE;
    private Set<WasManagedApacheHttpdServer> webservers = Sets.newHashSet();

    public WarsWebserversVirtualHostMapping() {
    }
	
	/**
	 * Delegates to the five-argument constructor with DO_NOT_OVERRIDE as the file-serving choice.
	 */
	public WarsWebserversVirtualHostMapping(String warName, String webserver, String virtualHost,
			String virtualHostAlias) {
	    this(warName, webserver, virtualHost, virtualHostAlias,WasFileServing.DO_NOT_OVERRIDE);
	}
	
    /**
     * Takes fileServing as passed, so a null here replaces the default; the webservers set keeps
     * its empty initial value.
     */
    public WarsWebserversVirtualHostMapping(String warName, String webserver, String virtualHost,
            String virtualHostAlias,WasFileServing fileServing) {
        super();
        this.warName = warName;
        this.webserver = webserver;
        this.virtualHost = virtualHost;
        this.virtualHostAlias = virtualHostAlias;
        this.fileServing = fileServing;
    }
	
	public String getWarName() {
	    return warName;
	}
	
	public void setWarName(String warName) {
	    this.warName = warName;
	}
	
	public String getWebserver() {
	    return webserver;
	}
	
	public void setWebserver(String webserver) {
	    this.webserver = webserver;
	}

	public String getVirtualHost() {
	    return virtualHost;
	}
	
	public void setVirtualHost(String virtualHost) {
	    this.virtualHost = virtualHost;
	}

    public WasFileServing getFileServing() {
        return fileServing;
    }

    public void setFileServing(WasFileServing fileServing) {
        this.fileServing = fileServing;
    }
    
    public Set<WasManagedApacheHttpdServer> getWebservers() {
        return webservers;
    }
    
    public void setWebservers(Set<WasManagedApacheHttpdServer> webservers) {
        this.webservers = webservers;
    }
    
    public String getVirtualHostAlias() {
        return virtualHostAlias;
    }
    
    public void setVirtualHostAlias(String virtualHostAlias) {
        this.virtualHostAlias = virtualHostAlias;
    }
    
    /**
     * Null or whitespace-only fields count as missing: warName "a.war" with webserver " " gives
     * false.
     */
    public boolean isWarLevelMappingPresent() {
        return StringUtils.isNotBlank(warName) && StringUtils.isNotBlank(webserver);
    }
    
    /**
     * Needs warName, virtualHost and virtualHostAlias all non-blank; webserver plays no part, so
     * one row can satisfy both predicates.
     */
    public boolean isWarLevelVirtualHostMappingPresent() {
        return StringUtils.isNotBlank(warName) && StringUtils.isNotBlank(virtualHost) && StringUtils.isNotBlank(virtualHostAlias);
    }
}
