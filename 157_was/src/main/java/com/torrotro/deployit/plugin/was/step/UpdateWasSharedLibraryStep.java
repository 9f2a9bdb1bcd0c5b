/*
 * Updates a shared library by running the update-shared-library.py resource through the inherited
 * script helper. The arguments are the library name and a caller-supplied class path. The cell
 * used by the base class is taken from the target scope.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasScope;
import com.torrotro.deployit.plugin.was.ci.WasSharedLibrary;

public class UpdateWasSharedLibraryStep extends WasStepBase {

    public static final String UPDATE_SHARED_LIBRARY_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/update-shared-library.py";

    private WasSharedLibrary sharedLibrary;
    private final WasScope scopeTarget;
    /**
     * Passed to the script verbatim as its second argument. The caller assembles the full path
     * beforehand.
     */
    private String fullClassPath;

    public UpdateWasSharedLibraryStep(final WasSharedLibrary library, WasScope scopeTarget, String fullClassPath) {
        super(scopeTarget.getCell());
        this.sharedLibrary = library;
        this.scopeTarget = scopeTarget;
        this.fullClassPath = fullClassPath;
        setDescription("Update shared library " + library );
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        // Argument order is library name then class path. A helper return of 0 means success.
        return executeWsadminJythonScriptResource(ctx, UPDATE_SHARED_LIBRARY_SCRIPT_RESOURCE_PATH, sharedLibrary.getName(), fullClassPath) == 0;
    }

}
