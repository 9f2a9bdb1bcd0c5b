package com.torrotro.deployit.booter.remote.resteasy;

import com.torrotro.deployit.core.api.dto.FullTaskInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;

import org.apache.commons.io.IOUtils;

/**
 * The server answers the creation of a task with the task's id alone; the client reads it as the
 * FullTaskInfo of that task (its id), which deployit.startTask/startTaskAndWait take.
 */
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_PLAIN})
public class TaskIdReader implements MessageBodyReader<FullTaskInfo> {

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type == FullTaskInfo.class;
    }

    @Override
    public FullTaskInfo readFrom(Class<FullTaskInfo> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                                 MultivaluedMap<String, String> headers, InputStream in) throws IOException {
        FullTaskInfo info = new FullTaskInfo();
        info.setId(IOUtils.toString(in, StandardCharsets.UTF_8).trim());
        return info;
    }
}
