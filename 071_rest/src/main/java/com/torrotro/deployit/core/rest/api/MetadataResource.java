/*
 * Exposes the metadata service as a controller and adds a call that copies the registry's
 * orchestrators into a new list of strings.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.collect.Lists;
import com.torrotro.deployit.deployment.orchestrator.OrchestratorRegistry;

import java.util.List;

import org.springframework.stereotype.Controller;

@Controller
public class MetadataResource extends MetadataServiceImpl {
	public List<String> listOrchestrators() {
		return Lists.newArrayList(OrchestratorRegistry.all());
	}
}
