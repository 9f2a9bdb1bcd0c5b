/*
 * Configuration item mapping a WasResource onto a WasTarget; it declares no members of its own and
 * takes all behaviour from SourcePropertyOverridingMapping.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.mapping.SourcePropertyOverridingMapping;

@ConfigurationItem
public class WasResourceMapping extends SourcePropertyOverridingMapping<WasResource, WasTarget> {

    public WasResourceMapping() {
    }

    public WasResourceMapping(WasResource source, WasTarget target) {
        super(source, target);
    }
}
