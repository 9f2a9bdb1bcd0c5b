/*
 * Lets resource methods take Joda DateTime and LocalDate parameters. getConverter returns one of
 * two shared, stateless converters by exact raw type, and null for any other type so that other
 * providers are asked. Both converters read an absent or empty value as null and write values back
 * with Joda's toString.
 */
package com.torrotro.deployit.core.rest.resteasy;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;
import javax.ws.rs.ext.Provider;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.springframework.stereotype.Component;

/** Reads Joda DateTime and LocalDate query and path parameters in ISO 8601 ("2024-05-01T12:00:00.000+02:00", "2024-05-01"). */
@Provider
@Component
public class JodaDateTimeParamConverterProvider implements ParamConverterProvider {

    private static final ParamConverter<DateTime> CONVERTER = new ParamConverter<DateTime>() {
        @Override
        public DateTime fromString(String value) {
            // Text that is not a valid ISO date-time makes DateTime.parse throw
            // IllegalArgumentException.
            return value == null || value.isEmpty() ? null : DateTime.parse(value);
        }

        @Override
        public String toString(DateTime value) {
            return value == null ? null : value.toString();
        }
    };

    private static final ParamConverter<LocalDate> DATE = new ParamConverter<LocalDate>() {
        @Override
        public LocalDate fromString(String value) {
            return value == null || value.isEmpty() ? null : LocalDate.parse(value);
        }

        @Override
        public String toString(LocalDate value) {
            return value == null ? null : value.toString();
        }
    };

    @Override
    @SuppressWarnings("unchecked")
    public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
        // The match is on the exact class, so a subclass of DateTime gets no converter here.
        return rawType == DateTime.class ? (ParamConverter<T>) CONVERTER : rawType == LocalDate.class ? (ParamConverter<T>) DATE : null;
    }
}
