package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;

/** A host of the test plugin that test servers run on. */
@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE)
public class DummyHost extends BaseContainer {
}
