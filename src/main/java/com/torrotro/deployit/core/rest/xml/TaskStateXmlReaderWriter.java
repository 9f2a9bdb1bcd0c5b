/*
 * Converts task execution state to and from XML. On writing, StAX emits a task, block, step, task
 * preview, or a list or stream of these, recursing from task to block tree to steps with
 * attributes always before child elements. On reading, the body is parsed into a DOM and wrapped
 * in XmlTask, XmlBlock and XmlStep. These build the block and step tree once at construction, but
 * every getter reads its attribute or child text from the DOM again. The child, date and metadata
 * helpers look only at direct children, so nested blocks never leak values to their parents.
 */
package com.torrotro.deployit.core.rest.xml;

import com.torrotro.deployit.engine.api.execution.BlockExecutionState;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.CompositeBlockState;
import com.torrotro.deployit.engine.api.execution.PhaseContainerState;
import com.torrotro.deployit.engine.api.execution.PhaseState;
import com.torrotro.deployit.engine.api.execution.SatelliteConnectionState;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskPackageDependency;
import com.torrotro.deployit.engine.api.execution.TaskPreviewBlock;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.engine.tasker.Block;
import com.torrotro.deployit.engine.tasker.BlockPath;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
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
import org.w3c.dom.Node;

/**
 * Tasks as XML (the task resources' answers to the CLI): {@code <task id="" state="" owner="" failures="" nrSteps="" currentStepNrs="">}
 * with {@code description}, the dates (ISO-8601) that are set, {@code <metadata><entry key="">}, and the task's block tree
 * ({@code <block id="" state="" parallel="">} holding blocks or {@code <step state="" failures="">} elements) or its
 * {@code <steps>}; a list or stream of them in {@code <list>}; a block or a step alone; a deployment's task preview,
 * {@code <taskPreviewBlock id="">} holding its block tree. The client reads them back.
 */
