/*
 * Works from the VM id and template stored as properties on the instance's configuration item, and
 * looks the VM up by that id alone rather than by datacenter and path.
 */
package com.torrotro.deployit.plugin.cloud.vsphere.steps;

import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.cloud.util.ContextHelper;
import com.torrotro.deployit.plugin.cloud.vsphere.access.VsphereAdapter;
import com.torrotro.deployit.plugin.cloud.vsphere.ci.HostTemplate;

import java.util.ArrayList;

import static com.torrotro.deployit.plugin.cloud.step.ContextAttribute.STARTED_TASKS;
import static java.util.Arrays.asList;

/**
 * Powers off and destroys the VM identified by the instance's cloudId. It waits for the power-off
 * task before starting the destroy task; completion is awaited through STARTED_TASKS.
 */
public class DestroyInstanceStep implements Step {

	private String cloudId;
	private HostTemplate template;
	private VsphereAdapter adapter;

	public DestroyInstanceStep(ConfigurationItem instance, VsphereAdapter adapter) {
		this.cloudId = (String) instance.getProperty("cloudId");
		this.template = (HostTemplate) instance.getProperty("template");
		this.adapter = adapter;
	}

	@Override
	public int getOrder() {
		return 50;
	}

	@Override
	public String getDescription() {
		return "Destroy virtual machine " + cloudId;
	}

	@Override
	public StepExitCode execute(ExecutionContext ctx) throws Exception {
		VirtualMachine vm = adapter.getVm(cloudId);
		
		// The power-off task is awaited here, so destroy_Task is issued only after the power-off
		// has finished. The destroy task itself is not awaited.
		Task powerOff = vm.powerOffVM_Task();
		powerOff.waitForTask();
		Task destroy = vm.destroy_Task();

		// Both task ids are recorded. The power-off task is already complete, so the waiting step
		// finds it in the success state on its first check and moves on to the destroy task.
		ContextHelper.wrapped(ctx).safeSet(STARTED_TASKS, new ArrayList<String>(), asList(powerOff.getMOR().getVal(), destroy.getMOR().getVal()));
		
		return StepExitCode.SUCCESS;
	}

}
