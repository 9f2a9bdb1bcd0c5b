package com.torrotro.deployit.plugin.test.v3;

/**
 * This class has no @Metadata, it relies on the inheritance mechanism to extract it from its superclass.
 */
public class MyDummyJeeServer extends DummyJeeServer {

}
