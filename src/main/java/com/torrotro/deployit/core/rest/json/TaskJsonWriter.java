/*
 * Writes the execution state of tasks as JSON for the task endpoints. isWriteable accepts a task,
 * block, step or TaskPreviewBlock type, or an Iterable or Stream parameterised by one of them.
 * writeTo turns a collection into a JSON array and passes every element to write, which dispatches
 * on the runtime type. task, block and step each emit one JSON object into the same JsonWriter.
 * task and block recurse into nested blocks and steps, so a whole tree is written in one pass.
 */
package com.torrotro.deployit.core.rest.json;

import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.CompositeBlockState;
import com.torrotro.deployit.engine.api.execution.PhaseContainerState;
import com.torrotro.deployit.engine.api.execution.PhaseState;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskPreviewBlock;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.engine.tasker.Block;
import com.torrotro.deployit.engine.tasker.BlockPath;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Stream;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/** JSON of the task resources' answers: a task with its block tree, a block, a step, or a list or stream of them; and a deployment's task preview, its id and block tree. */
@Component
@Provider
@Produces(APPLICATION_JSON)
public class TaskJsonWriter implements MessageBodyWriter<Object> {

    /**
     * Only a plain Class qualifies. The three state interfaces accept any implementation, while
     * the preview must be exactly TaskPreviewBlock and not a subclass.
     */
    private static boolean isState(Type t) {
        return t instanceof Class && (TaskState.class.isAssignableFrom((Class<?>) t) || BlockState.class.isAssignableFrom((Class<?>) t)
                || StepState.class.isAssignableFrom((Class<?>) t) || t == TaskPreviewBlock.class);
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        if (Iterable.class.isAssignableFrom(type) || Stream.class.isAssignableFrom(type)) {
            // A raw list or stream, with no type argument, is refused.
            return genericType instanceof ParameterizedType && isState(((ParameterizedType) genericType).getActualTypeArguments()[0]);
        }
        return isState(type);
    }

    @Override
    public void writeTo(Object entity, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        Writer out = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
        JsonWriter w = new JsonWriter(out);
        if (entity instanceof Stream || entity instanceof Iterable) {
            // A Stream is adapted through its iterator method, so writing consumes it. It cannot
            // be iterated a second time.
            Iterable<?> items = entity instanceof Stream ? (Iterable<Object>) ((Stream<Object>) entity)::iterator : (Iterable<?>) entity;
            w.array();
            for (Object o : items) write(w, o);
            w.endArray();
        } else {
            write(w, entity);
        }
        out.flush();
    }

    private static void write(JsonWriter w, Object o) {
        // The order of the checks decides objects that implement more than one interface: a
        // TaskState is written as a task even if it is also a block. Whatever reaches the last
        // branch is cast to TaskPreviewBlock, the one remaining type isWriteable admits.
        if (o instanceof TaskState) task(w, (TaskState) o);
        else if (o instanceof BlockState) block(w, (BlockState) o);
        else if (o instanceof StepState) step(w, (StepState) o);
        else {
            // Produces {"id": ..., "block": {...}}. key("block") leaves the writer expecting a
            // value, block fills it with the nested object, and endObject then closes the wrapper.
            block(w.object().key("id").value(((TaskPreviewBlock) o).getId()).key("block"), ((TaskPreviewBlock) o).getBlock());
            w.endObject();
        }
    }

    private static void task(JsonWriter w, TaskState t) {
        // The metadata map becomes a nested object with one string member per entry, written in
        // the map's iteration order.
        w.object().key("id").value(t.getId()).key("description").value(t.getDescription()).key("state").value(t.getState())
                .key("owner").value(t.getOwner()).key("scheduledDate").value(t.getScheduledDate()).key("startDate").value(t.getStartDate())
                .key("completionDate").value(t.getCompletionDate()).key("failureCount").value(t.getFailureCount()).key("metadata").object();
        for (Map.Entry<String, String> e : t.getMetadata().entrySet()) w.key(e.getKey()).value(e.getValue());
        w.endObject();
        // A task whose block is non-null gets "block". Otherwise a TaskWithSteps gets a flat
        // "steps" array, and a task that is neither gets no child key at all.
        if (t instanceof TaskWithBlock && ((TaskWithBlock) t).getBlock() != null) block(w.key("block"), ((TaskWithBlock) t).getBlock());
        else if (t instanceof TaskWithSteps) {
            w.key("steps").array();
            ((TaskWithSteps) t).getSteps().forEach(s -> step(w, s));
            w.endArray();
        }
        w.endObject();
    }

    private static void block(JsonWriter w, BlockState b) {
        // a phase is written as the block it wraps, which has its path
        if (b instanceof PhaseState && b instanceof Block) b = ((Block) b).getBlock(BlockPath.apply("")).get();
        w.object().key("id").value(b.getId()).key("description").value(b.getDescription()).key("state").value(b.getState());
        // Composite blocks and phase containers both expose getBlocks. Any other block gets no
        // "blocks" key, rather than an empty array.
        Iterable<? extends BlockState> children = b instanceof CompositeBlockState ? ((CompositeBlockState) b).getBlocks()
                : b instanceof PhaseContainerState ? ((PhaseContainerState) b).getBlocks() : null;
        if (children != null) {
            w.key("blocks").array();
            children.forEach(c -> block(w, c));
            w.endArray();
        }
        // Checked separately from the children, so a block implementing both interfaces carries
        // both "blocks" and "steps".
        if (b instanceof StepBlockState) {
            w.key("steps").array();
            ((StepBlockState) b).getSteps().forEach(s -> step(w, s));
            w.endArray();
        }
        w.endObject();
    }

    private static void step(JsonWriter w, StepState s) {
        // The step's log is embedded in full as one string value.
        w.object().key("description").value(s.getDescription()).key("state").value(s.getState()).key("log").value(s.getLog())
                .key("startDate").value(s.getStartDate()).key("completionDate").value(s.getCompletionDate())
                .key("failureCount").value(s.getFailureCount()).endObject();
    }
}
