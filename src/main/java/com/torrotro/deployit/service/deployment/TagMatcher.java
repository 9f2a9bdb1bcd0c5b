package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;

import java.util.Collections;

/** A deployable goes to a container when neither has tags or they share one. */
public class TagMatcher {
    public boolean areMatching(Deployable deployable, Container container) {
        return deployable.getTags().isEmpty() && container.getTags().isEmpty()
                || !Collections.disjoint(deployable.getTags(), container.getTags());
    }
}
