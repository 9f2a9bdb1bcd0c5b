package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.ControlService;
import com.torrotro.deployit.engine.api.dto.Control;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.service.controltask.ControlTaskService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/** Control tasks of configuration items: a prepared control becomes a task of the engine, owned by the caller and not started yet. */
@Controller
public class ControlResource extends AbstractSecuredResource implements ControlService {

    @Autowired
    private ControlTaskService controlTaskService;

    @Override
    public Control prepare(String controlName, String id) {
        checkPermission(DeployitPermissions.CONTROLTASK_EXECUTE);
        try {
            return controlTaskService.prepare(controlName, id);
        } catch (IllegalArgumentException e) {
            throw new Checks.IncorrectArgumentException("%s", e.getMessage());
        }
    }

    @Override
    @Workdir(prefix = "control")
    public String createTask(Control control) {
        checkPermission(DeployitPermissions.CONTROLTASK_EXECUTE);
        return WorkDirTemplate.cleanOnException(workDir -> controlTaskService.create(control, Permissions.getAuthentication(), workDir));
    }
}
