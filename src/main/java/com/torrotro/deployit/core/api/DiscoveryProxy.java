/*
 * Client interface for discovery: one POST sends a configuration item as XML to
 * /discovery/discover and reads the reply as a ConfigurationItemDtos list.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.ConfigurationItemDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDtos;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.ClientResponseType;

import static javax.ws.rs.core.MediaType.APPLICATION_XML;

@Path("/discovery")
@Consumes(APPLICATION_XML)
public interface DiscoveryProxy  {

	@Path("discover")
    @POST
	@ClientResponseType(entityType = ConfigurationItemDtos.class)
    public Response discover(ConfigurationItemDto configurationItem);
}
