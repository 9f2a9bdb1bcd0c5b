/*
 * JAX-RS resource under /api/internal/license that reports license status, reloads the license and
 * installs a new license from a registration form. Status reads and reloads go through
 * LicenseService. Installs go through LicenseInstallService, which first checks whether a new
 * license may be installed. Whenever authentication is on, WebSecurityConfig lets the base path
 * and the reload path through without login, and because those matchers name no HTTP method, the
 * POST on the base path is public as well. Responses are JSON and marked as not cacheable.
 */
package com.torrotro.xltest.api.internal;

import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.license.License;
import com.torrotro.license.LicensePeriodExpiredException;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.service.LicenseService;
import com.torrotro.xltest.domain.LicenseInfo;
import com.torrotro.xltest.domain.RegistrationInfo;
import com.torrotro.xltest.service.licenseinstallservice.LicenseInstallService;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.xltest.api.RestConstants.API_INTERNAL;
import static javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST;
import static javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

@Controller
@Path(API_INTERNAL + "/license")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class LicenseController {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseController.class);

    /**
     * Licensee value that marks the bootstrap license, which is reported as BOOTSTRAP instead of
     * OK.
     */
    private static final String BOOTSTRAP_LICENSE_LICENSEE = "Installation Bootstrap License";

    public static final String XL_TESTVIEW_PRODUCT_NAME = "xl-testview";

    private final LicenseInstallService licenseInstallService;
    private final LicenseService licenseService;
    private final RepositoryService repositoryService;

    @Autowired
    public LicenseController(final LicenseInstallService licenseInstallService,
                             final LicenseService licenseService,
                             final RepositoryService repositoryService) {
        this.licenseInstallService = licenseInstallService;
        this.licenseService = licenseService;
        this.repositoryService = repositoryService;
    }

    @GET
    public LicenseInfo getLicenseInfo() {
        final LicenseInfo licenseInfo = new LicenseInfo();
        // Validation runs first, so the license is read only after it passes, and licensedTo is
        // set only on this success path.
        try {
            licenseService.validate();
            final License license = licenseService.getLicense();
            if (license.getStringValue(LicenseProperty.LICENSED_TO).equals(BOOTSTRAP_LICENSE_LICENSEE)) {
                licenseInfo.setLicense("BOOTSTRAP");
            } else {
                licenseInfo.setLicense("OK");
            }
            licenseInfo.setLicensedTo(license.getStringValue(LicenseProperty.LICENSED_TO));
        } catch (LicensePeriodExpiredException e) {
            LOG.debug("License is expired", e);
            licenseInfo.setLicense("EXPIRED");
        } catch (Exception e) {
            LOG.debug("Could not validate license", e);
            licenseInfo.setLicense("OTHER_INVALID");
        }
        return licenseInfo;
    }

    @GET
    @Path("reload")
    public Response reload() {
        // On success it returns 200 with no body, and any exception is logged and mapped to 500.
        try {
            LOG.info("Reloading license");
            licenseService.reload();
            LOG.info("License reloaded");
            return Response.status(Response.Status.OK).build();
        } catch(Exception e) {
            LOG.error("License reload failed", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @POST
    public Response requestAndInstallLicense(final Map<String, Object> registrationForm) throws Exception {
        LOG.debug("requestAndInstallLicense: received post: {}", registrationForm);
        try {
            // A refused or failing check returns 500 before the form is parsed.
            licenseInstallService.verifyCanInstallNewLicense();
        } catch (Exception e) {
            LOG.debug("Exception during verifying license.", e);
            return Response.status(SC_INTERNAL_SERVER_ERROR).build();
        }

        RegistrationInfo registrationInfo;
        try {
            // Missing or malformed form fields surface as an IllegalArgumentException or a
            // NullPointerException and map to 400.
            registrationInfo = RegistrationInfo.fromRegistrationForm(registrationForm);
        } catch (IllegalArgumentException | NullPointerException ex) {
            LOG.debug("Validation error on registration form. ", ex);
            return Response.status(SC_BAD_REQUEST).build();
        }

        // Exceptions from downloading or installing are not caught here and propagate to the
        // JAX-RS runtime.
        licenseInstallService.downloadAndInstallLicense(XL_TESTVIEW_PRODUCT_NAME, registrationInfo);

        return Response.ok().build();
    }
}
