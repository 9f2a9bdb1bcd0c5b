package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/** A test-plugin EAR of its own type, for the data set of packages with property-rich EARs. */
@Metadata(description = "Deployable EAR artifact with all properties.")
public class DummyEarWithAllProperties extends DummyEar {
}
