package com.torrotro.deployit.core.api;

import com.torrotro.xlplatform.documentation.PublicApi;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.jboss.resteasy.annotations.providers.jaxb.Wrapped;

/**
 * REST resource under /dsl; generate reads each repeated "folder" query parameter into the list,
 * empty when none is sent, and apply takes the script as a plain-text body.
 */
@Path("/dsl")
@PublicApi
public interface DslApiProxy {

	/**
	 * Generates the DSL
	 *
	 * @param folders List of folders
	 *
	 * @return DSL source code
	 */
	@GET
	@Produces("text/plain")
	@Path("generate")
	@Wrapped(element = "list")
	String generateDsl(@QueryParam("folder") List<String> folders);

	/**
	 * Applies the specified DSL script
	 *
	 * @param dslSource DSL source code
	 */
	@POST
	@Path("apply")
	@Consumes("text/plain")
	void applyDsl(String dslSource);

}
