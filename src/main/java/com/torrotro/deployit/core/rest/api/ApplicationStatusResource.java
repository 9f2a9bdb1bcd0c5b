package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.ApplicationStatusService;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.dto.ApplicationDeploymentPackageState;
import com.torrotro.deployit.engine.api.dto.Ordering;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.security.permission.PlatformPermissions.READ;
import static scala.jdk.javaapi.CollectionConverters.asScala;

/** The status of the deployed applications and the folders to filter them by; only what the user may read is listed. */
@Controller
public class ApplicationStatusResource extends AbstractSecuredResource implements ApplicationStatusService {

    @Autowired
    private com.torrotro.deployit.core.service.ApplicationStatusService applicationStatusService;

    @Override
    public List<ApplicationDeploymentPackageState> getDeployedApplications(String deployedAppName, String path, boolean exactPath, Ordering order, List<String> folders) {
        return applicationStatusService.getApplicationStatus(deployedAppName, path, exactPath, order, asScala(folders).toList(), null).stream()
                .filter(s -> hasPermission(READ, s.getDeployedAppId()))
                .<ApplicationDeploymentPackageState>map(s -> s)
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getFilterableFolders() {
        return applicationStatusService.getFilterableFolders().stream().filter(f -> hasPermission(READ, f)).collect(Collectors.toList());
    }
}
