package com.torrotro.deployit.plugin.file;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.overthere.DefaultCopyStrategyName;

/** How folder artifacts are copied to hosts that set no copy strategy; the one named defaultCopyStrategy is the default. */
@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, description = "Default copy strategy of folder artifacts")
public class FileCopyStrategy extends BaseConfigurationItem {
    @Property(defaultValue = "OneByOne", description = "Copy a folder file by file, or as one tar or zip archive unpacked on the host")
    private DefaultCopyStrategyName defaultCopyStrategy;

    public DefaultCopyStrategyName getDefaultCopyStrategy() {
        return defaultCopyStrategy;
    }
}
