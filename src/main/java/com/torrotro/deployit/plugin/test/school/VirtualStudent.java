/*
 * Declares a virtual deployed type pairing Pensioner deployables with ClassRoom containers, adding
 * no members.
 */
package com.torrotro.deployit.plugin.test.school;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;

@Metadata(virtual = true)
public class VirtualStudent extends BaseDeployed<Pensioner, ClassRoom> {
}
