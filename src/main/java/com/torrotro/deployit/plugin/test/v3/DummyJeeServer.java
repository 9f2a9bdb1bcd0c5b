package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;

/** A JEE server of the test plugin that test deployeds are deployed to. */
@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE)
public class DummyJeeServer extends BaseContainer {
}
