/*
 * Turns an HTML file into a PDF by running the external wkhtmltopdf command, with an optional
 * header, footer, cover page and XSL-styled table of contents. Each template URL is downloaded
 * once into the working directory and cached. On each call a fresh copy is written with
 * placeholders replaced by the context properties plus a per-document "title". Those per-call
 * copies are deleted after the process ends, while the cached downloads stay until
 * clearTemporaryFiles is called. The working directory must be set before generating, since it
 * holds the output PDF, all temp files and the process's current directory.
 */
package com.torrotro.deployit.documentation;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.overthere.RuntimeIOException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WkhtmlPdfGenerator {

	private URL coverHtml;
	private URL footerHtml;
	private URL headerHtml;
	private URL tocXsl;
	private String wkHtmlToPdfCommand="wkhtmltopdf";
	private PrintStream processOutputStream=System.out;
	private ContextProperties properties=new ContextProperties();
	/**
	 * Maps each template URL to its raw downloaded copy; entries survive across
	 * generatePdfFromHtml calls and are removed only by clearTemporaryFiles.
	 */
	private Map<URL,File> tempFileCache=new HashMap<URL,File>();

	private File workingDir;

	public File generatePdfFromHtml(File html) {
		Preconditions.checkArgument(workingDir!=null, "Working directory must be provided.");
		// The base name keys the title lookup below; the output PDF is placed in workingDir rather
		// than beside the source.
		String config = IOUtils.extractFileNameWithoutExtension(html);
		File pdf = IOUtils.createFileNameWithNewExtension(html, workingDir, "pdf");
		logger.info("Creating pdf '{}' from from html source '{}'.", pdf, html);
		ContextProperties placeholderValues = preparePlaceholderValues(config);

		List<String> command = new ArrayList<String>();
		command.add(wkHtmlToPdfCommand);
		List<File> tempFiles = new ArrayList<File>();

		command.add("--disable-javascript");
		command.add("--image-dpi");
		command.add("1024");
		command.add("--margin-bottom");
		command.add("12");
		command.add("--print-media-type");

		// processOption returns null for an unset URL and adds no arguments, so tempFiles may hold
		// nulls, which deleteTempFiles skips.
		tempFiles.add(processOption(command, "html", placeholderValues, headerHtml, "--header-html"));
		tempFiles.add(processOption(command, "html", placeholderValues, footerHtml, "--footer-html"));
		tempFiles.add(processOption(command, "html", placeholderValues, coverHtml, "cover"));
		tempFiles.add(processOption(command, "xsl", placeholderValues, tocXsl, "toc", "--xsl-style-sheet"));

		// The input and output paths go after all options, input first.
		command.add(html.getAbsolutePath());
		command.add(pdf.getAbsolutePath());

		try {
			executeWkhtmlCommand(command);
		} finally {
			deleteTempFiles(tempFiles);
		}
		return pdf;
	}

	private ContextProperties preparePlaceholderValues(String config) {
		ContextProperties values=new ContextProperties();
		values.putAll(properties);
		// For config "guide" the key "guide.title" is looked up; if absent the title falls back to
		// "guide".
		String docName = values.get(config+".title", config);
		values.put("title", docName);
		return values;
	}

	private File processOption(List<String> cmd, String fileExt, ContextProperties values, URL url, String... options) {
		if (url!=null) {
			File file = createFileForUrlWithPlaceholdersReplaced(url, values, fileExt);
			cmd.addAll(Arrays.asList(options));
			cmd.add(file.getAbsolutePath());
			return file;
		}
		return null;
	}

	private File createFileForUrlWithPlaceholdersReplaced(URL url, ContextProperties values, String fileExt) {
		try {
			// The raw download is cached and reused, but the placeholder-replaced copy is new each
			// time, because the title differs per document.
			File target=downloadUrl(url, fileExt);
			File placeholderReplacedTarget=createTempFile(fileExt);
			FileWriter fw=new FileWriter(placeholderReplacedTarget);
			try {
				FileReader fr=new FileReader(target);
				try {
					IOUtils.replacePlaceholders(fr, values, fw);
				} finally{
					Closeables.closeQuietly(fr);
				}
			} finally{
				Closeables.closeQuietly(fw);
			}
			return placeholderReplacedTarget;
		} catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	private File downloadUrl(URL url, String fileExt) throws IOException {
		// A later call with the same URL reuses the first download without fetching again.
		if (tempFileCache.containsKey(url)) {
			return tempFileCache.get(url);
		}
		File tempFile = createTempFile(fileExt);
		IOUtils.copy(url, tempFile);
		tempFileCache.put(url, tempFile);
		return tempFile;
	}

	private static void deleteTempFiles(Collection<File> tempFiles) {
		for (File file : tempFiles) {
			if (file != null) {
				// The delete result is ignored, so a file that cannot be removed stays in place
				// silently.
				file.delete();
			}
		}
	}

	public void clearTemporaryFiles() {
		deleteTempFiles(tempFileCache.values());
		tempFileCache.clear();
	}

	private File createTempFile(String ext) throws IOException {
		return File.createTempFile("deployit", "." + ext, workingDir);
	}

	private void executeWkhtmlCommand(List<String> command) {
		try {
			int rc = executeCommand(command.toArray(new String[command.size()]));

			if (rc != 0) {
				throw new RuntimeException("Failed to generate pdf. Return code '"
						+ rc + "' from executing : " + command);
			}
		} catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	private int executeCommand(String[] command) throws IOException {
		ProcessBuilder probuilder = new ProcessBuilder(command);
		// Merging stderr into stdout lets the single reader below drain everything, so the process
		// is not stalled by an unread pipe.
		probuilder.redirectErrorStream(true);
		probuilder.directory(workingDir);

		logger.info("Executing command {}", Joiner.on(' ').join(command));
		Process process = probuilder.start();
		BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				// Lines starting with '[' are only logged, not echoed to the output stream
				logger.debug(line);
				if (!line.startsWith("[")) {
					processOutputStream.println(line);
				}
			}
		} finally {
			Closeables.closeQuietly(br);
		}
		try {
			// Waiting comes after the output is fully read and the reader is closed.
			return process.waitFor();
		} catch (InterruptedException e) {
			// Restores the interrupt flag, then returns 1, which the caller treats as failure and
			// raises as an exception.
			Thread.currentThread().interrupt();
			logger.error("Error while waiting for command", e);
			return 1;
		}
	}

	public void setCoverHtml(URL coverHtml) {
		this.coverHtml = coverHtml;
	}

	public void setFooterHtml(URL footerHtml) {
		this.footerHtml = footerHtml;
	}

	public void setHeaderHtml(URL headerHtml) {
		this.headerHtml = headerHtml;
	}

	public void setTocXsl(URL xsl) {
		this.tocXsl = xsl;
	}

	public void setWkHtmlToPdfCommand(String cmd) {
		this.wkHtmlToPdfCommand = cmd;
	}

	public void setProcessOutputStream(PrintStream pos) {
		this.processOutputStream = pos;
	}

	public void setWorkingDir(File workingDir) {
		this.workingDir = workingDir;
	}

	public void setProperties(ContextProperties contextProps) {
		this.properties = contextProps;
	}

	private static final Logger logger = LoggerFactory.getLogger(WkhtmlPdfGenerator.class);
}
