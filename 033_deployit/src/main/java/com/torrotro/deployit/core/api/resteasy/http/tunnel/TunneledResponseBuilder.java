/*
 * Builds JAX-RS responses that tunnel the real outcome through the body. Status, entity text and
 * headers are written into a TunneledResponse, and most header setters also mirror their values
 * into a metadata map for the outer response through addSingleHeader or addHeader. build() wraps
 * the tunneled object in a RESTEasy ServerResponse with the outer status fixed at 200, so the
 * requested status is carried only inside the tunneled body.
 */
package com.torrotro.deployit.core.api.resteasy.http.tunnel;

import java.io.StringWriter;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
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

public class TunneledResponseBuilder extends Response.ResponseBuilder {
    /**
     * Holds what the caller asks to send: the status, the entity as a string, and the headers.
     */
    private TunneledResponse tunneledResponse = new TunneledResponse();
    /**
     * Headers of the outer HTTP response, handed to ServerResponse in build().
     */
    private Headers<Object> metadata = new Headers<Object>();

    @Override
    public Response build() {
        // The outer status is 200 whatever status() was given; the requested status lives only
        // inside tunneledResponse.
        return new ServerResponse(tunneledResponse, 200, metadata);
    }

    @Override
    public Response.ResponseBuilder clone() {
        TunneledResponseBuilder trb = new TunneledResponseBuilder();
        // The clone shares the same TunneledResponse object, so status, entity and tunneled
        // headers set through either builder show up in both; only the metadata map is copied.
        trb.tunneledResponse = this.tunneledResponse;
        trb.metadata.putAll(metadata);
        return trb;
    }

    @Override
    public Response.ResponseBuilder status(int status) {
        if (logger.isDebugEnabled()) logger.debug("Setting status: {}", status);
        tunneledResponse.setStatus(status);
        return this;
    }

    @Override
    public Response.ResponseBuilder entity(Object entity) {
        if (logger.isDebugEnabled()) logger.debug("Setting entity: {}", entity);
        // A null entity leaves any earlier entity in place rather than clearing it.
        if (entity == null) return this;
        // Classes annotated with XmlRootElement are marshalled to XML text; anything else is
        // stored through toString().
        if (entity.getClass().getAnnotation(XmlRootElement.class) != null) {
            StringWriter writer = new StringWriter();
            JAXBContext jaxbContext;
            try {
                jaxbContext = JAXBContext.newInstance(entity.getClass());
                Marshaller marshaller = jaxbContext.createMarshaller();
                // Fragment mode leaves out the XML declaration, so the stored text is just the
                // element.
                marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
                marshaller.marshal(entity, writer);
            } catch (JAXBException e) {
                // A marshalling failure surfaces as IllegalArgumentException, with the
                // JAXBException as its cause.
                throw new IllegalArgumentException("Could not marshal: " + entity, e);
            }

            tunneledResponse.setEntity(writer.toString());
        } else {
            tunneledResponse.setEntity(entity.toString());
        }

        return this;
    }

    @Override
    public Response.ResponseBuilder type(MediaType type) {
        return addSingleHeader(HttpHeaders.CONTENT_TYPE, type);
    }

    @Override
    public Response.ResponseBuilder type(String type) {
        return addSingleHeader(HttpHeaders.CONTENT_TYPE, type);
    }

    @Override
    public Response.ResponseBuilder variant(Variant variant) {
        if (variant.getMediaType() != null) {
            type(variant.getMediaType());
        }
        if (variant.getLanguage() != null) {
            language(variant.getLanguage());
        }
        if (variant.getEncoding() != null) {
            // The encoding goes only into metadata, not into the tunneled response, unlike type
            // and language.
            metadata.putSingle(HttpHeaders.CONTENT_ENCODING, variant.getEncoding());
        }
        return this;
    }

    @Override
    public Response.ResponseBuilder variants(List<Variant> variants) {
        throw new UnsupportedOperationException("Ask Pat");
    }

    @Override
    public Response.ResponseBuilder language(String language) {
        return addSingleHeader(HttpHeaders.CONTENT_LANGUAGE, language);
    }

    @Override
    public Response.ResponseBuilder language(Locale language) {
        return addSingleHeader(HttpHeaders.CONTENT_LANGUAGE, language);
    }

    @Override
    public Response.ResponseBuilder location(URI location) {
        return addSingleHeader(HttpHeaders.LOCATION, absolutize(location));
    }

    @Override
    public Response.ResponseBuilder contentLocation(URI location) {
        return addSingleHeader(HttpHeaders.CONTENT_LOCATION, absolutize(location));
    }

    /**
     * Turns a relative URI into one under the current request's base URI. When the URI is already
     * absolute, or no HttpRequest is in the RESTEasy context, it is returned unchanged.
     */
    private URI absolutize(URI location) {
        if (!location.isAbsolute() && ResteasyProviderFactory.getContextData(HttpRequest.class) != null) {
            String path = location.toString();
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            final URI baseUri = ResteasyProviderFactory.getContextData(HttpRequest.class).getUri().getBaseUri();
            location = baseUri.resolve(path);
        }
        return location;
    }

    @Override
    public Response.ResponseBuilder tag(EntityTag tag) {
        return addSingleHeader(HttpHeaders.ETAG, tag);
    }

    @Override
    public Response.ResponseBuilder tag(String tag) {
        return addSingleHeader(HttpHeaders.ETAG, tag);
    }

    @Override
    public Response.ResponseBuilder lastModified(Date lastModified) {
        return addSingleHeader(HttpHeaders.LAST_MODIFIED, DateUtil.formatDate(lastModified));
    }

    @Override
    public Response.ResponseBuilder cacheControl(CacheControl cacheControl) {
        return addSingleHeader(HttpHeaders.CACHE_CONTROL, cacheControl);
    }

    @Override
    public Response.ResponseBuilder expires(Date expires) {
        return addSingleHeader(HttpHeaders.EXPIRES, DateUtil.formatDate(expires));
    }

    @Override
    public Response.ResponseBuilder header(String name, Object value) {
        return addHeader(name, value);
    }

    @Override
    public Response.ResponseBuilder cookie(NewCookie... cookies) {
        if (logger.isDebugEnabled()) logger.debug("Setting cookies: {}", cookies);
        // Passing null removes every Set-Cookie header; otherwise each cookie is appended to those
        // already present. Cookies are recorded only in metadata, not in the tunneled response.
        if (cookies == null) {
            metadata.remove(HttpHeaders.SET_COOKIE);
            return this;
        }
        for (NewCookie cookie : cookies) {
            metadata.add(HttpHeaders.SET_COOKIE, cookie);
        }
        return this;
    }

    /**
     * putSingle replaces earlier values for the header, so calling type() twice keeps only the
     * last content type. The value is written to both metadata and the tunneled response.
     */
    private Response.ResponseBuilder addSingleHeader(String headerName, Object headerValue) {
        if (logger.isDebugEnabled()) logger.debug("Adding header: {}: {}", headerName, headerValue);
        metadata.putSingle(headerName, headerValue);
        tunneledResponse.addSingleHeader(headerName, headerValue);
        return this;
    }

    /**
     * Appends rather than replaces, so repeated header() calls with the same name accumulate
     * values in both places.
     */
    private Response.ResponseBuilder addHeader(String headerName, Object headerValue) {
        if (logger.isDebugEnabled()) logger.debug("Adding header: {}: {}", headerName, headerValue);
        metadata.add(headerName, headerValue);
        tunneledResponse.addHeader(headerName, headerValue);
        return this;
    }

    private static final Logger logger = LoggerFactory.getLogger(TunneledResponseBuilder.class);
}
