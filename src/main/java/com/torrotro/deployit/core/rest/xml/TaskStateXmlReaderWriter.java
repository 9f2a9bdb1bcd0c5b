package com.torrotro.deployit.core.rest.xml;

import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskPackageDependency;
import com.torrotro.deployit.engine.api.execution.TaskState;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A task's state as XML (the /task resource's answer to the CLI): {@code <task id="" state="" owner="" failures="">} with
 * {@code description}, the dates (ISO-8601) that are set and {@code <metadata><entry key="">}. The client reads it back.
 */
@Component
@Provider
@Consumes(MediaType.APPLICATION_XML)
@Produces(MediaType.APPLICATION_XML)
public class TaskStateXmlReaderWriter implements MessageBodyReader<TaskState>, MessageBodyWriter<TaskState> {

    @Override
    public boolean isWriteable(Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType) {
        return TaskState.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(TaskState t, Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    @Override
    public void writeTo(TaskState t, Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> headers, OutputStream out) {
        try {
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            w.writeStartDocument("UTF-8", "1.0");
            w.writeStartElement("task");
            w.writeAttribute("id", t.getId());
            w.writeAttribute("state", t.getState().name());
            if (t.getOwner() != null) w.writeAttribute("owner", t.getOwner());
            w.writeAttribute("failures", String.valueOf(t.getFailureCount()));
            text(w, "description", t.getDescription());
            text(w, "scheduledDate", t.getScheduledDate());
            text(w, "startDate", t.getStartDate());
            text(w, "completionDate", t.getCompletionDate());
            w.writeStartElement("metadata");
            for (Map.Entry<String, String> e : t.getMetadata().entrySet()) {
                w.writeStartElement("entry");
                w.writeAttribute("key", e.getKey());
                w.writeCharacters(String.valueOf(e.getValue()));
                w.writeEndElement();
            }
            w.writeEndElement();
            w.writeEndElement();
            w.writeEndDocument();
            w.flush();
        } catch (XMLStreamException e) {
            throw new IllegalStateException("Cannot write the task as XML", e);
        }
    }

    private static void text(XMLStreamWriter w, String name, Object value) throws XMLStreamException {
        if (value == null) return;
        w.writeStartElement(name);
        w.writeCharacters(value.toString());
        w.writeEndElement();
    }

    @Override
    public boolean isReadable(Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type == TaskState.class;
    }

    @Override
    public TaskState readFrom(Class<TaskState> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType,
                              MultivaluedMap<String, String> headers, InputStream in) {
        Element task;
        try {
            task = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a task: " + e.getMessage(), e);
        }
        Map<String, String> metadata = new LinkedHashMap<>();
        NodeList entries = task.getElementsByTagName("entry");
        for (int i = 0; i < entries.getLength(); i++) metadata.put(((Element) entries.item(i)).getAttribute("key"), entries.item(i).getTextContent());
        return new TaskState() {
            public String getId() { return task.getAttribute("id"); }
            public String getDescription() { return child("description"); }
            public TaskExecutionState getState() { return TaskExecutionState.valueOf(task.getAttribute("state")); }
            public DateTime getScheduledDate() { return date("scheduledDate"); }
            public DateTime getStartDate() { return date("startDate"); }
            public DateTime getCompletionDate() { return date("completionDate"); }
            public int getNrSteps() { return 0; }
            public int getCurrentStepNr() { return 0; }
            public List<Integer> getCurrentStepNrs() { return Collections.emptyList(); }
            public Map<String, String> getMetadata() { return metadata; }
            public int getFailureCount() { return Integer.parseInt(task.getAttribute("failures")); }
            public String getOwner() { return task.hasAttribute("owner") ? task.getAttribute("owner") : null; }
            public List<TaskPackageDependency> getPackageDependencies() { return Collections.emptyList(); }
            private String child(String name) {
                NodeList found = task.getElementsByTagName(name);
                return found.getLength() == 0 ? null : found.item(0).getTextContent();
            }
            private DateTime date(String name) { return child(name) == null ? null : DateTime.parse(child(name)); }
            @Override public String toString() { return getId() + " " + getState(); }
        };
    }
}
