/*
 * Declares Gym as a ClassRoom subtype, two levels below Room, adding nothing.
 */
package com.torrotro.deployit.plugin.test.school;

public class Gym extends ClassRoom {
}
