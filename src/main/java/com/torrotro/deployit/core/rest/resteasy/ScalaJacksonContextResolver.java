package com.torrotro.deployit.core.rest.resteasy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.scala.DefaultScalaModule$;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

/** The JSON mapper of the REST API, which also reads and writes Scala case classes (e.g. GeneralSetting). */
@Provider
@Component
public class ScalaJacksonContextResolver implements ContextResolver<ObjectMapper> {
    private final ObjectMapper mapper = new ObjectMapper().registerModule(DefaultScalaModule$.MODULE$);

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return mapper;
    }
}
