/*
 * Declares a JAX-RS resource at the relative path user/profiles that reads and writes one user's
 * profile, answering in XML or JSON. Both methods pick the profile by the username path segment.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.AddUserProfile;
import com.torrotro.deployit.core.api.dto.UserProfileView;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.web.bind.annotation.RequestBody;

@Path("user/profiles")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public interface XldUserProfileService {

    // If the credentials query parameter is left out it defaults to true.
    @GET
    @Path("{username}")
    UserProfileView getUserProfile(@PathParam("username") String username, @QueryParam("credentials") @DefaultValue("true") Boolean retrieveUserCredentials);

    // Shares its path with the GET, so the same URL reads and writes a profile.
    @PUT
    @Path("{username}")
    void createOrUpdateUserProfile(@PathParam("username") String username, @RequestBody AddUserProfile addUserProfile);

}
