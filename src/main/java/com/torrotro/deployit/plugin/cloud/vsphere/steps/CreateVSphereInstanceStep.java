/*
 * Clones a new virtual machine from the template VM named by the HostTemplate and returns as soon
 * as the clone task has started, without waiting for it to finish. It first resolves the target
 * resource pool and, optionally, a datastore and a customization spec; if any of these named
 * lookups finds nothing, the step ends with FAIL. It then records the template, the VM path the
 * clone is expected to have and the clone task id in execution-context lists.
 * WaitForVsphereTasksStep reads the task ids from those lists, and WaitForVsphereIpsStep reads the
 * VM paths.
 */
package com.torrotro.deployit.plugin.cloud.vsphere.steps;

import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.vmware.vim25.NotFound;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.CustomizationSpecManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.cloud.util.ContextHelper;
import com.torrotro.deployit.plugin.cloud.vsphere.access.VsphereAdapter;
import com.torrotro.deployit.plugin.cloud.vsphere.ci.HostTemplate;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import static com.google.common.base.Strings.isNullOrEmpty;
import static com.torrotro.deployit.plugin.cloud.step.ContextAttribute.CREATED_INSTANCES;
import static com.torrotro.deployit.plugin.cloud.step.ContextAttribute.STARTED_TASKS;
import static com.torrotro.deployit.plugin.cloud.step.ContextAttribute.USED_TEMPLATES;
import static com.torrotro.deployit.plugin.cloud.vsphere.access.VsphereUtils.vmPath;
import static java.util.Arrays.asList;

public class CreateVSphereInstanceStep implements Step {
	private HostTemplate template;
	private String instanceName;
	private VsphereAdapter adapter;

	/**
	 * The name becomes both the clone's VM name and the last element of its recorded path.
	 */
	public CreateVSphereInstanceStep(HostTemplate template, String name, VsphereAdapter adapter) {
		this.template = template;
		this.instanceName = name;
		this.adapter = adapter;
	}

	@Override
	public int getOrder() {
		return 50;
	}

	@Override
	public String getDescription() {
		return "Deploy a virtual machine from " + template.getTemplatePath();
	}

	@Override
	public StepExitCode execute(ExecutionContext ctx) throws Exception {
		try {

			final ComputeResource computeResource = adapter.getHost(template.getDatacenter(), template.getHost());

			final ResourcePool pool;

			// A null or empty pool name means the host's own root resource pool is used.
			if (isNullOrEmpty(template.getResourcePool())) {
				ctx.logOutput("Using the whole host as a resource pool.");
				pool = computeResource.getResourcePool();

			} else {
				ctx.logOutput("Using resource pool " + template.getResourcePool());
				InventoryNavigator parent = new InventoryNavigator(adapter.getHost(template.getDatacenter(), template.getHost()));
				try {
					// This searches every ResourcePool under the host. No match throws
					// NoSuchElementException and gives FAIL. Two or more pools with the same name
					// throw IllegalArgumentException, which the outer catch rethrows.
					pool = filterManagedEntities(parent.searchManagedEntities("ResourcePool"), template.getResourcePool());
				} catch (NoSuchElementException e) {
					ctx.logError("Can not find resource pool " + template.getResourcePool(), e);
					return StepExitCode.FAIL;
				}
			}

			VirtualMachine vmTemplate = adapter.getVm(template.getDatacenter(), template.getTemplatePath());

			VirtualMachineCloneSpec spec = new VirtualMachineCloneSpec();
			// The clone is powered on as soon as it is created, and it is a normal VM, not a
			// template.
			spec.setPowerOn(true);
			spec.setTemplate(false);
			spec.setLocation(new VirtualMachineRelocateSpec());
			spec.getLocation().setPool(pool.getMOR());
			// With no datastore name, no datastore is set on the relocate spec. Only datastores
			// attached to the chosen compute resource are searched.
			if (!isNullOrEmpty(template.getDatastore())) {
				try {
					spec.getLocation().setDatastore(filterManagedEntities(computeResource.getDatastores(), template.getDatastore()).getMOR());
				} catch (NoSuchElementException e) {
					ctx.logError("Can not find datastore " + template.getDatastore(), e);
					return StepExitCode.FAIL;
				}
			}

			if (!isNullOrEmpty(template.getCustomization())) {
				CustomizationSpecManager csm = adapter.getSi().getCustomizationSpecManager();
				try {
					ctx.logOutput("Using customization " + template.getCustomization());
					// An unknown spec name raises NotFound from the customization spec manager and
					// gives FAIL.
					spec.setCustomization(csm.getCustomizationSpec(template.getCustomization()).getSpec());
				} catch (NotFound e) {
					ctx.logError("Can not find customization " + template.getCustomization(), e);
					return StepExitCode.FAIL;
				}

			}

			spec.setConfig(new VirtualMachineConfigSpec());
			spec.getConfig().setName(instanceName);

			// Zero means no override, so the template's own memory size is kept. The same holds
			// for the CPU count below.
			if (template.getMemory() != 0) {
				ctx.logOutput("Setting memory to " + template.getMemory() + " MB");
				spec.getConfig().setMemoryMB((long) template.getMemory());
			}

			if (template.getCpus() != 0) {
				ctx.logOutput("Setting number of CPUs to " + template.getCpus());
				spec.getConfig().setNumCPUs(template.getCpus());
			}

			Folder destinationFolder = adapter.getVmFolder(template.getDatacenter(), template.getDestinationPath());

			// The task runs asynchronously, so the VM may not exist yet when this step returns.
			Task task = vmTemplate.cloneVM_Task(destinationFolder, instanceName, spec);

			// The path is built from the datacenter, destination folder and instance name because
			// the VM has no identity of its own until the task completes.
			String expectedVmPath = vmPath(template.getDatacenter(), template.getDestinationPath(), instanceName);

			// Each attribute is passed an empty list as the fallback and a one-element list with
			// this step's value, so several create steps contribute to the same attributes.
			ContextHelper.wrapped(ctx).safeSet(USED_TEMPLATES, new ArrayList<HostTemplate>(), asList(template));
			ContextHelper.wrapped(ctx).safeSet(CREATED_INSTANCES, new ArrayList<String>(), asList(expectedVmPath));
			// Only the task's managed-object id string is stored; WaitForVsphereTasksStep turns it
			// back into a Task with adapter.getTask.
			ContextHelper.wrapped(ctx).safeSet(STARTED_TASKS, new ArrayList<String>(), asList(task.getMOR().getVal()));

		} catch (Exception e) {
			// Checked exceptions are wrapped in a RuntimeException and unchecked ones are rethrown
			// as they are, so SUCCESS is returned only when no exception occurred.
			Throwables.propagate(e);
		}
		return StepExitCode.SUCCESS;
	}

	/**
	 * Keeps the entities whose name equals the given name exactly and casts the single result to
	 * the caller's type without a check. Getting the only element throws NoSuchElementException
	 * when nothing matches and IllegalArgumentException when more than one does.
	 */
	private <T extends ManagedEntity> T filterManagedEntities(ManagedEntity[] entities, final String name) {
		return (T) Iterables.getOnlyElement(Collections2.filter(asList(entities), new Predicate<ManagedEntity>() {
			@Override
			public boolean apply(ManagedEntity rp) {
				return name.equals(rp.getName());
			}
		}));
	}

}
