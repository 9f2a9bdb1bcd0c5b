/*
 * Renders one markdown file to HTML on a writer: include:: lines are expanded, placeholders are
 * filled from the given context, and pegdown converts the result.
 */
package com.torrotro.deployit.documentation;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import org.pegdown.PegDownProcessor;

public class MarkdownHtmlGenerator {
    private final File markdownFile;
    private final ContextProperties contextProperties;
    private final PegDownProcessor markdownProcessor = new PegDownProcessor();

    public MarkdownHtmlGenerator(File markdownFile, ContextProperties contextProperties) {
        this.markdownFile = markdownFile;
        this.contextProperties = contextProperties;
    }

    /**
     * Only the write itself throws IOException here, and it is rethrown as RuntimeException; the
     * helpers throw unchecked exceptions themselves.
     */
    public void generate(Writer writer) {
        try {
            String markdownText = IOUtils.getTextWithInclusions(markdownFile);
            markdownText = IOUtils.replacePlaceholders(markdownText,contextProperties);
            String html = markdownProcessor.markdownToHtml(markdownText);
            writer.write(html);
        }catch (IOException e){
            throw new RuntimeException(e);
        }

    }
}
