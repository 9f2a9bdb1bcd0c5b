/*
 * Generates deployment steps for ContextFiles mapped to a TomcatServer: an added mapping yields
 * one copy step into the server's context directory, and a deleted mapping yields one delete step
 * per file of the old folder. Both directions take that directory from the target server, so files
 * copied on addition are the ones removed later, matched by file name.
 */
package com.torrotro.deployit.plugin.tomcat.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.mapper.StepGeneratingMapper;
import com.torrotro.deployit.plugin.tomcat.ci.ContextFiles;
import com.torrotro.deployit.plugin.tomcat.ci.ContextFilesMapping;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatServer;
import com.torrotro.deployit.steps.CopyStep;
import com.torrotro.deployit.steps.DeleteStep;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ContextFilesToTomcatServerMapper extends StepGeneratingMapper<ContextFiles, ContextFilesMapping, TomcatServer> {
    public ContextFilesToTomcatServerMapper(Change<Deployment> change) {
        super(change, false);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(ContextFiles newMappingSource, ContextFilesMapping m, TomcatServer newMappingTarget, List<Step> steps) {
        Map<String, String> propertyMap = KeyValuePair.toMap(m.getKeyValuePairs());
        String targetDirectory = newMappingTarget.getContextWithoutVirtualHostDirPath();

        // The copy runs from the local host to the mapping target's host and receives the
        // mapping's key-value pairs and placeholder format.
        CopyStep step = new CopyStep(Host.getLocalHost(), m.getSource().getLocation(),
                m.getTarget().getHost(), targetDirectory, propertyMap, m.getPlaceholderFormat());

        steps.add(step);
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(ContextFiles oldMappingSource, ContextFilesMapping m, TomcatServer oldMappingTarget, List<Step> steps){
        String targetDirectory = oldMappingTarget.getContextWithoutVirtualHostDirPath();

        for(File f : oldMappingSource.getFiles()){
            // Only the file name is kept, so a source file some/dir/ROOT.xml becomes
            // targetDirectory/ROOT.xml.
            String fileToDelete = new File(targetDirectory, f.getName()).getPath();
            DeleteStep deleteStep = new DeleteStep(m.getTarget().getHost(), fileToDelete);

            steps.add(deleteStep);
        }
    }

}
