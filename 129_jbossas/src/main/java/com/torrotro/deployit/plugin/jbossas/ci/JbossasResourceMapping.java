/*
 * Maps a JBoss resource onto a JBoss server. Both constructors only delegate, so all mapping
 * behaviour lives in SourcePropertyOverridingMapping.
 */
package com.torrotro.deployit.plugin.jbossas.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.mapping.SourcePropertyOverridingMapping;

@ConfigurationItem
public class JbossasResourceMapping extends SourcePropertyOverridingMapping<JbossasResource, JbossasServer> {

    public JbossasResourceMapping() {
    }

    public JbossasResourceMapping(JbossasResource jasResource, JbossasServer target) {
        super(jasResource, target);
    }
}
