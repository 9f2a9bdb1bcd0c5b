/*
 * Builds JAX-RS response builders that either tunnel the response or behave normally, depending on
 * the request being handled. getInstance reads the current HttpRequest from the RESTEasy
 * thread-local context and picks the builder. Every static shortcut starts from getInstance, sets
 * a status and sometimes an entity, so callers never choose the builder themselves. Outside a
 * request the context lookup yields null and the regular builder is used.
 */
package com.torrotro.deployit.core.api.resteasy.http.tunnel;

import static javax.ws.rs.core.Response.Status.ACCEPTED;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.CREATED;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.NOT_MODIFIED;
import static javax.ws.rs.core.Response.Status.NO_CONTENT;
import static javax.ws.rs.core.Response.Status.OK;

import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.RuntimeDelegate;

import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates Response(Builder)s for reactive usage, reflecting on a HttpRequest to figure out if
 * a tunnel response is needed.
 */
public class ResponseFactory {
	public static ResponseBuilder getInstance() {
		HttpRequest httpRequest = (HttpRequest) ResteasyProviderFactory.getContextData(HttpRequest.class);

		// A tunnel is chosen only when the want-tunnel header is present with at least one value.
		// An empty value list falls back to the regular builder, as does a missing request.
		if (httpRequest != null && httpRequest.getHttpHeaders().getRequestHeader(HeaderName.WANT_TUNNEL_HEADER.getHeader()) != null && !httpRequest.getHttpHeaders().getRequestHeader(HeaderName.WANT_TUNNEL_HEADER.getHeader()).isEmpty()) {
			logger.debug("Returning TunneledResponseBuilder for {}", httpRequest);
			return new TunneledResponseBuilder();
		}
		logger.debug("Returning regular ResponseBuilder for {}", httpRequest);
		// The regular builder comes from whichever JAX-RS implementation is installed through
		// RuntimeDelegate.
		return RuntimeDelegate.getInstance().createResponseBuilder();
	}

	/**
	 * The shortcuts below call getInstance on every use, so each call returns a fresh builder for
	 * the request active at that moment.
	 */
	public static ResponseBuilder status(Status status) {
		return getInstance().status(status);
	}

	public static ResponseBuilder status(int status) {
		return getInstance().status(status);
	}

	public static ResponseBuilder serverError() {
		return getInstance().status(INTERNAL_SERVER_ERROR);
	}

	public static ResponseBuilder ok(Object o) {
		return getInstance().status(OK).entity(o);
	}

	public static ResponseBuilder ok() {
		return getInstance().status(OK);
	}

	public static ResponseBuilder noContent() {
		return getInstance().status(NO_CONTENT);
	}

	public static ResponseBuilder notModified() {
		return getInstance().status(NOT_MODIFIED);
	}

	public static ResponseBuilder created(Object entity) {
		return getInstance().status(CREATED).entity(entity);
	}
	
	public static ResponseBuilder badRequest(Object entity) {
		return getInstance().status(BAD_REQUEST).entity(entity);
	}
	
	public static ResponseBuilder accepted() {
		return getInstance().status(ACCEPTED);
	}

	private static Logger logger = LoggerFactory.getLogger(ResponseFactory.class);
}
