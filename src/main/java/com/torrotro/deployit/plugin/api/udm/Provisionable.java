package com.torrotro.deployit.plugin.api.udm;

/** A deployable that provisions infrastructure. */
public interface Provisionable extends Deployable {
}
