package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** A version of an application; its parent is the application. */
@Metadata(virtual = true, root = Metadata.ConfigurationItemRoot.APPLICATIONS)
public class Version extends BaseConfigurationItem {
    @Property(required = false, asContainment = true, description = "The application this version belongs to.")
    private Application application;

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }
}
