/*
 * Generates deployment steps for process definitions mapped to a queue manager. The deployment
 * change goes to the generic superclass, which is typed on process definition, resource mapping
 * and queue manager. An added mapping yields a create step, a deleted one a destroy step, and a
 * modified one a modify step. Each is a single step appended to the caller's list, and no method
 * returns a value.
 */
package com.torrotro.deployit.plugin.wmq.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.ModificationSupportingMappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wmq.ci.WmqProcessDefinition;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqResourceMapping;
import com.torrotro.deployit.plugin.wmq.step.CreateWmqProcessDefinitionStep;
import com.torrotro.deployit.plugin.wmq.step.DestroyWmqProcessDefinitionStep;
import com.torrotro.deployit.plugin.wmq.step.ModifyWmqProcessDefinitionStep;

import java.util.List;

public class WmqProcessDefinitionToWmqQueueManagerMapper extends ModificationSupportingMappingAgnosticStepGeneratingMapper<WmqProcessDefinition, WmqResourceMapping, WmqQueueManager>{
	
    public WmqProcessDefinitionToWmqQueueManagerMapper(Change<Deployment> deploymentChange) {
        super(deploymentChange);
    }

    /**
     * Appends one create step built from the process definition and its queue manager.
     */
    protected void generateAdditionStepsForAddedMapping(WmqProcessDefinition process, WmqQueueManager wmqQManager, List<Step> steps) {
        steps.add(new CreateWmqProcessDefinitionStep(process, wmqQManager));
    }
    
    /**
     * Destroying uses a step dedicated to process definitions, not the shared queue or channel
     * destroy steps.
     */
    protected void generateDeletionStepsForDeletedMapping(WmqProcessDefinition process, WmqQueueManager wmqQManager, List<Step> steps) {
    	steps.add(new DestroyWmqProcessDefinitionStep(process,wmqQManager));
    }
    
    /**
     * The modify step sees only newProcess and newQueueManager. The old process and old queue
     * manager go unused.
     */
    protected void generateModificationStepsForModifiedMapping(WmqProcessDefinition oldProcess, WmqQueueManager oldQueueManager, WmqProcessDefinition newProcess, WmqQueueManager newQueueManager, List<Step> steps) {
    	steps.add(new ModifyWmqProcessDefinitionStep(newProcess,newQueueManager));
    }
    
}
