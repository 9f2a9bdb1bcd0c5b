/*
 * Implements a JAX-RS ResponseBuilder that records status, entity and headers in a
 * TunneledResponse object and sends that object as the entity of a plain 200 response. Headers go
 * to two places: the real server-side header map, and the tunneled object the client reads. The
 * entity is turned into a string when it is set, either as a JAXB XML fragment or through
 * toString. JAXB contexts are cached per class in a static computing map that all instances share.
 */
package com.torrotro.deployit.core.api.resteasy.http.tunnel;

import com.google.common.base.Function;
import com.google.common.collect.MapMaker;

import java.io.StringWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Variant;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.resteasy.core.Headers;
import org.jboss.resteasy.core.ServerResponse;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.jboss.resteasy.util.DateUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a ResponseBuilder that can serialize / de-serialize to the client side.
 */
public class TunneledResponseBuilder extends ResponseBuilder {
	/**
	 * Holds the status, entity string and headers that travel inside the response body.
	 */
	private TunneledResponse tunneledResponse = new TunneledResponse();
	/**
	 * Real HTTP headers that go out with the ServerResponse built in build().
	 */
	private Headers<Object> metadata = new Headers<Object>(); // headers, server side

	@Override
	public Response build() {
		// The HTTP status line is fixed at 200. A status set through status() is carried only
		// inside the tunneled object.
		return new ServerResponse(tunneledResponse,200,metadata);
	}

	@Override
	public ResponseBuilder clone() {
		TunneledResponseBuilder answer = new TunneledResponseBuilder();
		// The clone points to the same TunneledResponse, so status or entity changes on either
		// builder show in both. Only the server-side header map is copied.
		answer.tunneledResponse = this.tunneledResponse;
		answer.metadata.putAll(this.metadata);
		return answer;
	}

	@Override
	public ResponseBuilder status(int status) {
		logger.debug("Setting status: {}", status);
		tunneledResponse.setStatus(status);
		return this;
	}

	@Override
	public ResponseBuilder entity(Object entity) {
		logger.trace("Setting entity: {}", entity);
		
		// A null entity returns early and keeps any entity set before.
		if (entity == null) {
			return this;
		}
		// Classes annotated with XmlRootElement are marshalled to XML. Any other class is stored
		// as its toString result.
		if (entity.getClass().getAnnotation(XmlRootElement.class) != null) {
			StringWriter w = new StringWriter();
			try {
				Marshaller createMarshaller = CONTEXT_MAP.get(entity.getClass()).createMarshaller();
				// Fragment mode leaves out the XML declaration, so the string can sit inside the
				// tunneled document.
				createMarshaller .setProperty(Marshaller.JAXB_FRAGMENT, true);
				createMarshaller.marshal(entity, w);
			} catch (JAXBException e) {
				// Marshalling failures are rethrown unchecked, so callers building responses need
				// no checked handling.
				throw new IllegalArgumentException("Could not marshal: " + entity, e);
			}
			tunneledResponse.setEntity(w.toString());
		} else {
			tunneledResponse.setEntity(entity.toString());
		}

		return this;
	}

	@Override
	public ResponseBuilder type(MediaType type) {
		return addSingleHeader("Content-Type", type);
	}

	@Override
	public ResponseBuilder type(String type) {
		return addSingleHeader("Content-Type", type);
	}

	@Override
	public ResponseBuilder variant(Variant v) {
		if (v.getMediaType() != null) {
			type(v.getMediaType());
		}
		if (v.getLanguage() != null) {
			this.language(v.getLanguage());
		}
		// Encoding goes only to the server-side headers, not into the tunneled object, unlike
		// media type and language.
		if (v.getEncoding() != null) {
			this.metadata.putSingle("Content-Encoding", v.getEncoding());
		}
		return this;
	}

	@Override
	public ResponseBuilder variants(List<Variant> list) {
		// Throws for any input, so callers must use variant() with a single Variant instead.
		throw new UnsupportedOperationException("Ask Pat");
	}

