/*
 * Declares a second deployed type with the same Dude-to-Computer pairing as Developer.
 */
package com.torrotro.deployit.plugin.test.it;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;

public class Hacker extends BaseDeployed<Dude, Computer> {
}
