package com.torrotro.deployit.plugin.test.school;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

/** A person of the test school: a deployable placed in rooms. */
public class Person extends BaseDeployable {
}
