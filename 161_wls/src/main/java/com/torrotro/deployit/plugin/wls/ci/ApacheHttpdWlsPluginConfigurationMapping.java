/*
 * Maps a WebLogic plugin configuration onto a web server, and adds a virtual host name and a set
 * of WebLogic clusters to what the inherited overriding mapping carries.
 */
package com.torrotro.deployit.plugin.wls.ci;

import com.google.common.collect.Sets;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.mapping.SourcePropertyOverridingMapping;
import com.torrotro.deployit.plugin.apache.httpd.ci.ApacheHttpdServer;

import java.util.Set;

@ConfigurationItem
public class ApacheHttpdWlsPluginConfigurationMapping extends SourcePropertyOverridingMapping<ApacheHttpdWlsPluginConfiguration, ApacheHttpdServer> {
    @ConfigurationItemProperty
    private String virtualHost;

    @ConfigurationItemProperty
    private Set<WlsCluster> clusters = Sets.newHashSet();

    public ApacheHttpdWlsPluginConfigurationMapping() {
    }

    public ApacheHttpdWlsPluginConfigurationMapping(ApacheHttpdWlsPluginConfiguration config, ApacheHttpdServer webserver) {
        super(config, webserver);
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }

    public Set<WlsCluster> getClusters() {
        return clusters;
    }

    public void setClusters(Set<WlsCluster> clusters) {
        this.clusters = clusters;
    }
}
