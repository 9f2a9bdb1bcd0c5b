package com.torrotro.deployit.core.api;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlplatform.documentation.PublicApiRef;

import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * IDs may contain slashes because the ID template matches ".+"; the last path segment is always
 * read as forceSave. Both methods take the same path and differ only in HTTP method.
 */
@Path("/credential")
@PublicApiRef
public interface CredentialService {

	/**
	 * Creates a new credential ConfigurationItem.
	 *
	 * @param id ID of the new ConfigurationItem
	 * @param forceSave whether to save the credentials without validating them
	 * @param ci the new item
	 */
	@POST
	@Path("ci/{ID:.+}/{forceSave}")
	void create(@PathParam("ID") String id, @PathParam("forceSave") boolean forceSave, ConfigurationItem ci);

	/**
	 * Updates an existing credential ConfigurationItem. This works the same as {@link #create}.
	 *
	 * @param id ID of the ConfigurationItem
	 * @param forceSave whether to save the credentials without validating them
	 * @param ci the item to update
	 */
	@PUT
	@Path("ci/{ID:.+}/{forceSave}")
	void update(@PathParam("ID") String id, @PathParam("forceSave") boolean forceSave, ConfigurationItem ci);
}
