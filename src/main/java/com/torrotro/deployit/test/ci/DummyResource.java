/*
 * A deployable test resource with a required int, an optional single DummyUnnamedResource
 * reference, and optional sets of those resources and of strings. Both sets start empty through
 * Guava's Sets.newHashSet, and their getters return them live for in-place changes; only
 * magicalNumber has a setter.
 */
package com.torrotro.deployit.test.ci;

import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

import java.util.Set;

public class DummyResource extends BaseDeployable {

    @Property(required = true)
    private int magicalNumber;

    @Property(required = false)
    private DummyUnnamedResource optionalDummy;

    @Property(required = false)
    private Set<DummyUnnamedResource> dummies = Sets.newHashSet();

    @Property(required = false)
    private Set<String> strings = Sets.newHashSet();

    /**
     * The no-argument constructor leaves magicalNumber at 0 and optionalDummy null.
     */
    public DummyResource() {
        super();
    }

    public DummyResource(String label, String name, int magicalNumber) {
        this.setId(label);
        this.magicalNumber = magicalNumber;
    }

    public int getMagicalNumber() {
        return magicalNumber;
    }

    public void setMagicalNumber(int magicalNumber) {
        this.magicalNumber = magicalNumber;
    }

    public Set<DummyUnnamedResource> getDummies() {
        return dummies;
    }

    public DummyUnnamedResource getOptionalDummy() {
        return optionalDummy;
    }

    public Set<String> getStrings() {
        return strings;
    }
}
