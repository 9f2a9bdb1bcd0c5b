/*
 * A subtype of AnotherDummyInfrastructure that adds nothing but repeats the infrastructure root in
 * its own metadata annotation.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.INFRASTRUCTURE;

@Metadata(root = INFRASTRUCTURE)
public class AnotherDummyInfrastructureSubClass extends AnotherDummyInfrastructure {
}