@Component
@Provider
@Consumes(MediaType.APPLICATION_XML)
@Produces(MediaType.APPLICATION_XML)
public class TaskStateXmlReaderWriter implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

    /**
     * True for any class implementing TaskState, BlockState or StepState, while TaskPreviewBlock
     * must match exactly; a parameterized type such as List<TaskState> is not a Class and gives
     * false.
     */
    private static boolean isState(java.lang.reflect.Type t) {
        return t instanceof Class && (TaskState.class.isAssignableFrom((Class<?>) t) || BlockState.class.isAssignableFrom((Class<?>) t)
                || StepState.class.isAssignableFrom((Class<?>) t) || t == TaskPreviewBlock.class);
    }

    private static boolean isStates(Class<?> type, java.lang.reflect.Type genericType) {
        // Only the first type argument is checked, and it must itself be a Class, so List<?
        // extends StepState> fails because a wildcard is not one.
        return (Collection.class.isAssignableFrom(type) || Stream.class.isAssignableFrom(type)) && genericType instanceof ParameterizedType
                && isState(((ParameterizedType) genericType).getActualTypeArguments()[0]);
    }

    @Override
    public boolean isWriteable(Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType) {
        return isState(type) || isStates(type, genericType);
    }

    @Override
    public long getSize(Object t, Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void writeTo(Object o, Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> headers, OutputStream out) {
        try {
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            w.writeStartDocument("UTF-8", "1.0");
            if (o instanceof Stream || o instanceof Collection) {
                w.writeStartElement("list");
                // A stream is walked through its iterator, which consumes it, so a given stream
                // can be written only once; both shapes end up as one <list> of task, block, step
                // or preview elements.
                for (Object e : o instanceof Stream ? (Iterable<Object>) ((Stream<Object>) o)::iterator : (Collection<Object>) o) write(w, e);
                w.writeEndElement();
            } else {
                write(w, o);
            }
            w.writeEndDocument();
            w.flush();
        } catch (XMLStreamException e) {
            throw new IllegalStateException("Cannot write the task as XML", e);
        }
    }

    private static void write(XMLStreamWriter w, Object o) throws XMLStreamException {
        // The order decides objects that implement several of these interfaces: a TaskState is
        // written as a task even if it is also a block.
        if (o instanceof TaskState) task(w, (TaskState) o);
        else if (o instanceof BlockState) block(w, (BlockState) o);
        else if (o instanceof StepState) step(w, (StepState) o);
        else {
            // Any other object is cast to TaskPreviewBlock, the only remaining type isState
            // admits.
            w.writeStartElement("taskPreviewBlock");
            w.writeAttribute("id", ((TaskPreviewBlock) o).getId());
            block(w, ((TaskPreviewBlock) o).getBlock());
            w.writeEndElement();
        }
    }

    private static void task(XMLStreamWriter w, TaskState t) throws XMLStreamException {
        w.writeStartElement("task");
        w.writeAttribute("id", t.getId());
        w.writeAttribute("state", t.getState().name());
        if (t.getOwner() != null) w.writeAttribute("owner", t.getOwner());
        w.writeAttribute("failures", String.valueOf(t.getFailureCount()));
        w.writeAttribute("nrSteps", String.valueOf(t.getNrSteps()));
        // Always written: [3, 5] becomes "3,5" and an empty list becomes "", which
        // getCurrentStepNrs reads back as an empty list.
        w.writeAttribute("currentStepNrs", t.getCurrentStepNrs().stream().map(String::valueOf).collect(Collectors.joining(",")));
        text(w, "description", t.getDescription());
        // text writes toString, which for a Joda DateTime is ISO-8601 text that date parses back;
        // an unset date leaves no element.
        text(w, "scheduledDate", t.getScheduledDate());
        text(w, "startDate", t.getStartDate());
        text(w, "completionDate", t.getCompletionDate());
        metadata(w, t.getMetadata());
        // A task with a block tree is written with the tree alone; its flat steps go under <steps>
        // only when it is not a TaskWithBlock or its block is null.
        if (t instanceof TaskWithBlock && ((TaskWithBlock) t).getBlock() != null) {
            block(w, ((TaskWithBlock) t).getBlock());
        } else if (t instanceof TaskWithSteps) {
            w.writeStartElement("steps");
            for (StepState s : ((TaskWithSteps) t).getSteps()) step(w, s);
            w.writeEndElement();
        }
        w.writeEndElement();
    }

    private static void block(XMLStreamWriter w, BlockState b) throws XMLStreamException {
        // a phase is written as the block it wraps, which has its path
        if (b instanceof PhaseState && b instanceof Block) b = ((Block) b).getBlock(BlockPath.apply("")).get();
        w.writeStartElement("block");
        // A null id is left out, and XmlBlock then reads the DOM's empty string for it.
        if (b.getId() != null) w.writeAttribute("id", b.getId());
        w.writeAttribute("state", b.getState().name());
        // Only composite blocks carry parallel; XmlBlock reads a missing attribute as false.
        if (b instanceof CompositeBlockState) w.writeAttribute("parallel", String.valueOf(((CompositeBlockState) b).isParallel()));
        text(w, "description", b.getDescription());
        // Child blocks come from either a composite or a phase container, and any other block has
        // none; the steps of a StepBlockState follow after all child blocks.
        Iterable<? extends BlockState> children = b instanceof CompositeBlockState ? ((CompositeBlockState) b).getBlocks()
                : b instanceof PhaseContainerState ? ((PhaseContainerState) b).getBlocks() : Collections.emptyList();
        for (BlockState c : children) block(w, c);
        if (b instanceof StepBlockState) for (StepState s : ((StepBlockState) b).getSteps()) step(w, s);
        w.writeEndElement();
    }

    private static void step(XMLStreamWriter w, StepState s) throws XMLStreamException {
        w.writeStartElement("step");
        w.writeAttribute("state", s.getState().name());
        w.writeAttribute("failures", String.valueOf(s.getFailureCount()));
        w.writeAttribute("skippable", String.valueOf(s.isSkippable()));
        w.writeAttribute("markedForSkip", String.valueOf(s.isMarkedForSkip()));
        text(w, "description", s.getDescription());
        text(w, "startDate", s.getStartDate());
        text(w, "completionDate", s.getCompletionDate());
        text(w, "log", s.getLog());
        metadata(w, s.getMetadata());
        w.writeEndElement();
    }

    /**
     * The <metadata> element is always written, empty for a null or empty map; a null value
     * becomes the text null and reads back as that string.
     */
    private static void metadata(XMLStreamWriter w, Map<String, String> metadata) throws XMLStreamException {
        w.writeStartElement("metadata");
        for (Map.Entry<String, String> e : metadata == null ? Collections.<String, String>emptyMap().entrySet() : metadata.entrySet()) {
            w.writeStartElement("entry");
            w.writeAttribute("key", e.getKey());
            w.writeCharacters(String.valueOf(e.getValue()));
            w.writeEndElement();
        }
        w.writeEndElement();
    }

    private static void text(XMLStreamWriter w, String name, Object value) throws XMLStreamException {
        if (value == null) return;
        w.writeStartElement(name);
        w.writeCharacters(value.toString());
        w.writeEndElement();
    }

    @Override
    public boolean isReadable(Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType) {
        // && binds tighter than ||, so the TaskState element check applies only to the collection
        // or stream case; single types must match exactly, so a concrete class implementing
        // TaskState is not readable here.
        return type == TaskState.class || type == TaskWithBlock.class || type == TaskWithSteps.class || type == BlockState.class
                || type == StepBlockState.class || type == StepState.class || type == TaskPreviewBlock.class || isStates(type, genericType)
                && TaskState.class.isAssignableFrom((Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0]);
    }

    @Override
    public Object readFrom(Class<Object> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType,
                           MultivaluedMap<String, String> headers, InputStream in) {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The parser rejects any document with a DOCTYPE and resolves no XInclude or entity
            // references; such a body fails here like any other malformed one.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            // Setup failures, I/O errors and parse errors all surface as IllegalArgumentException.
            throw new IllegalArgumentException("Not a task: " + e.getMessage(), e);
        }
        // The root tag picks the result; any tag other than block, step, taskPreviewBlock or list
        // is read as a task, whatever its name.
        if (root.getTagName().equals("block")) return new XmlBlock(root);
        if (root.getTagName().equals("step")) return new XmlStep(root);
        // Only the first direct block child is used; a preview without one throws
        // IndexOutOfBoundsException.
        if (root.getTagName().equals("taskPreviewBlock")) return new TaskPreviewBlock(root.getAttribute("id"), new XmlBlock(children(root, "block").get(0)));
        if (!root.getTagName().equals("list")) return new XmlTask(root);
        // Only <task> children of a list are read, so a list of blocks or steps reads back as an
        // empty list.
        List<TaskState> tasks = children(root, "task").stream().map(XmlTask::new).collect(Collectors.toList());
        // A Stream type gets a stream over the parsed list; any other type gets the list itself.
        return Stream.class.isAssignableFrom(type) ? tasks.stream() : tasks;
    }

    /**
     * Walks direct children only, unlike getElementsByTagName, so a block's description lookup
     * never picks up a nested block's; order follows the document.
     */
    private static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) found.add((Element) n);
        }
        return found;
    }

    /**
     * Text of the first matching direct child, or null when there is none, so an absent element
     * and an empty one differ.
     */
    private static String child(Element e, String name) {
        List<Element> found = children(e, name);
        return found.isEmpty() ? null : found.get(0).getTextContent();
    }

    /**
     * Null for an absent element; otherwise Joda parses the ISO-8601 text, and malformed text
     * throws.
     */
    private static DateTime date(Element e, String name) {
        return child(e, name) == null ? null : DateTime.parse(child(e, name));
    }

    /**
     * Gathers the entries of every direct <metadata> child in document order; a repeated key keeps
     * its last value.
     */
    private static Map<String, String> metadata(Element e) {
        Map<String, String> metadata = new LinkedHashMap<>();
        for (Element m : children(e, "metadata")) {
            for (Element entry : children(m, "entry")) metadata.put(entry.getAttribute("key"), entry.getTextContent());
        }
        return metadata;
    }

    /** A task read back: its steps are those it lists, else those of its block tree in order. */
    private static class XmlTask implements TaskWithBlock, TaskWithSteps {
        private final Element task;
        private final XmlBlock block;
        /**
         * Filled once in the constructor and returned as is by getSteps.
         */
        private final List<StepState> steps = new ArrayList<>();

        XmlTask(Element task) {
            this.task = task;
            // Only the first direct block child becomes the tree; any later ones are ignored.
            List<Element> blocks = children(task, "block");
            this.block = blocks.isEmpty() ? null : new XmlBlock(blocks.get(0));
            // Steps listed under <steps> come first, then collectSteps appends those of the block
            // tree, so a task holding both keeps both in one list.
            children(task, "steps").forEach(s -> children(s, "step").forEach(step -> steps.add(new XmlStep(step))));
            if (block != null) block.collectSteps(steps);
        }

        public String getId() { return task.getAttribute("id"); }
        public String getDescription() { return child(task, "description"); }
        /**
         * valueOf throws IllegalArgumentException for an unknown state name or a missing
         * attribute.
         */
        public TaskExecutionState getState() { return TaskExecutionState.valueOf(task.getAttribute("state")); }
        public DateTime getScheduledDate() { return date(task, "scheduledDate"); }
        public DateTime getStartDate() { return date(task, "startDate"); }
        public DateTime getCompletionDate() { return date(task, "completionDate"); }
        /**
         * Uses nrSteps when present; without it the task counts its collected steps.
         */
        public int getNrSteps() { return task.hasAttribute("nrSteps") ? Integer.parseInt(task.getAttribute("nrSteps")) : steps.size(); }
        /**
         * The first current step number, or 0 when the attribute is empty or absent.
         */
        public int getCurrentStepNr() { return getCurrentStepNrs().isEmpty() ? 0 : getCurrentStepNrs().get(0); }
        public List<Integer> getCurrentStepNrs() {
            String nrs = task.getAttribute("currentStepNrs");
            return nrs.isEmpty() ? Collections.emptyList() : Stream.of(nrs.split(",")).map(Integer::valueOf).collect(Collectors.toList());
        }
        public Map<String, String> getMetadata() { return metadata(task); }
        /**
         * The writer always sets failures; a body without it gives an empty string, which parseInt
         * rejects.
         */
        public int getFailureCount() { return Integer.parseInt(task.getAttribute("failures")); }
        public String getOwner() { return task.hasAttribute("owner") ? task.getAttribute("owner") : null; }
        public List<TaskPackageDependency> getPackageDependencies() { return Collections.emptyList(); }
        public BlockState getBlock() { return block; }
        public List<String> getActiveBlocks() { return Collections.emptyList(); }
        public List<StepState> getSteps() { return steps; }
        /**
         * Step numbers are 1-based: stepNr 1 is index 0, and a number outside 1..size throws
         * IndexOutOfBoundsException.
         */
        public StepState getStep(int stepNr) { return steps.get(stepNr - 1); }
        @Override public String toString() { return getId() + " " + getState(); }
    }

    /** A block read back: its blocks, or its steps. */
    private static class XmlBlock implements CompositeBlockState, StepBlockState {
        private final Element block;
        private final List<BlockState> blocks = new ArrayList<>();
        private final List<StepState> steps = new ArrayList<>();

        XmlBlock(Element block) {
            this.block = block;
            // The whole subtree is built eagerly here, from direct child blocks and steps only.
            children(block, "block").forEach(b -> blocks.add(new XmlBlock(b)));
            children(block, "step").forEach(s -> steps.add(new XmlStep(s)));
        }

        /**
         * Collects depth first, each child block's steps before this block's own: a block with
         * child b1 (steps s1, s2) and its own step s3 gives s1, s2, s3. The cast holds because
         * blocks only ever receives XmlBlocks.
         */
        void collectSteps(List<StepState> into) {
            blocks.forEach(b -> ((XmlBlock) b).collectSteps(into));
            into.addAll(steps);
        }

        public String getId() { return block.getAttribute("id"); }
        public String getDescription() { return child(block, "description"); }
        public BlockExecutionState getState() { return BlockExecutionState.valueOf(block.getAttribute("state")); }
        public Boolean hasSteps() { return !steps.isEmpty(); }
        public SatelliteConnectionState getSatelliteConnectionState() { return null; }
        public List<BlockState> getBlocks() { return blocks; }
        /**
         * parseBoolean gives false for a missing attribute, as is the case for non-composite
         * blocks.
         */
        public boolean isParallel() { return Boolean.parseBoolean(block.getAttribute("parallel")); }
        public List<StepState> getSteps() { return steps; }
        @Override public String toString() { return getId() + " " + getState(); }
    }

    private static class XmlStep implements StepState {
        private final Element step;

        /**
         * Keeps only the element, so dates and metadata are parsed again on every getter call.
         */
        XmlStep(Element step) {
            this.step = step;
        }

        public String getDescription() { return child(step, "description"); }
        public StepExecutionState getState() { return StepExecutionState.valueOf(step.getAttribute("state")); }
        public String getLog() { return child(step, "log"); }
        public DateTime getStartDate() { return date(step, "startDate"); }
        public DateTime getCompletionDate() { return date(step, "completionDate"); }
        public int getFailureCount() { return Integer.parseInt(step.getAttribute("failures")); }
        public Map<String, String> getMetadata() { return metadata(step); }
        public boolean isSkippable() { return Boolean.parseBoolean(step.getAttribute("skippable")); }
        public boolean isMarkedForSkip() { return Boolean.parseBoolean(step.getAttribute("markedForSkip")); }
        @Override public String toString() { return getDescription() + " " + getState(); }
    }
}
