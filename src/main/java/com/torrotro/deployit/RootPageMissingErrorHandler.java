/*
 * Turns the server's error for a missing root page into a rendered help page. canHandle picks out
 * that case, changeResponse sets the status to 200, and writeErrorContent renders the
 * root-page-missing.html Mustache template with the current year and the configured welcome page.
 */
package com.torrotro.deployit;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.LocalDate;

/**
 * Display information about the lack of a root page
 */
public class RootPageMissingErrorHandler implements HttpErrorHandler {
    private final String welcomePage;

    public RootPageMissingErrorHandler(String welcomePage) {
        this.welcomePage = welcomePage;
    }

    @Override
    public boolean canHandle(HttpServletRequest request, int code) {
        // Matches a 403 on "/" or a 404 on the welcome page. With a null welcomePage,
        // "/index.html" is used, so a 404 for /index.html is handled while a 404 for /other.html
        // is not.
        String indexPage = welcomePage == null ? "/index.html" : welcomePage;
        return (code == HttpServletResponse.SC_FORBIDDEN && "/".equals(request.getServletPath())
            || ((code == HttpServletResponse.SC_NOT_FOUND) && indexPage.equals(request.getServletPath())));
    }

    @Override
    public void changeResponse(HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_OK);
    }

    @Override
    public void writeErrorContent(Writer writer) throws IOException {
        // The template is loaded from this class's package on the classpath and compiled again on
        // every call; try-with-resources closes both streams afterwards.
        try (InputStream resource = getClass().getResourceAsStream("root-page-missing.html");
             InputStreamReader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
            // emptyStringIsFalse treats an empty value as false in sections, and defaultValue("")
            // renders missing or null keys, such as a null welcomePage, as empty text.
            com.samskivert.mustache.Mustache.Compiler compiler = Mustache.compiler()
                .emptyStringIsFalse(true)
                .defaultValue("");
            Template template = compiler.compile(reader);
            template.execute(createScope(), writer);
        }
    }

    private Map<String, Object> createScope() {
        Map<String, Object> scope = new HashMap<>();
        // Joda's LocalDate with no arguments is today's date in the default time zone.
        scope.put("copyrightYear", new LocalDate().getYear());
        scope.put("welcomePage", welcomePage);

        return scope;
    }
}
