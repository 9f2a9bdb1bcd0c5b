package com.torrotro.deployit.plugin.test.yak.ci;

import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;

/** The test plugin's yak server: the container yak deployeds go to. */
public class YakServer extends BaseContainer {
}
