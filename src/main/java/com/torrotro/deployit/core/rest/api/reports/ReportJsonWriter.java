/*
 * JAX-RS body writer that turns a Report or a Stream of ReportLine into UTF-8 JSON with
 * JsonWriter. Both paths share lines, which writes an array of objects built from each line's
 * values.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.dto.ReportLine;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

/** JSON of the report resources' answers: a report as {"lines": [...]}, a stream of report lines as an array; a line is an object of its values. */
@Component
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class ReportJsonWriter implements MessageBodyWriter<Object> {

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Accepts any Report subtype, or a Stream whose declared type argument is exactly
        // ReportLine; a raw Stream or a wildcard argument is not accepted.
        return Report.class.isAssignableFrom(type) || Stream.class.isAssignableFrom(type) && genericType instanceof ParameterizedType
                && ((ParameterizedType) genericType).getActualTypeArguments()[0] == ReportLine.class;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void writeTo(Object entity, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        // UTF-8 is used whatever charset the media type names.
        Writer out = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
        JsonWriter w = new JsonWriter(out);
        if (entity instanceof Report) {
            w.object().key("lines");
            // The report's lines are cast to the ReportLine DTO so that both branches can share
            // lines.
            lines(w, ((Report) entity).getLines().stream().map(ReportLine.class::cast).iterator());
            w.endObject();
        } else {
            // Try-with-resources closes the stream once it has been written, running its close
            // handlers.
            try (Stream<ReportLine> lines = (Stream<ReportLine>) entity) {
                lines(w, lines.iterator());
            }
        }
        // Flushing pushes the buffered characters to the entity stream, which is not closed here.
        out.flush();
    }

    private static void lines(JsonWriter w, Iterator<ReportLine> lines) {
        w.array();
        lines.forEachRemaining(line -> {
            w.object();
            for (Map.Entry<String, Object> e : line.getValues().entrySet()) {
                // Keys are written in the order the line's values map iterates.
                w.key(e.getKey()).value(e.getValue());
            }
            w.endObject();
        });
        w.endArray();
    }
}
