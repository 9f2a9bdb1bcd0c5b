/*
 * Reads and writes deployments, selected deployments and Stitch dry-run requests as JSON bodies;
 * dry runs can be read but not written. Configuration items inside a deployment go through the
 * configuration item reader and writer. Deployables and containers are written as plain id and
 * type pairs, and required deployments nest recursively. Each read shares one read map and one
 * reference queue across the whole document, nested deployments included. References run only
 * after the full deployment is read, so any item can point to any other in the same body.
 */
package com.torrotro.deployit.core.rest.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torrotro.deployit.engine.api.dto.ChangeSetDto;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.api.dto.DryRunDeploymentDto;
import com.torrotro.deployit.engine.api.dto.SelectedDeployment;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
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

import org.springframework.stereotype.Component;

/**
 * A deployment as JSON: {@code id}, {@code deploymentType}, {@code deployedApplication} and {@code deployeds} (configuration
 * items as {@link ConfigurationItemJsonReaderWriter} writes them), {@code deployables} and {@code containers} ({@code id}/{@code type}
 * objects) and {@code requiredDeployments}. A selected deployment is {@code {"selectedDeployableIds": [...], "deployment": {...}}}, a Stitch
 * dry run {@code {"deployment": {...}, "stitchRulesYaml": [...], "changeSet": {"sourceId": ..., "branchName": ...}}} (the change set optional).
 * References between the items of one document resolve to each other, the others as {@link ConfigurationItemJsonReaderWriter}
 * resolves them. A subclass of Deployment (the CLI's core.api.dto.Deployment) is read as that class.
 */
