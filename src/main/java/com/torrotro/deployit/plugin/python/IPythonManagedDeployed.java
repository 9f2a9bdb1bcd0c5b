/*
 * Exposes a list of library script strings for a deployed item.
 */
package com.torrotro.deployit.plugin.python;

import java.util.List;

public interface IPythonManagedDeployed {
    List<String> getLibraryScripts();
}
