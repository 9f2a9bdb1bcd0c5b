// Stand-in for com.torrotro.xlplatform.upgrade.RepositoryVersionService of the maker's xl-platform library:
// where the repository keeps the version each component (the server, a plugin) was upgraded to.
package com.torrotro.xlplatform.upgrade;

import com.torrotro.deployit.server.api.upgrade.Version;

public interface RepositoryVersionService {
    /** Stores the version of its component, replacing an earlier one. */
    void storeVersionOfComponent(Version version);

    /** The stored version of the component, or null when none is stored. */
    Version readVersionOfComponent(String component);
}
