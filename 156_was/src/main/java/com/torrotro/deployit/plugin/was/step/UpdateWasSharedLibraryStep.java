/*
 * Updates a shared library's class path by running a bundled wsadmin Jython script with the
 * library name and the full class path, succeeding only on exit code 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasScope;
import com.torrotro.deployit.plugin.was.ci.WasSharedLibrary;

public class UpdateWasSharedLibraryStep extends WasStepBase {
    public static final String UPDATE_SHARED_LIBRARY_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/update-shared-library.py";

    private WasSharedLibrary sharedLibrary;
    private final WasScope scopeTarget;
    private String fullClassPath;

    public UpdateWasSharedLibraryStep(WasSharedLibrary library, WasScope scopeTarget, String fullClassPath) {
        // The cell used for wsadmin comes from the scope target, not from the library.
        super(scopeTarget.getCell());
        this.sharedLibrary = library;
        this.scopeTarget = scopeTarget;
        // Passed through unchanged as the script's second argument.
        this.fullClassPath = fullClassPath;
        setDescription("Update shared library " + library);
    }

    public boolean execute(StepExecutionContext ctx) {
        return executeWsadminJythonScriptResource(ctx, UPDATE_SHARED_LIBRARY_SCRIPT_RESOURCE_PATH, sharedLibrary.getName(), fullClassPath) == 0;
    }
}
