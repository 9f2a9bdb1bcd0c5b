/*
 * Adds node agents and application manager object names to WasScope; the cell getter repeats the
 * inherited one.
 */
package com.torrotro.deployit.plugin.was.ci;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public interface WasTarget extends WasScope, Serializable {

    WasCell getCell();

    Collection<WasNodeAgent> getNodes();

    List<String> getApplicationManagerObjectNames();
}
