package com.torrotro.deployit.io;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.PlaceholderReplacer;
import com.torrotro.deployit.service.replacement.MustachePlaceholderReplacer;
import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Map;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

/**
 * Generates a file for a derived artifact by proxying {@link LocalFile}.
 */
public class DerivedArtifactFile {

    /**
     * Built once when the class loads and shared by all proxies; each instance gets its own
     * handler.
     */
    private static final Class<LocalFile> proxyClass = createProxyClass();

    /**
     * Creates a subclass of {@link LocalFile} which is only used to initialize the replacements of the derived artifact.
     * Every call on the proxy, including operations like file.delete(), triggers initFile() if the file has not been initialized yet.
     *
     * @return the proxy class implementing LocalFile
     */
    private static Class<LocalFile> createProxyClass() {
        ProxyFactory factory = new ProxyFactory();
        factory.setSuperclass(LocalFile.class);
        // Without the cache, this factory generates its own proxy class rather than reusing one
        // built for the same superclass.
        factory.setUseCache(false);
        factory.setUseWriteReplace(false);
        @SuppressWarnings("unchecked") Class<LocalFile> proxyClass = (Class<LocalFile>) factory.createClass();
        return proxyClass;
    }

    /**
     * Create a new proxy for {@link LocalFile} for this derived artifact.
     *
     * @param artifact the derived artifact to create a proxy for
     * @return new {@link LocalFile} proxied with {@link DerivedFileHandler}
     */
    public static LocalFile create(DerivedArtifact artifact) {
        try {
            // Constructed with a null File; the real file only exists once artifact.initFile has
            // run.
            LocalFile proxy = proxyClass.getConstructor(LocalConnection.class, File.class)
                    .newInstance(LocalConnection.getLocalConnection(), /* File=*/ null); // must be cast to ProxyObject, works because we know it will be
            ProxyObject proxyObject = (ProxyObject) proxy;

            // initialize the proxy by setting it's handler
            proxyObject.setHandler(getMethodHandler(artifact));

            return proxy;

        } catch (Exception e) {
            throw new RuntimeException("Failed to create a proxy.", e);
        }
    }

    private static MethodHandler getMethodHandler(DerivedArtifact artifact) {
        return new DerivedFileHandler(artifact);
    }

    public static class DerivedFileHandler implements MethodHandler, Serializable {

        private DerivedArtifact artifact;

        public DerivedFileHandler(DerivedArtifact artifact) {
            super();
            this.artifact = artifact;
        }

        @Override
        public Object invoke(Object proxy, Method thisMethod, Method proceed, Object[] args) throws Throwable {
            // If the original file has not been initialized yet, do it now
            if (ProxyFactory.isProxyClass(artifact.getFile().getClass())) {
                // Fails with an argument error when there is no source artifact or its file is
                // unset, before initFile is attempted.
                Checks.checkArgument(artifact.getSourceArtifact() != null, "%s should have a source artifact.", artifact.getId());
                Checks.checkArgument(artifact.getSourceArtifact().getFile() != null, "Source artifact %s of %s should have a file set.", artifact.getId(), artifact.getSourceArtifact().getId());
                // A new Mustache replacer is built for each replace call, using the replacements
                // passed to it.
                artifact.initFile(new PlaceholderReplacer() {
                    @Override
                    public void replace(Reader in, Writer out, Map<String, String> replacements) {
                        new MustachePlaceholderReplacer(replacements).replace(in, out);
                    }
                });
            }

            // delegate to init'ed file
            return thisMethod.invoke(artifact.getFile(), args);
        }
    }
}
