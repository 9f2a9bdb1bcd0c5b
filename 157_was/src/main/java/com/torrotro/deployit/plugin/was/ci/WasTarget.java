/*
 * Serializable scope contract reporting its cell, the node agents it spans and a list of
 * application manager object names.
 */
package com.torrotro.deployit.plugin.was.ci;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public interface WasTarget extends WasScope, Serializable {

    @Override
    WasCell getCell();

    Collection<WasNodeAgent> getNodes();

    List<String> getApplicationManagerObjectNames();

}