@Component
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class DeploymentJsonReaderWriter implements MessageBodyReader<Object>, MessageBodyWriter<Object> {
    /**
     * One ObjectMapper is shared by all calls.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    public boolean isReadable(Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType) {
        // isAssignableFrom lets subclasses of Deployment through. readFrom then builds the
        // requested subclass reflectively.
        return Deployment.class.isAssignableFrom(type) || type == SelectedDeployment.class || type == DryRunDeploymentDto.class;
    }

    @Override
    public boolean isWriteable(Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType) {
        // DryRunDeploymentDto is missing here, so this writer does not handle it.
        return Deployment.class.isAssignableFrom(type) || type == SelectedDeployment.class;
    }

    @Override
    public long getSize(Object o, Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    @Override
    public void writeTo(Object o, Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> headers, OutputStream out) throws IOException {
        if (o instanceof SelectedDeployment) {
            ObjectNode json = mapper.createObjectNode();
            ((SelectedDeployment) o).getSelectedDeployableIds().forEach(json.withArray("selectedDeployableIds")::add);
            // The deployment is written with the same toJson as a plain one, under the key
            // deployment.
            mapper.writeValue(out, json.set("deployment", toJson(((SelectedDeployment) o).getDeployment())));
            return;
        }
        mapper.writeValue(out, toJson((Deployment) o));
    }

    private static ObjectNode toJson(Deployment d) {
        // The type goes out as the enum constant name, which fromJson reads back with valueOf.
        ObjectNode json = mapper.createObjectNode().put("id", d.getId()).put("deploymentType", d.getDeploymentType().name());
        json.set("deployedApplication", ConfigurationItemJsonReaderWriter.toJson(d.getDeployedApplication()));
        // As with every withArray below, an empty collection leaves its key out. fromJson copes
        // because path on a missing key iterates nothing.
        d.getDeployeds().forEach(ci -> json.withArray("deployeds").add(ConfigurationItemJsonReaderWriter.toJson(ci)));
        d.getDeployables().forEach(id -> json.withArray("deployables").addObject().put("id", id.getId()).put("type", id.getTypeName()));
        d.getContainers().forEach(id -> json.withArray("containers").addObject().put("id", id.getId()).put("type", id.getTypeName()));
        // Required deployments recurse, so each nested object has the full deployment shape.
        d.getRequiredDeployments().forEach(r -> json.withArray("requiredDeployments").add(toJson(r)));
        return json;
    }

    @Override
    public Object readFrom(Class<Object> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType,
                           MultivaluedMap<String, String> headers, InputStream in) throws IOException {
        JsonNode root = mapper.readTree(in);
        // One map and one queue for the whole body, so items in nested required deployments can
        // refer to each other.
        Map<String, ConfigurationItem> read = new LinkedHashMap<>();
        List<Runnable> references = new ArrayList<>();
        // A selected deployment always wraps a plain Deployment, whatever subclass the caller uses
        // elsewhere.
        if (SelectedDeployment.class.equals(type)) {
            List<String> ids = new ArrayList<>();
            root.path("selectedDeployableIds").forEach(id -> ids.add(id.asText()));
            // A missing deployment key yields a missing node. Its deploymentType then has no
            // constant name, and valueOf throws IllegalArgumentException.
            Deployment deployment = fromJson(root.path("deployment"), new Deployment(), read, references);
            // References run only after the whole deployment tree is read, so forward references
            // resolve.
            references.forEach(Runnable::run);
            return new SelectedDeployment(ids, deployment);
        }
        if (DryRunDeploymentDto.class.equals(type)) {
            DryRunDeploymentDto dryRun = new DryRunDeploymentDto();
            dryRun.setDeployment(fromJson(root.path("deployment"), new Deployment(), read, references));
            // References are resolved before the rules and change set are read; those hold no
            // items, so the order only matters for the deployment.
            references.forEach(Runnable::run);
            // Each rules entry is added as its text in array order.
            root.path("stitchRulesYaml").forEach(rules -> dryRun.getStitchRulesYaml().add(rules.asText()));
            JsonNode changeSet = root.path("changeSet");
            // The change set is set only for an object value. An absent or null value leaves the
            // DTO's own default.
            if (changeSet.isObject()) {
                dryRun.setChangeSet(scala.Option.apply(new ChangeSetDto(changeSet.path("sourceId").asText(), changeSet.path("branchName").asText())));
            }
            return dryRun;
        }
        Deployment deployment;
        try {
            // The requested class is instantiated through its no-argument constructor. A subclass
            // is filled as a Deployment, so only the fields set in fromJson carry values.
            deployment = fromJson(root, (Deployment) type.getDeclaredConstructor().newInstance(), read, references);
        } catch (ReflectiveOperationException e) {
            // A missing or failing constructor surfaces as IllegalStateException naming the class.
            throw new IllegalStateException("Cannot make a " + type.getName(), e);
        }
        references.forEach(Runnable::run);
        return deployment;
    }

    private static Deployment fromJson(JsonNode json, Deployment d, Map<String, ConfigurationItem> read, List<Runnable> references) {
        // A missing or JSON-null id both give a null id, never the text null.
        d.setId(json.hasNonNull("id") ? json.get("id").asText() : null);
        // The name must match a DeploymentType constant exactly, or valueOf throws
        // IllegalArgumentException.
        d.setDeploymentType(Deployment.DeploymentType.valueOf(json.path("deploymentType").asText()));
        // The application is registered in the read map, so deployeds can refer to it by id.
        d.setDeployedApplication(ci(json.path("deployedApplication"), read, references));
        // Each deployed is registered as it is read. Their references wait in the shared queue.
        json.path("deployeds").forEach(ci -> d.getDeployeds().add(ci(ci, read, references)));
        // Deployables become id and type pairs, not full items, and are not added to the read map.
        json.path("deployables").forEach(id -> d.getDeployables().add(new ConfigurationItemId(id.path("id").asText(), Type.valueOf(id.path("type").asText()))));
        json.path("containers").forEach(id -> d.getContainers().add(new ConfigurationItemId(id.path("id").asText(), Type.valueOf(id.path("type").asText()))));
        // Nested required deployments are built as plain Deployment objects with the same map and
        // queue.
        json.path("requiredDeployments").forEach(r -> d.getRequiredDeployments().add(fromJson(r, new Deployment(), read, references)));
        return d;
    }

    private static ConfigurationItem ci(JsonNode json, Map<String, ConfigurationItem> read, List<Runnable> references) {
        ConfigurationItem ci = ConfigurationItemJsonReaderWriter.fromJson(json, read, references);
        // Registering here makes the item visible to every queued reference of the document,
        // whatever its position.
        read.put(ci.getId(), ci);
        return ci;
    }
}
