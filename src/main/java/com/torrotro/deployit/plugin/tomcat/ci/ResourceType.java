/*
 * Simple names of java.lang wrapper types plus String, nine in all.
 */
package com.torrotro.deployit.plugin.tomcat.ci;

public enum ResourceType {
    Boolean,
    Byte,
    Character,
    Double,
    Float,
    Integer,
    Long,
    Short,
    String
}
