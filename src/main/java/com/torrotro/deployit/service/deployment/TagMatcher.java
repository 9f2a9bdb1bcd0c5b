package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;

import java.util.Collections;

/** A deployable goes to the containers that have one of its tags, or, without tags, to any. */
public class TagMatcher {
    public boolean areMatching(Deployable deployable, Container container) {
        return deployable.getTags().isEmpty() || !Collections.disjoint(deployable.getTags(), container.getTags());
    }
}
