/*
 * Builds a JAX-RS response that always goes out with HTTP status 200 and carries a
 * TunneledResponse as its entity; the requested status, the body as text and most headers are
 * written into that TunneledResponse. Each setter returns this for chaining. Headers set through
 * the helpers go both into the RESTEasy metadata sent with the outer response and into the
 * TunneledResponse. Typed setters replace a header's value, while header() and cookie() append to
 * it. Entities annotated with XmlRootElement are turned into XML text through a per-class
 * JAXBContext cache shared by all instances.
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
import java.util.TimeZone;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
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

public class TunneledResponseBuilder extends ResponseBuilder {
    private TunneledResponse tunneledResponse = new TunneledResponse();
    private Headers<Object> metadata = new Headers<Object>();

    @Override
    public Response build() {
        // The outer status is fixed at 200; the status passed to status() travels only inside
        // tunneledResponse.
        return new ServerResponse(tunneledResponse, 200, metadata);
    }

    @Override
    public ResponseBuilder clone() {
        TunneledResponseBuilder trb = new TunneledResponseBuilder();
        // The clone shares this same TunneledResponse instance, while the metadata headers are
        // copied into its own map.
        trb.tunneledResponse = tunneledResponse;
        trb.metadata.putAll(metadata);
        return trb;
    }

    @Override
    public ResponseBuilder status(int status) {
        logger.debug("Setting status: {}", status);
        tunneledResponse.setStatus(status);
        return this;
    }

    /**
     * On the first get for a class, a JAXBContext is created and cached for later calls; a
     * JAXBException while creating it is rethrown as an unchecked RuntimeException.
     */
    private static final Map<Class<?>, JAXBContext> CONTEXT_MAP = new MapMaker().makeComputingMap(new Function<Class<?>, JAXBContext>() {
        @Override
        public JAXBContext apply(Class<?> input) {
            try {
                return JAXBContext.newInstance(input);
            } catch (JAXBException e) {
                throw new RuntimeException(e);
            }
        }
    });

    @Override
    public ResponseBuilder entity(Object entity) {
        logger.trace("Setting entity: {}", entity);
        // A null entity leaves any previously set entity in place.
        if(entity == null) return this;
        if(entity.getClass().getAnnotation(XmlRootElement.class) != null) {
            StringWriter writer = new StringWriter();
            try {
                JAXBContext jaxbContext = CONTEXT_MAP.get(entity.getClass());
                Marshaller marshaller = jaxbContext.createMarshaller();
                // Fragment mode leaves out the XML declaration, so only the element markup is
                // stored as the entity text.
                marshaller.setProperty("jaxb.fragment", true);

                marshaller.marshal(entity, writer);
            } catch (JAXBException e) {
                // A marshalling failure reports the caller's entity as invalid rather than a
                // server fault.
                throw new IllegalArgumentException("Could not marshal: " + entity, e);
            }
            tunneledResponse.setEntity(writer.toString());
        } else {
            tunneledResponse.setEntity(entity.toString());
        }
        return this;
    }
    @Override
    public ResponseBuilder type(MediaType type) {
        return addSingleHeader(HttpHeaders.CONTENT_TYPE, type);
    }

    @Override
    public ResponseBuilder type(String type) {
        return addSingleHeader(HttpHeaders.CONTENT_TYPE, type);
    }

    @Override
    public ResponseBuilder variant(Variant variant) {
        if(variant.getMediaType() != null) type(variant.getMediaType());
        if(variant.getLanguage() != null) language(variant.getLanguage());
        // The encoding is written only to metadata, not to tunneledResponse, unlike type and
        // language.
        if(variant.getEncoding() != null) metadata.putSingle(HttpHeaders.CONTENT_ENCODING, variant.getEncoding());
        return this;
    }

    @Override
    public ResponseBuilder variants(List<Variant> variants) {
        // Always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Ask Marten");
    }

    @Override
    public ResponseBuilder language(String language) {
        return addSingleHeader(HttpHeaders.CONTENT_LANGUAGE, language);
    }

    @Override
    public ResponseBuilder language(Locale language) {
        return addSingleHeader(HttpHeaders.CONTENT_LANGUAGE, language);
    }

    @Override
    public ResponseBuilder location(URI location) {
        return addSingleHeader(HttpHeaders.LOCATION, absolutize(location));
    }

    @Override
    public ResponseBuilder contentLocation(URI location) {
        return addSingleHeader(HttpHeaders.CONTENT_LOCATION, absolutize(location));
    }

    private URI absolutize(URI location) {
        // Absolutize location with request URI
        if (!location.isAbsolute() && ResteasyProviderFactory.getContextData(HttpRequest.class) != null) {
            String path = location.toString();
            // remove starting "/" because it will resolve wrong if the base URI
            // has path segments.
            if (path.startsWith("/"))
                path = path.substring(1);
            URI baseUri = ((HttpRequest) ResteasyProviderFactory.getContextData(HttpRequest.class)).getUri().getBaseUri();
            location = baseUri.resolve(path);
        }
        return location;
    }

    @Override
    public ResponseBuilder tag(EntityTag tag) {
        return addSingleHeader(HttpHeaders.ETAG, tag);
    }

    @Override
    public ResponseBuilder tag(String tag) {
        return addSingleHeader(HttpHeaders.ETAG, tag);
    }

    @Override
    public ResponseBuilder lastModified(Date lastModified) {
        return addSingleHeader(HttpHeaders.LAST_MODIFIED, DateUtil.formatDate(lastModified));
    }

    @Override
    public ResponseBuilder cacheControl(CacheControl cacheControl) {
        return addSingleHeader(HttpHeaders.CACHE_CONTROL, cacheControl);
    }

    @Override
    public ResponseBuilder expires(Date expires) {
        // A new formatter is created on every call. The US locale and GMT zone produce RFC 1123
        // style dates with English day and month names, whatever the default locale is.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return addSingleHeader(HttpHeaders.EXPIRES, format.format(expires));
    }

    @Override
    public ResponseBuilder header(String name, Object value) {
        return addHeader(name, value);
    }

    @Override
    public ResponseBuilder cookie(NewCookie... cookieArray) {
        logger.debug("Setting cookies: {}", cookieArray);
        // A null array clears all Set-Cookie headers; otherwise the cookies are appended after any
        // existing ones.
        if (cookieArray == null) {
            metadata.remove(HttpHeaders.SET_COOKIE);
            return this;
        }
        for (NewCookie cookie : cookieArray) {
            // Cookies are kept only in metadata and are not copied into tunneledResponse.
            metadata.add(HttpHeaders.SET_COOKIE, cookie);
        }
        return this;

    }

    private ResponseBuilder addSingleHeader(String headerName, Object headerValue) {
        logger.debug("Adding header: {}: {}", headerName, headerValue);
        // putSingle replaces any earlier values for the name, so repeated typed calls keep only
        // the last value.
        metadata.putSingle(headerName, headerValue);
        tunneledResponse.addSingleHeader(headerName, headerValue);
        return this;
    }

    private ResponseBuilder addHeader(String headerName, Object headerValue) {
        logger.debug("Adding header: {}: {}", headerName, headerValue);
        // Appends, so calling header() twice with the same name yields two values.
        metadata.add(headerName, headerValue);
        tunneledResponse.addHeader(headerName, headerValue);
        return this;
    }

    private static final Logger logger = LoggerFactory.getLogger(TunneledResponseBuilder.class);
}
