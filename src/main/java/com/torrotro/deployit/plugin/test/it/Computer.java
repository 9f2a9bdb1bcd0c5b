/*
 * Declares Computer as an Abacus subtype that adds no properties or methods.
 */
package com.torrotro.deployit.plugin.test.it;

public class Computer extends Abacus {
}
