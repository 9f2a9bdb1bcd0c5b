/*
 * Runs the activate-changes WLST script against a WebLogic domain with an empty argument list, so
 * that pending edits made by earlier steps take effect.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.google.common.collect.Lists;
import com.torrotro.deployit.hostsession.CmdLineArgument;
import com.torrotro.deployit.plugin.wls.ci.WlsDomain;

public class ActivatePendingChangesStep extends SimpleWlstExecutingStep {

	public static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/activate-changes.py";
	
	public ActivatePendingChangesStep(final WlsDomain weblogicDomain) {
		super(
			"Activating pending changes in WebLogic domain " + weblogicDomain,
			weblogicDomain,
			SCRIPT_RESOURCE_PATH,
			Lists.<CmdLineArgument>newArrayList()
		);
	}	
}
