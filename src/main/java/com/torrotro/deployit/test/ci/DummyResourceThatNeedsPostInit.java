/*
 * A subtype of DummyUnnamedResource that adds only constructors; the two-argument one assigns the
 * label as the id.
 */
package com.torrotro.deployit.test.ci;

public class DummyResourceThatNeedsPostInit extends DummyUnnamedResource {

    public DummyResourceThatNeedsPostInit() {
        super();
    }

    public DummyResourceThatNeedsPostInit(String label, String name) {
        this.setId(label);
    }
}
