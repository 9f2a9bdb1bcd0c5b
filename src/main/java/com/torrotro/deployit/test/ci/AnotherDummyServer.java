/*
 * A container test type with no properties or behaviour of its own.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;

public class AnotherDummyServer extends BaseContainer {
}
