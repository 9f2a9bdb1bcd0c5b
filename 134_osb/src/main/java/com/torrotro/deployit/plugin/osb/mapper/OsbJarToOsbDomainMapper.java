/*
 * Turns changes to OsbJar-to-OsbDomain mappings into deployment steps. An added mapping yields one
 * import step, unless the domain has no OSB home. A deleted mapping yields one project-delete
 * step. Each override appends its steps to the list it is given.
 */
package com.torrotro.deployit.plugin.osb.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.mapper.StepGeneratingMapper;
import com.torrotro.deployit.plugin.osb.ci.OsbCustomizationFile;
import com.torrotro.deployit.plugin.osb.ci.OsbDomain;
import com.torrotro.deployit.plugin.osb.ci.OsbJar;
import com.torrotro.deployit.plugin.osb.ci.OsbJarMapping;
import com.torrotro.deployit.plugin.osb.step.DeleteOsbProjectStep;
import com.torrotro.deployit.plugin.osb.step.ImportOsbConfigurationStep;

import java.util.List;
import java.util.Map;

public class OsbJarToOsbDomainMapper extends StepGeneratingMapper<OsbJar, OsbJarMapping, OsbDomain> {

    public OsbJarToOsbDomainMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(OsbJar newSource, OsbJarMapping newMapping, OsbDomain newTarget, List<Step> steps) {
        // No steps when the target domain has no OSB home configured.
        if (newTarget.getOsbHome() == null) {
            return;
        }

        // Without a customization file, the jar is imported on its own. Otherwise the step also
        // gets the file's location, the mapping's key/value pairs and its placeholder format.
        if (newMapping.getOsbCustomizationFile() == null) {
            steps.add(new ImportOsbConfigurationStep(newTarget, newSource));
        } else {
            OsbCustomizationFile target = newMapping.getOsbCustomizationFile();
            // KeyValuePair.toMap turns the mapping's pairs into a map for the step.
            Map<String,String> kv = KeyValuePair.toMap(newMapping.getKeyValuePairs());
            steps.add(new ImportOsbConfigurationStep(newTarget, newSource, target.getLocation(), kv, newMapping.getPlaceholderFormat() ) );
        }    
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(OsbJar oldSource, OsbJarMapping oldMapping, OsbDomain oldTarget, List<Step> steps) {
        // Unlike addition, deletion has no OSB home check, so every deleted mapping adds a step.
        steps.add(new DeleteOsbProjectStep(oldTarget, oldSource));
    }

}
