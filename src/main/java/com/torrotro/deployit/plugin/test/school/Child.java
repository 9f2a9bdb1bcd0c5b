package com.torrotro.deployit.plugin.test.school;

/** A young person of the test school. */
public class Child extends Person {
}
