/*
 * Builds the step reference by finding StepMetadata classes in the package with Reflections and
 * sorting them by step name. For each step it prints an anchored heading, renders any matching
 * Markdown through MarkdownHtmlGenerator, and writes a parameter table built from the
 * StepParameter fields of the class and its superclasses. All output goes to the one PrintWriter,
 * which is flushed at the end.
 */
package com.torrotro.deployit.documentation;

import com.torrotro.deployit.plugin.api.rules.StepMetadata;
import com.torrotro.deployit.plugin.api.rules.StepParameter;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.reflections.Reflections;

/**
 * Writes an HTML reference of the rule steps (classes with StepMetadata) in a package: per step its
 * name, the rendered Markdown source "step-&lt;name&gt;.md" when one is given, and its parameters.
 */
public class StepReferenceGenerator {
    private final String stepPackage;
    private final PrintWriter out;
    private final List<File> markdownSources;
    private final ContextProperties contextProperties;

    public StepReferenceGenerator(String stepPackage, PrintWriter out, List<File> markdownSources, ContextProperties contextProperties) {
        this.stepPackage = stepPackage;
        this.out = out;
        this.markdownSources = markdownSources;
        this.contextProperties = contextProperties;
    }

    public void generateStepReference() {
        List<Class<?>> steps = new ArrayList<Class<?>>(new Reflections(stepPackage).getTypesAnnotatedWith(StepMetadata.class, true));
        // Sorting by the annotation's name rather than the class name keeps the page and its
        // anchors in step-name order.
        steps.sort(Comparator.comparing(c -> c.getAnnotation(StepMetadata.class).name()));
        out.println("<h1 class='step-reference'>Step Reference</h1>");
        for (Class<?> step : steps) {
            String name = step.getAnnotation(StepMetadata.class).name();
            out.printf("<a name='step-%s'></a><h2 class='step-title'>%s</h2>%n", name, name);
            // Every source whose base name is step-<name> is rendered, so two matching files in
            // different folders both appear.
            for (File source : markdownSources) {
                if (IOUtils.extractFileNameWithoutExtension(source).equals("step-" + name)) {
                    new MarkdownHtmlGenerator(source, contextProperties).generate(out);
                }
            }
            writeParameters(step);
        }
        out.flush();
    }

    private void writeParameters(Class<?> step) {
        List<Field> fields = new ArrayList<Field>();
        // Climbs until getSuperclass returns null, so the subclass's fields are listed first and
        // inherited ones after.
        for (Class<?> c = step; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(StepParameter.class)) fields.add(f);
            }
        }
        // A step without parameters gets no table at all.
        if (fields.isEmpty()) return;
        out.println("<table class='step-parameters'><tr><th>Parameter</th><th>Type</th><th>Required</th><th>Calculated</th><th>Description</th></tr>");
        for (Field f : fields) {
            StepParameter p = f.getAnnotation(StepParameter.class);
            // An empty parameter name falls back to the field's own name.
            out.printf("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>%n", p.name().isEmpty() ? f.getName() : p.name(),
                    f.getType().getSimpleName(), p.required(), p.calculated(), p.description());
        }
        out.println("</table>");
    }
}
