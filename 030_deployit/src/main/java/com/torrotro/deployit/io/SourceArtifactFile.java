package com.torrotro.deployit.io;

import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplateHolder;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

public class SourceArtifactFile {

    /**
     * Built once when the class loads; every call to create instantiates this same class.
     */
    private static final Class<LocalFile> proxyClass = createProxyClass();

    private SourceArtifactFile() {
        // Hide contructor for utility class
    }

    @SuppressWarnings("unchecked")
    private static Class<LocalFile> createProxyClass() {
        ProxyFactory proxyFactory = new ProxyFactory();
        proxyFactory.setSuperclass(LocalFile.class);
        // Caching is off and no writeReplace method is generated, so the class is built fresh
        // rather than taken from javassist's shared proxy class cache.
        proxyFactory.setUseCache(false);
        proxyFactory.setUseWriteReplace(false);
        return proxyFactory.createClass();
    }

    public static LocalFile create(SourceArtifact artifact, String filename, JcrCallback<LocalFile> readToDiskCallable)  {
        try {
            final Constructor constructor = proxyClass.getConstructor(LocalConnection.class, File.class);
            // The null File is never read, because the handler forwards calls to the artifact's
            // file and never calls proceed, so the proxy's own LocalFile state stays unused.
            final LocalFile proxy = (LocalFile) constructor.newInstance(LocalConnection.getLocalConnection(), null);
            ((ProxyObject) proxy).setHandler(getMethodHandler(artifact, filename, readToDiskCallable));
            return proxy;
        } catch (Exception e) {
            // Any reflection or instantiation failure is wrapped, so callers only see an unchecked
            // exception.
            throw new RuntimeException("Failed to create a proxy.", e);
        }
    }

    private static MethodHandler getMethodHandler(SourceArtifact artifact, String filename, JcrCallback<LocalFile> readToDiskCallable) {
        return new DerivedFileHandler(artifact, filename, readToDiskCallable);
    }

    public static class DerivedFileHandler implements MethodHandler, Serializable {
        private SourceArtifact artifact;
        private String filename;
        private JcrCallback<LocalFile> readToDiskCallable;

        public DerivedFileHandler(SourceArtifact artifact, String filename, JcrCallback<LocalFile> readToDiskCallback) {
            this.artifact = artifact;
            this.filename = filename;
            this.readToDiskCallable = readToDiskCallback;
        }

        /**
         * Synchronized on this handler, so two callers on the same proxy cannot both run the
         * download and both set the artifact's file.
         */
        public synchronized Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
            // If the artifact's file is any proxy class, its content has not been read yet.
            if (ProxyFactory.isProxyClass(artifact.getFile().getClass())) {

                // If a plugin wants to read the filename. We have to return the correct value without downloading the file
                if (thisMethod.getName().equals("getName")) {
                    return filename;
                } else if (thisMethod.getName().equals("exists")) {
                    return true;
                } else if (thisMethod.getName().equals("isFile")) {
                    return !(artifact instanceof FolderArtifact);
                } else if (thisMethod.getName().equals("isDirectory")) {
                    return artifact instanceof FolderArtifact;
                }
                // Replacing the artifact's file with the result means later calls skip this
                // branch, as long as the callback returns a real file rather than another proxy.
                LocalFile localFile = JcrTemplateHolder.get().execute(readToDiskCallable, true);
                artifact.setFile(localFile);
            }
            return  thisMethod.invoke(artifact.getFile(), args);
        }
    }

}
