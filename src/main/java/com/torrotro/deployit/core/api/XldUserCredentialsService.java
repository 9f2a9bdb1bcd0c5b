/*
 * Declares the JAX-RS contract for one user's credentials under user/credentials/{username},
 * answering in XML or JSON. Callers can list them, fetch the one reached through the default
 * subpath, create an entry with POST or change one with PUT. Both write methods return an
 * identifier wrapped in IdDto<Long>.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.AddUserCredentials;
import com.torrotro.deployit.core.api.dto.IdDto;
import com.torrotro.deployit.core.api.dto.UpdateUserCredentials;
import com.torrotro.deployit.core.api.dto.UserCredentialsView;

import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.web.bind.annotation.RequestBody;

@Path("user/credentials")
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
public interface XldUserCredentialsService {

	@GET
	@Path("{username}")
	Set<UserCredentialsView> listUserCredentials(@PathParam("username") String username);

    // The literal default segment sits below {username}, so a GET on user/credentials/u1/default
    // reaches this method and not the list.
    @GET
    @Path("{username}/default")
    UserCredentialsView getDefaultUserCredentials(@PathParam("username") String username);

	@POST
	@Path("{username}")
	IdDto<Long> saveUserCredentials(@PathParam("username") String username, @RequestBody AddUserCredentials credentials);

    // Uses the same path as the POST above, so only the HTTP method separates an update from a
    // creation.
    @PUT
    @Path("{username}")
    IdDto<Long> updateUserCredentials(@PathParam("username") String username, @RequestBody UpdateUserCredentials credentials);
}
