/*
 * Declares ClassRoom as a Room subtype with no members of its own; VirtualStudent targets it.
 */
package com.torrotro.deployit.plugin.test.school;

public class ClassRoom extends Room {
}
