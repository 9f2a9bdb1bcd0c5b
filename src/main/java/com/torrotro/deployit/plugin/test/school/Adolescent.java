/*
 * Declares Adolescent as a Child subtype that adds no members.
 */
package com.torrotro.deployit.plugin.test.school;

public class Adolescent extends Child {
}
