/*
 * Declares the JAX-RS resource under /tokens for listing, creating, resolving and deleting
 * personal access tokens, exchanging XML or JSON.
 */
package com.torrotro.deployit.core.api;

import ai.digital.deploy.sql.model.CreatePersonalAccessTokenForm;
import ai.digital.deploy.sql.model.UserTokensView;

import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import org.springframework.web.bind.annotation.RequestBody;

/** Service for accessing user tokens.
 */
@Path("/tokens")
@Consumes({"application/xml", "application/json"})
@Produces({"application/xml", "application/json"})
public interface XldUserTokenService {

    // Lists tokens across users, with paging, one ordering and an optional tokenNote filter that
    // is null when omitted.
    @GET
    @Path("/users")
    UserTokensView getUserTokens(@BeanParam Paging paging,
                                 @QueryParam("order") Ordering order,
                                 @QueryParam("tokenNote") String tokenNote);

    @GET
    @Path("/users/{username}")
    UserTokensView getTokensForUsername(@PathParam("username") String username,
                                        @BeanParam Paging paging,
                                        @QueryParam("order") Ordering order,
                                        @QueryParam("tokenNote") String tokenNote);

    // The raw token travels as a path segment, and only the owning username comes back as a
    // String.
    @GET
    @Path("/users/token/{token}")
    String getUsernameForToken(@PathParam("token") String rawToken);

    // Shares /users with getUserTokens but is selected by POST; the form is the request entity.
    @POST
    @Path("/users")
    UserTokensView generateUserToken(@RequestBody CreatePersonalAccessTokenForm tokenParam);

    // ciId binds as an Integer, so a non-numeric segment fails conversion before the method runs;
    // deleteUserTokenByCiId takes the same id without a username.
    @DELETE
    @Path("/users/{username}/{ciId}")
    void deleteUserTokenByUsernameAndCiId(@PathParam("username") String username, @PathParam("ciId") Integer ciId);

    @DELETE
    @Path("/users/{ciId}")
    void deleteUserTokenByCiId(@PathParam("ciId") Integer ciId);
}
