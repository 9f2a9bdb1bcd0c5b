/*
 * Lists four constants, DUMMY1 through DUMMY4, declared in that ordinal order.
 */
package com.torrotro.deployit.plugin.test.v3;

public enum DummyEnum {
	DUMMY1, DUMMY2, DUMMY3, DUMMY4;
}
