/*
 * Declares a JAX-RS contract for user profiles under user/profiles, answering in XML or JSON; a
 * single profile is read or written by its username path segment, and the collection endpoint
 * filters, pages and orders the list.
 */
package com.torrotro.deployit.core.api;

import ai.digital.deploy.sql.model.AddUserProfile;
import ai.digital.deploy.sql.model.UserProfileView;

import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.security.model.XldUserProfile;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.springframework.web.bind.annotation.RequestBody;

@Path("user/profiles")
@Produces({ "application/xml", "application/json" })
public interface XldUserProfileService {

    // When the credentials query parameter is absent, JAX-RS supplies true.
    @GET
    @Path("{username}")
    UserProfileView getUserProfile(@PathParam("username") String username,
            @QueryParam("credentials") @DefaultValue("true") Boolean credentials);

    @PUT
    @Path("{username}")
    void createOrUpdateUserProfile(@PathParam("username") String username,
            @RequestBody AddUserProfile addUserProfile);

    // Each filter is its own optional query parameter, and the paging fields are gathered from the
    // request through BeanParam.
    @GET
    List<XldUserProfile> listAllUserProfiles(
            @QueryParam("username") String username,
            @QueryParam("fullName") String fullName,
            @QueryParam("email") String email,
            @BeanParam Paging paging,
            @QueryParam("order") Ordering orderBy
    );

}
