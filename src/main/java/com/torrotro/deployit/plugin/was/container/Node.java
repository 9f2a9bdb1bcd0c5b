package com.torrotro.deployit.plugin.was.container;

/** A WebSphere node of a cell. */
public interface Node extends WasContainer {
}
