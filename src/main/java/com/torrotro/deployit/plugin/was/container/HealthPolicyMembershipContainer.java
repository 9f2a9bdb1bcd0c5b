package com.torrotro.deployit.plugin.was.container;

import com.torrotro.deployit.plugin.api.udm.Container;

/** A WebSphere container that can be a member of a health policy. */
public interface HealthPolicyMembershipContainer extends Container {
}
