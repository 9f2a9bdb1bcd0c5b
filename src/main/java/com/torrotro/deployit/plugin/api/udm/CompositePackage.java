package com.torrotro.deployit.plugin.api.udm;

import java.util.ArrayList;
import java.util.List;

/** A version of an application made of versions of other applications. */
@Metadata(root = Metadata.ConfigurationItemRoot.APPLICATIONS, description = "A package of other application versions.")
public class CompositePackage extends Version {
    @Property(required = false, description = "The application versions this package consists of, in order.")
    private List<Version> packages = new ArrayList<>();

    public List<Version> getPackages() {
        return packages;
    }
}
