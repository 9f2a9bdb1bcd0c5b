package com.torrotro.deployit.core.api;

import com.torrotro.deployit.security.model.GeneralSetting;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/** The server's general settings (header colour, instance name, logo): read by anyone, changed by an admin. */
@Path("/settings/general")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public interface GeneralSettingResource {
    @GET
    GeneralSetting getGeneralSettings();

    @PUT
    GeneralSetting updateGeneralSetting(GeneralSetting generalSetting);
}
