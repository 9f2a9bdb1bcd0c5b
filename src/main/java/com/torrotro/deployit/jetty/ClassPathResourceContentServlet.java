/*
 * Jetty's default servlet, except that each path is looked up as a classpath resource under the
 * given package instead of in a directory on disk.
 */
package com.torrotro.deployit.jetty;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.util.resource.Resource;

/** Serves the static files of a classpath package, e.g. "web/index.html" for "/index.html". */
public class ClassPathResourceContentServlet extends DefaultServlet {

    private final String documentRootPackage;

    public ClassPathResourceContentServlet(String documentRootPackage) {
        this.documentRootPackage = documentRootPackage;
    }

    @Override
    public Resource getResource(String pathInContext) {
        // Any path containing "..", e.g. "/a/../b", gives null instead of a resource.
        if (pathInContext.contains("..")) {
            return null;
        }
        // A slash is added only when the path lacks one, so "/index.html" and "index.html" both
        // map to "web/index.html".
        return Resource.newClassPathResource(documentRootPackage + (pathInContext.startsWith("/") ? "" : "/") + pathInContext);
    }
}
