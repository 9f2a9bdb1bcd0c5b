/*
 * Deletes a shared library by running a wsadmin Jython script resource with the library's name as
 * its only argument, and succeeds only when that run returns 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasScope;
import com.torrotro.deployit.plugin.was.ci.WasSharedLibrary;

public class DestroyWasSharedLibraryStep extends WasStepBase {
    public static final String DESTROY_SHARED_LIBRARY_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/destroy-shared-library.py";

    private WasSharedLibrary sharedLibrary;

    public DestroyWasSharedLibraryStep(WasSharedLibrary library, WasScope scopeTarget) {
        // The base class keeps only the scope's cell, and the scope itself is not stored.
        super(scopeTarget.getCell());
        this.sharedLibrary = library;
        setDescription("Destroy shared library " + library);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        return executeWsadminJythonScriptResource(ctx, DESTROY_SHARED_LIBRARY_SCRIPT_RESOURCE_PATH, this.sharedLibrary.getName()) == 0;
    }

}
