/*
 * Builds a WLST step that removes an OSB project from a WebLogic domain by running a bundled
 * Python script. The project is named by the jar's project name.
 */
package com.torrotro.deployit.plugin.osb.step;

import com.torrotro.deployit.plugin.osb.ci.OsbJar;
import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.step.SimpleWlstExecutingStep;

public class DeleteOsbProjectStep extends SimpleWlstExecutingStep {

    static final String WLST_SCRIPT_DIRECTORY = "com/torrotro/deployit/plugin/osb/step/";
    

   static final String SCRIPT_NAME = WLST_SCRIPT_DIRECTORY + "delete-osb-project-3.0.py";

    private final String project;

    public DeleteOsbProjectStep(WlsDomain domain, OsbJar application) {


        // The project name goes to the script as its argument and also appears in the step
        // description.
        super("Delete Osb Project " + application.getProjectName() + " from Domain " + domain, domain,
                SCRIPT_NAME, application.getProjectName());

        this.project = application.getProjectName();
    }

    public String getProject() {
        return project;
    }

}
