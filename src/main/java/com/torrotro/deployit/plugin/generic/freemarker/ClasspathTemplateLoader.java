package com.torrotro.deployit.plugin.generic.freemarker;

import freemarker.cache.URLTemplateLoader;

import java.net.URL;

/** Loads templates by their path on the context class loader, so plugins ship them in their jars. */
public class ClasspathTemplateLoader extends URLTemplateLoader {
    @Override
    protected URL getURL(String name) {
        return Thread.currentThread().getContextClassLoader().getResource(name);
    }
}
