/*
 * A deployable test type whose metadata marks it virtual; it adds no members.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

@Metadata(virtual = true)
public class DummyUnnamedResource extends BaseDeployable {
}
