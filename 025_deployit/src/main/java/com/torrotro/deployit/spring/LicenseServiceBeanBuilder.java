/*
 * Spring configuration that lazily builds two license beans: a LicenseService that reads a fixed
 * license file with repository metadata, and a LicenseInstallService that wraps that same service
 * and file path.
 */
package com.torrotro.deployit.spring;

import com.torrotro.deployit.repository.RepositoryMetadataService;
import com.torrotro.license.service.LicenseInstallService;
import com.torrotro.license.service.LicenseInstallServiceImpl;
import com.torrotro.license.service.LicenseService;
import com.torrotro.license.service.RegistrationLicenseService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
@Lazy
@SuppressWarnings({"UnusedDeclaration"})
public class LicenseServiceBeanBuilder {

    // A relative path, resolved against the working directory. The licenseService bean repeats it
    // as its own literal, so the two must be changed together.
    private String licensePath = "conf/deployit-license.lic";

    @Bean
    @Autowired
    public LicenseInstallService licenseInstallService(LicenseService licenseService) {
        return new LicenseInstallServiceImpl(licensePath, licenseService);
    }

    @Bean(name = "licenseService")
    public LicenseService createLicenseService(RepositoryMetadataService repositoryMetadataService) throws IOException {
        // The second argument is a fixed product label, passed along with the path.
        return new RegistrationLicenseService("conf/deployit-license.lic", "XL Deploy", repositoryMetadataService);
    }
}
