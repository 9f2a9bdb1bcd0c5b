/*
 * Declares Pensioner as a Person subtype; VirtualStudent uses it as its deployable.
 */
package com.torrotro.deployit.plugin.test.school;

public class Pensioner extends Person {
}
