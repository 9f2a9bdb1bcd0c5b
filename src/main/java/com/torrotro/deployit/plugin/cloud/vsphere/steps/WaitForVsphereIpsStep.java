/*
 * Polls vSphere for each VM path recorded in CREATED_INSTANCES, one VM at a time, until the VM
 * reports an IP address. Each VM gets its own Retrier with the template's boot timeout and retry
 * delay, so three VMs can each use up the full timeout in turn.
 */
package com.torrotro.deployit.plugin.cloud.vsphere.steps;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.cloud.step.plan.Unique;
import com.torrotro.deployit.plugin.cloud.util.Retrier;
import com.torrotro.deployit.plugin.cloud.vsphere.access.VsphereAdapter;
import com.torrotro.deployit.plugin.cloud.vsphere.ci.HostTemplate;

import java.util.List;
import java.util.concurrent.Callable;

import static com.torrotro.deployit.plugin.api.flow.StepExitCode.FAIL;
import static com.torrotro.deployit.plugin.api.flow.StepExitCode.SUCCESS;
import static com.torrotro.deployit.plugin.cloud.step.ContextAttribute.CREATED_INSTANCES;

@Unique
public class WaitForVsphereIpsStep implements Step {
	private VsphereAdapter adapter;
	private HostTemplate template;

	public WaitForVsphereIpsStep(HostTemplate template, VsphereAdapter adapter) {
		this.adapter = adapter;
		this.template = template;
	}

	@Override
	public int getOrder() {
		return 65;
	}

	@Override
	public String getDescription() {
		return "Wait for all VMs to receive IPs";
	}

	@Override
	public StepExitCode execute(final ExecutionContext ctx) throws Exception {
		// If no create step has set CREATED_INSTANCES, this throws NullPointerException instead of
		// passing with nothing to check.
		final List<String> vms = Preconditions.checkNotNull((List<String>) ctx.getAttribute(CREATED_INSTANCES.name()));

		ctx.logOutput(vms.size() + " VMs should get IP addresses.");

		if (vms.isEmpty()) {
			return SUCCESS;
		}

		for (final String vm : vms) {
			ctx.logOutput("Checking IP address of " + vm);
			// The callable never returns false. A missing IP raises IllegalStateException for the
			// Retrier to handle, and a false or exceptional outcome from retryFor is left to the
			// Retrier.
			Boolean ok = new Retrier<Boolean>(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					String ipAddress = adapter.getIpAddress(vm);
					if (ipAddress != null) {
						ctx.logOutput("Detected IP address " + ipAddress);
						return true;
					} else {
						throw new IllegalStateException("IP address is not available yet. Waiting.");
					}
				}
			}).retryFor(template.getBootTimeout(), template.getRetryDelay());

			// The first VM that does not get an address ends the step, and VMs later in the list
			// are not checked.
			if (!ok) {
				return FAIL;
			}

		}

		return SUCCESS;
	}

}
