/*
 * Serves a JSON GET endpoint at /internal/gitops/field-permissions reporting which export fields
 * the current user may edit. Currently it returns only {"includeSecrets": {"editable":
 * true|false}}, with the flag equal to the user's admin status.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.security.permission.PermissionHelper;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Service
@Path("/internal/gitops")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
public class GitOpsExportResource extends AbstractSecuredResource {

    private static final Logger logger = LoggerFactory.getLogger(GitOpsExportResource.class);

    @GET
    @Path("/field-permissions")
    public Map<String, Map<String, Boolean>> getExportFieldPermissions() {
        boolean isAdmin = resolveAdminStatus();
        return Map.of("includeSecrets", Map.of("editable", isAdmin));
    }

    /**
     * Any exception while resolving admin status is logged as a warning and treated as non-admin,
     * so the endpoint answers editable false instead of failing the request.
     */
    private boolean resolveAdminStatus() {
        try {
            return PermissionHelper.isCurrentUserAdmin();
        } catch (Exception e) {
            logger.warn("Failed to resolve admin status", e);
            return false;
        }
    }
}
