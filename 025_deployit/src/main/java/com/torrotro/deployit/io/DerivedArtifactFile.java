/*
 * Builds LocalFile proxies whose every method call goes to a handler bound to one DerivedArtifact.
 * On each call the handler checks whether the artifact's file is still a proxy; if so it requires
 * a source artifact with a file and has the artifact create its file using Mustache placeholder
 * replacement. The call is then made on the artifact's file, so the work happens on first use
 * rather than at creation.
 */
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
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

/**
 * Creates a {@link LocalFile} proxy for a {@link DerivedArtifact} which defers the initialization of its file until first use.
 */
public class DerivedArtifactFile {
    /**
     * Built once when the class loads and reused for every proxy; caching is turned off so this
     * class is not shared with other proxy factories.
     */
    private static final Class<LocalFile> proxyClass = createProxyClass();

    private static Class<LocalFile> createProxyClass() {
        ProxyFactory proxyFactory = new ProxyFactory();
        proxyFactory.setSuperclass(LocalFile.class);
        proxyFactory.setUseCache(false);
        proxyFactory.setUseWriteReplace(false);
        return proxyFactory.createClass();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static LocalFile create(DerivedArtifact artifact) {
        try {
            Constructor constructor = proxyClass.getConstructor(LocalConnection.class, File.class);
            // The null File is never used directly because the handler set next sends every call
            // on to the artifact's file.
            LocalFile proxy = (LocalFile) constructor.newInstance(LocalConnection.getLocalConnection(), null);
            ((ProxyObject) proxy).setHandler(getMethodHandler(artifact));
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
            this.artifact = artifact;
        }

        @Override
        public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
            // A proxy class here means the artifact has no real file yet; once initFile replaces
            // it, later calls skip this block.
            if (ProxyFactory.isProxyClass(artifact.getFile().getClass())) {
                Checks.checkArgument(artifact.getSourceArtifact() != null, "%s should have a source artifact.", artifact.getId());
                Checks.checkArgument(artifact.getSourceArtifact().getFile() != null, "Source artifact %s of %s should have a file set.",
                        artifact.getId(), artifact.getSourceArtifact().getId());
                artifact.initFile(new PlaceholderReplacer() {
                    @Override
                    public void replace(Reader in, Writer out, Map<String, String> resolution) {
                        new MustachePlaceholderReplacer(resolution).replace(in, out);
                    }
                });
            }
            // Reflectively calls the same method on the artifact's current file and returns its
            // result.
            return thisMethod.invoke(artifact.getFile(), args);
        }
    }

}
