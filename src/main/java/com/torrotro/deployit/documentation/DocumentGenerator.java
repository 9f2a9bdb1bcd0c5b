/*
 * Command-line tool that builds HTML documents from markdown files. main binds args4j options to
 * the fields, then generate runs two steps in order: resources (zips, folders, single files) are
 * copied into the working directory, and then the markdown sources are rendered to HTML, one
 * document each or all together with -single, and wrapped in the template with header and footer
 * snippets. Each rendering step reads a context built from the lazily loaded properties file,
 * keyed by a config name that is either "singleDocument" or the markdown file name without
 * extension. Files whose names start with "step-" are kept out of the main bodies and feed only
 * the step reference.
 */
package com.torrotro.deployit.documentation;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.overthere.RuntimeIOException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentGenerator {

    @Option(name = "-htmlFooter", usage = "Url to the html snippet that is appended to the generated html document.")
    private URL htmlFooterSnippet;

    @Option(name = "-htmlHeader", usage = "Url to the html snippet that is added to the head tag in the generated html document.")
    private URL htmlHeaderSnippet;

    @Option(name = "-resource", usage = "Url to the web resource file(s)/zip(s) or local file(s)/folder(s) containing resources like images, css, etc.")
    private List<URL> resources = new ArrayList<URL>();

    @Option(name = "-single", usage = "Generate a single document from the multiple sources")
    private boolean generateSingleDocument;

    @Option(name = "-source", usage = "Markdown file(s) used as the source for document generation.", required=true)
    private List<File> markdownSources = new ArrayList<File>();

    @Option(name = "-workingDir", usage = "Working directory to which documents are generated to.", required=true)
    private File workingDir;

    /**
     * Optional; read at most once, by getProperties.
     */
    @Option(name = "-properties", usage = "Properties used to customize the generation for individual documents.\n" +
            "Property name is a compound key, starting with the document file name without extension. eg. filePluginManual\n" +
            "'appendCiReference' : Specify if the document requires ci reference documentation append. eg. filePluginManual.appendCiReference=true.\n" +
            "'prefixes' : Comma separated string for which plugin namespaces get generated ci documentation.eg. filePluginManual.prefixes=file,udm.\n" +
            "             Omitted prefixes results in ci reference documentation for all types.\n" +
            " 'title' : Tile of the documents as it appears on the pdf cover eg. filePluginManual.title=File Manual\n" +
            " 'version' : Version of the plugin.\n" +
            "\n You can supply any other property you may need to replace during generation. You can use {{prop}} as the placeholder in your markdowon.")
    private File propertiesSource;

    /**
     * Marked required for the parser, yet getTemplate still treats a null value as an empty
     * template.
     */
    @Option(name = "-htmlTemplate", usage="Url to the html template that is to be used to generate the html document.", required = true)
    private URL htmlTemplate;

    /**
     * Cache that stays null until getProperties is first called.
     */
    private ContextProperties properties;

    /**
     * Parsing fills the annotated fields before generate runs. Only command-line errors are
     * caught: they print the message and usage and exit with status 1, while failures during
     * generation propagate as unchecked exceptions.
     */
    public static void main(String[] args) {
        DocumentGenerator documentGenerator = new DocumentGenerator();
        CmdLineParser parser = new CmdLineParser(documentGenerator);
        try {
            parser.parseArgument(args);
            documentGenerator.generate();
        } catch(CmdLineException e) {
            // if there's a problem in the command line,
            // you'll get this exception. this will report
            // an error message.
            System.err.println(e.getMessage());
            System.err.println("java DocumentGenerator [options...] arguments...");
            // print the list of available options
            parser.printUsage(System.err);
            System.err.println();
            System.exit(1);
        }
    }

    /**
     * Resources are copied before any HTML is written; the two steps share only workingDir.
     */
    private void generate() {
        downloadResourcesToWorkingDir();
        generateHtmlFromMarkdownSources();
    }

    private void downloadResourcesToWorkingDir() {
        // The extension comes from the last path segment of the URL: 'zip' means download and
        // extract, no extension means a local folder copied as a whole, and anything else is a
        // single file copy, e.g. 'style.css' lands as workingDir/style.css.
        for (URL resource : resources) {
            String filename = IOUtils.extractFileName(resource);
            String ext = IOUtils.extractFileNameExtension(filename);
            logger.info("Processing resource '{}'. Resource has a file name of '{}' with extension '{}'.", resource, filename, ext);
            if ("zip".equals(ext)) {
                copyUncompressed(resource, filename);
            } else if ("".equals(ext)) {
                copyLocalFolder(resource, filename);
            } else {
                IOUtils.copy(resource, new File(workingDir, filename));
            }
        }
    }

    /**
     * The archive is first stored in workingDir under its own name, then extracted into workingDir
     * itself, and the downloaded zip is then deleted; if extraction throws, the delete is not
     * reached.
     */
    private void copyUncompressed(URL resource, String filename) {
        File archive = new File(workingDir, filename);
        IOUtils.copy(resource, archive);
        IOUtils.explodeArchive(archive, workingDir);
        //cleanup
        archive.delete();
    }

    /**
     * Needs a URL that converts to a File, such as a file: URL. The folder keeps its name as a
     * subfolder of workingDir, e.g. a resource ending in images/ becomes workingDir/images.
     */
    private void copyLocalFolder(URL resource, String folder) {
        File sourceFolder = null;
        try {
            sourceFolder = new File(resource.toURI());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        IOUtils.copyDirectory(sourceFolder, new File(workingDir, folder));
    }

    /**
     * Returns the written HTML files; generate ignores the list.
     */
    private List<File> generateHtmlFromMarkdownSources() {
        List<File> htmlFiles = new ArrayList<File>();
        if (generateSingleDocument) {
            htmlFiles.add(generateSinglePageHtml());
        } else {
            htmlFiles = generateMultiplePageHtml();
        }
        return htmlFiles;
    }

    /**
     * All main markdown files go into one body under config 'singleDocument', so properties for
     * this document are keyed by that name rather than by any source file name. Header, body and
     * footer are fully built before the file is opened, so a rendering failure leaves the output
     * file untouched.
     */
    private File generateSinglePageHtml() {
        File singleDocument = new File(workingDir, "singleDocument.html");
        String config = "singleDocument";
        logger.info("Creating single html document '{}' from markdown sources '{}'.", singleDocument.getAbsolutePath(), getMainMarkdownFiles());
        PrintWriter out = null;
        try {
            String header = getHeader(config);
            String body = getBody(config);
            String footer = getFooter(config);
            String template = getTemplate();

            out = new PrintWriter(new FileWriter(singleDocument));
            writeDocument(out, config, template, header, body, footer);
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        } finally {
            Closeables.closeQuietly(out);
        }
        return singleDocument;
    }

    /**
     * Returns the template text fetched from the URL, or an empty string when no template was
     * given.
     */
    private String getTemplate() {
        String result = "";
        if (htmlTemplate != null) {
            result = IOUtils.getText(htmlTemplate);
        }
        return result;
    }

    /**
     * Bodies of the main sources are appended in command-line order, and the reference sections
     * from finalizeBody follow once at the end.
     */
    private String getBody(String config) {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        for (File markdownSource : getMainMarkdownFiles()) {
            generateHtmlBodyFromMarkdownSource(markdownSource, out, config);
        }
        finalizeBody(out, config);
        return sw.toString();
    }

    /**
     * Single-source variant used in multi-page mode, so reference sections are appended to each
     * document separately.
     */
    private String getBody(String config, File markdownSource) {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        generateHtmlBodyFromMarkdownSource(markdownSource, out, config);
        finalizeBody(out, config);
        return sw.toString();
    }

    private String getFooter(String config) {
        return getSnippetWithPlaceholderReplacementOrBlank(htmlFooterSnippet, config);
    }

    private String getHeader(String config) {
        return getSnippetWithPlaceholderReplacementOrBlank(htmlHeaderSnippet, config);
    }

    /**
     * A missing snippet yields an empty string, which is still put into the context under header
     * or footer.
     */
    private String getSnippetWithPlaceholderReplacementOrBlank(URL snippet, String config) {
        if (snippet == null) return "";
        ContextProperties ctx = getRootContextMergedWithConfig(config);
        return IOUtils.replacePlaceholders(IOUtils.getText(snippet), ctx);
    }

    /**
     * The merged context gains the keys header, body and footer, which the template can refer to
     * by those names; a property with one of these names is overridden here.
     */
    private void writeDocument(PrintWriter out, String config, String template, String header, String body, String footer) {
        ContextProperties ctx = getRootContextMergedWithConfig(config);
        ctx.put("header", header);
        ctx.put("body", body);
        ctx.put("footer", footer);
        out.println(IOUtils.replacePlaceholders(template, ctx));
    }

    /**
     * Each source becomes workingDir/<name>.html with its own config name, so properties are
     * looked up per document (e.g. filePluginManual.md uses config 'filePluginManual'). An
     * existing HTML file of that name is emptied first by createFileNameWithNewExtension. The
     * first failure stops the loop, and files written before it stay in place.
     */
    private List<File> generateMultiplePageHtml() {
        List<File> markdownFiles = getMainMarkdownFiles();
        logger.info("Creating multiple html documents from markdown sources '{}'.", markdownFiles);
        List<File> generatedFiles = new ArrayList<File>();
        for (File markdownSource : markdownFiles) {
            String config = IOUtils.extractFileNameWithoutExtension(markdownSource);
            File htmlFile = IOUtils.createFileNameWithNewExtension(markdownSource, workingDir, "html");
            logger.info("Creating html document '{}' from markdown source '{}'.", htmlFile.getAbsolutePath(), markdownSource.getAbsolutePath());
            PrintWriter out = null;
            try {
                String header = getHeader(config);
                String body = getBody(config, markdownSource);
                String footer = getFooter(config);
                String template = getTemplate();
                out = new PrintWriter(new FileWriter(htmlFile));
                writeDocument(out, config, template, header, body, footer);
                generatedFiles.add(htmlFile);
            } catch (IOException e) {
                throw new RuntimeIOException(e);
            } finally {
                Closeables.closeQuietly(out);
            }
        }
        return generatedFiles;
    }

    /**
     * Main sources are all -source files whose names do not start with 'step-'.
     */
    private List<File> getMainMarkdownFiles() {
        return getMarkdownFilesWithPredicate(Predicates.not(new StepMarkdownFile()));
    }

    private List<File> getMarkdownFilesWithPredicate(Predicate<File> predicate) {
        return Lists.newArrayList(Iterables.filter(markdownSources, predicate));
    }

    /**
     * Matches names starting with 'step-'; those files are rendered only through
     * StepReferenceGenerator.
     */
    private static class StepMarkdownFile implements Predicate<File> {
        @Override
        public boolean apply(File input) {
            return input.getName().startsWith("step-");
        }
    }

    /**
     * Hook that returns the writer unchanged; subclasses may override it.
     */
    protected PrintWriter initializeHead(PrintWriter out) {
        return out;
    }

    /**
     * Appends optional reference sections after the markdown body, driven by the merged context.
     * appendCiReference set to the exact string 'true' adds the CI reference, with the
     * comma-separated prefixes or an empty prefix list when none are set. appendStepReference
     * 'true' adds the step reference only when stepPackage is also set.
     */
    protected void finalizeBody(PrintWriter out, String config) {
        ContextProperties ctx = getRootContextMergedWithConfig(config);
        if ("true".equals(ctx.get("appendCiReference"))) {
            List<String> prefixes = Collections.emptyList();

            if (ctx.get("prefixes") != null) {
                // Values are trimmed, so 'file, udm' gives [file, udm]; empty items between commas
                // are kept as empty strings.
                Iterable<String> split = Splitter.on(',').trimResults().split((CharSequence) ctx.get("prefixes"));
                prefixes = Lists.newArrayList(split);
            }
            CiReferenceGenerator generator = new CiReferenceGenerator(prefixes, new CiReferenceHtmlWriter(out));
            generator.generateCiReference();
        }
        if ("true".equals(ctx.get("appendStepReference"))) {
            String stepPackage = ctx.get("stepPackage");
            if (stepPackage != null) {
                // Step files are taken from all -source entries starting with 'step-', in
                // command-line order, whichever document is being finished.
                List<File> markdownSources = getMarkdownFilesWithPredicate(new StepMarkdownFile());
                ContextProperties contextProperties = getRootContextMergedWithConfig(config);
                StepReferenceGenerator generator= new StepReferenceGenerator(stepPackage, out, markdownSources, contextProperties );
                generator.generateStepReference();
            }
        }
    }

    private void generateHtmlBodyFromMarkdownSource(File markdownSource, PrintWriter out, String config) {
        MarkdownHtmlGenerator markdownHtmlGenerator = new MarkdownHtmlGenerator(markdownSource, getRootContextMergedWithConfig(config));
        markdownHtmlGenerator.generate(out);
    }

    /**
     * Config-specific entries are put over the root context, so for the same key the document's
     * value wins.
     */
    private ContextProperties getRootContextMergedWithConfig(String config) {
        ContextProperties ctx = getProperties().getRootContext();
        ctx.putAll(getProperties().getContext(config));
        return ctx;
    }

    /**
     * Loads the properties file on first use and caches it. Each key and value is copied as a
     * string, and a read failure is rethrown unchecked.
     */
    private ContextProperties getProperties() {
        if (properties == null) {
            properties = new ContextProperties();
            if (propertiesSource != null) {
                FileInputStream in = null;
                try {
                    Properties temp = new Properties();
                    in = new FileInputStream(propertiesSource);
                    temp.load(in);
                    for (String key : temp.stringPropertyNames()) {
                        properties.put(key, temp.getProperty(key));
                    }
                } catch (IOException e) {
                    throw new RuntimeIOException(e);
                } finally {
                    Closeables.closeQuietly(in);
                }
            }
        }
        return properties;
    }

    private static final Logger logger = LoggerFactory.getLogger(DocumentGenerator.class);
}
