/*
 * Base of application versions: it links the owning application and holds the deployables the
 * version contains and its dependencies on other applications. The version name is not a field but
 * comes from the id. Collections are returned live, so DeploymentPackage.addDeployable writes
 * through getDeployables into this set.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A version of an application, named by its version; its parent is the application. */
@Metadata(virtual = true, root = Metadata.ConfigurationItemRoot.APPLICATIONS)
public class Version extends BaseConfigurationItem {
    @Property(required = false, asContainment = true, description = "The application this version belongs to.")
    private Application application;

    @Property(required = false, asContainment = true, description = "The deployables of this version.")
    private Set<Deployable> deployables = new HashSet<>();

    /**
     * Keys are application names and values a version or a range string; the map itself checks
     * neither.
     */
    @Property(required = false, description = "The applications this version needs: name to version or version range.")
    private Map<String, String> applicationDependencies = new HashMap<>();

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public Set<Deployable> getDeployables() {
        return deployables;
    }

    public void setDeployables(Set<Deployable> deployables) {
        this.deployables = deployables;
    }

    public Map<String, String> getApplicationDependencies() {
        return applicationDependencies;
    }

    public void setApplicationDependencies(Map<String, String> applicationDependencies) {
        this.applicationDependencies = applicationDependencies;
    }

    /** The version name: the last segment of the id. */
    public String getVersion() {
        // getName takes the text after the last '/', e.g. id Applications/Shop/1.2 gives 1.2; an
        // id with no slash gives the whole id, and a null id gives null.
        return getName();
    }
}
