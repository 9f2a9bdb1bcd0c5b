/*
 * Pairs an OsbJar artifact with an OsbDomain target and can carry a customization file. The mapper
 * checks that file to choose which import step to build.
 */
package com.torrotro.deployit.plugin.osb.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.artifact.mapping.DeployableArtifactMapping;

@ConfigurationItem
public class OsbJarMapping extends DeployableArtifactMapping<OsbJar, OsbDomain> {

    /**
     * Optional. When it is null, the mapper imports the jar without customization.
     */
    @ConfigurationItemProperty(required = false, description = "OSB Customization File.")
    private OsbCustomizationFile osbCustomizationFile;

    public OsbJarMapping() { }

    public OsbJarMapping(OsbJar source, OsbDomain target) {
        super(source, target);
    }

    public OsbCustomizationFile getOsbCustomizationFile() {
        return osbCustomizationFile;
    }

    public void setOsbCustomizationFile(OsbCustomizationFile osbCustomizationFile) {
        this.osbCustomizationFile = osbCustomizationFile;
    }

}