	@Override
	public ResponseBuilder language(String language) {
		return addSingleHeader("Content-Language", language);
	}

	@Override
	public ResponseBuilder language(Locale locale) {
		return addSingleHeader("Content-Language", locale);
	}

	@Override
	public ResponseBuilder location(URI uri) {
		// Relative URIs are made absolute against the current request before they are stored.
		URI absolute = absolutize(uri);
		return addSingleHeader("Location", absolute);
	}

	@Override
	public ResponseBuilder contentLocation(URI uri) {
		URI absolute = absolutize(uri);
		return addSingleHeader("Content-Location", absolute);
	}

	// Resolves a relative URI against the base URI of the current request, if there is one
	private URI absolutize(URI uri) {
		// Absolute URIs, and any URI when no request is in context, are returned unchanged.
		if (!uri.isAbsolute() && ResteasyProviderFactory.getContextData(HttpRequest.class) != null) {
			String uriString = uri.toString();
			if (uriString.startsWith("/")) {
				uriString = uriString.substring(1);
			}
			uri =	((HttpRequest)ResteasyProviderFactory.getContextData(HttpRequest.class)).getUri().getBaseUri().resolve(uriString);
		}
		return uri;
	}

	@Override
	public ResponseBuilder tag(EntityTag tag) {
		return addSingleHeader("ETag", tag);
	}

	@Override
	public ResponseBuilder tag(String tag) {
		return addSingleHeader("ETag", tag);
	}

	@Override
	public ResponseBuilder lastModified(Date lastModified) {
		// The date is turned into an HTTP date string before it is stored, so the tunneled object
		// holds text, not a Date.
		return addSingleHeader("Last-Modified", DateUtil.formatDate(lastModified));
	}

	@Override
	public ResponseBuilder cacheControl(CacheControl cacheControl) {
		return addSingleHeader("Cache-Control", cacheControl);
	}

	@Override
	public ResponseBuilder expires(Date expires) {
		// Formatted as an HTTP date, like lastModified.
		return addSingleHeader("Expires", DateUtil.formatDate(expires));
	}

	@Override
	public ResponseBuilder header(String name, Object value) {
		// Unlike the typed setters, this adds to any earlier values of the same header rather than
		// replacing them.
		return addHeader(name, value);
	}

	@Override
	public ResponseBuilder cookie(NewCookie... cookies) {
		logger.debug("Setting cookies: {}", cookies);
		// A null array clears every Set-Cookie header. Cookies go only to the server-side headers,
		// not the tunneled object.
		if (cookies == null) {
			metadata.remove("Set-Cookie");
			return this;
		}
		for (NewCookie cookie : cookies) {
			metadata.add("Set-Cookie", cookie);
		}
		return this;
	}

	private ResponseBuilder addSingleHeader(String name, Object value) {
		logger.debug("Adding header: {}: {}", name, value);
		// putSingle replaces any earlier values, so repeated calls keep only the last value, in
		// both header stores.
		metadata.putSingle(name, value);
		tunneledResponse.addSingleHeader(name, value);
		return this;
	}

	private ResponseBuilder addHeader(String name, Object value) {
		logger.debug("Adding header: {}: {}", name, value);
		// Appends the value, so a header named twice carries both values in both stores.
		metadata.add(name, value);
		tunneledResponse.addHeader(name, value);
		return this;
	}
	
	/**
	 * Builds a JAXBContext the first time a class is looked up, then reuses it. Creation failures
	 * surface as RuntimeException from get.
	 */
	private static final Map<Class<?>, JAXBContext> CONTEXT_MAP = new MapMaker().makeComputingMap(new Function<Class<?>, JAXBContext>() {
		@Override
		public JAXBContext apply(Class<?> clazz) {
			try {
				return JAXBContext.newInstance(clazz);
			} catch (JAXBException e) {
				throw new RuntimeException(e);
			}
		}
	});
	private static final Logger logger = LoggerFactory.getLogger(TunneledResponseBuilder.class);
}
