package com.torrotro.deployit.plugin.api.udm.artifact;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.overthere.OverthereFile;

/** A CI that has a file (or folder) as content. */
public interface Artifact extends ConfigurationItem {
    OverthereFile getFile();

    void setFile(OverthereFile file);
}
