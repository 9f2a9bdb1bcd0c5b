/*
 * Declares a deployable configuration item with one optional map of string keys to string values,
 * readable through a getter only.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

import java.util.Map;

@Metadata()
public class MappedCi extends BaseDeployable {

    @Property(required = false)
    private Map<String, String> map;

    public Map<String, String> getMap() {
        return map;
    }
}
