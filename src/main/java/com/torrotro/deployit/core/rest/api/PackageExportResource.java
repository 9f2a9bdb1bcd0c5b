/*
 * Exports a stored package as a DAR archive and hands it to the download resource, returning the
 * string that register produces for fetching it.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.PackageExportProxy;
import com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.service.version.exporter.ExporterService;
import com.torrotro.overthere.local.LocalFile;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class PackageExportResource extends AbstractSecuredResource implements PackageExportProxy {

    @Autowired
    private ExporterService exporterService;

    @Autowired
    private DownloadResource downloadResource;

    @Override
    @Workdir
    public String exportDar(final String id) {
        // Export and registration both run in the work-directory callback. The DAR is written into
        // that directory and registered with it, and a failure in either step goes through the
        // template's clean-on-exception handling.
        return WorkDirTemplate.cleanOnException(new WorkDirTemplate.Callback<String>() {
            @Override
            public String doWithWorkdir(final WorkDir workDir) {
                final LocalFile file = exporterService.exportDar(id, workDir);
                return downloadResource.register(file.getFile(), workDir, "application/zip");
            }
        });
    }
}
