/*
 * Declares JAX-RS endpoints at "workers" that read and write XML or JSON for listing, shutting
 * down and removing workers.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.WorkerInfo;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Worker services.
 *
 * @remarks
 * <dl>
 *  <dt>URI</dt><dd>/workers</dd>
 * 	<dt>Methods</dt>
 *  <dd>GET</dd>
 *  <dd>PUT /&lt;workerId&gt;/shutdown</dd>
 *  <dd>DELETE</dd>
 *  <dd>DELETE /&lt;workerId&gt;</dd>
 * </dl>
 */
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Path("workers")
public interface WorkersService {

	// A DELETE on the collection root shuts down every worker named by a repeated "worker" query
	// parameter. The ids arrive as strings here, while the single-worker endpoints take Integer.
	@DELETE
	void shutdownWorkers(@QueryParam("worker") List<String> workerId);

	// The workerId path segment must convert to an Integer for this resource to match.
	@PUT
	@Path("{workerId}/shutdown")
	void shutdownWorker(@PathParam("workerId") Integer workerId);

	// Shares its path with the shutdown endpoint but uses DELETE, which removes the worker rather
	// than stopping it.
	@DELETE
	@Path("{workerId}")
	void removeWorker(@PathParam("workerId") Integer workerId);

	// Pages and orders the worker list through the Paging bean and the "order" query parameter.
	@GET
	List<WorkerInfo> listWorkers(@BeanParam Paging paging, @QueryParam("order") final Ordering ordering);
}
