/*
 * A subtype of DummyInfrastructureChild with nothing added.
 */
package com.torrotro.deployit.test.ci;

public class DummyInfrastructureChildSubClass extends DummyInfrastructureChild {
}
