/*
 * Declares a JAX-RS resource contract that returns one user's profile from
 * user/profiles/{username} as XML or JSON.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.UserProfileView;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("user/profiles")
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
public interface XldUserProfileService {

	// If the credentials query parameter is absent, JAX-RS binds it as true through the default
	// value.
	@GET
	@Path("{username}")
	UserProfileView getUserProfile(@PathParam("username") String username, @QueryParam("credentials") @DefaultValue("true") Boolean credentials);
}
