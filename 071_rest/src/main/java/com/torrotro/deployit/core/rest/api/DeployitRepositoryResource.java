/*
 * Chooses the permission a repository delete needs: ids covered by the import-removal permission
 * are checked against it, and all other ids against repository edit rights.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import org.springframework.stereotype.Controller;

@Controller
public class DeployitRepositoryResource extends RepositoryResource {

    @Override
    protected void checkDeletePermission(final String id) {
        if (DeployitPermissions.IMPORT_REMOVE.isApplicableTo(id) ) {
            checkPermission(DeployitPermissions.IMPORT_REMOVE, id);
        } else {
            checkPermission(PlatformPermissions.EDIT_REPO, id);
        }
    }

}
