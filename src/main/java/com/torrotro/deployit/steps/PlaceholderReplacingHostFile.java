/*
 * Wraps another HostFile so that reading it through get() yields its text with placeholders
 * resolved by a TemplateResolver. The constructor reads the wrapped file's whole content once,
 * resolves it in strict or lenient mode, and keeps the result in a final field. get() and length()
 * serve that stored result as UTF-8 bytes. Every other method, including the other two get
 * overloads and all put, delete and listing calls, forwards unchanged to the wrapped file.
 */
package com.torrotro.deployit.steps;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostFileUtils;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.util.TemplateResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.core.io.Resource;

/**
 * Resolution happens only once, so later writes to the wrapped file do not change what get()
 * returns from this instance.
 */
class PlaceholderReplacingHostFile implements HostFile {
    private final HostFile decoratedHostFile;
    private final TemplateResolver templateResolver;
    private final boolean lenientResolution;
    private final String resolvedTemplate;

    public PlaceholderReplacingHostFile(final HostFile decoratedHostFile, final TemplateResolver templateResolver) {
        // Defaults to strict resolution by passing false for the lenient flag.
        this(decoratedHostFile, templateResolver, false);
    }

    public PlaceholderReplacingHostFile(final HostFile decoratedHostFile, final TemplateResolver templateResolver,
                                        final boolean lenientResolution) {
        this.decoratedHostFile = Preconditions.checkNotNull(decoratedHostFile);
        // Directories are rejected before resolveTemplate runs, because resolution reads the
        // target's content as a single string.
        Preconditions.checkArgument(!decoratedHostFile.isDirectory(), "Placeholder replacement is only supported on files");
        this.templateResolver = Preconditions.checkNotNull(templateResolver);
        this.lenientResolution = lenientResolution;
        // Must stay the last step: resolveTemplate reads decoratedHostFile, templateResolver and
        // lenientResolution, so calling it before they are assigned would see null or false.
        this.resolvedTemplate = resolveTemplate();
    }

    @Override
    public boolean canExecute() throws RuntimeIOException {
        return decoratedHostFile.canExecute();
    }

    @Override
    public boolean canRead() throws RuntimeIOException {
        return decoratedHostFile.canRead();
    }

    @Override
    public boolean canWrite() throws RuntimeIOException {
        return decoratedHostFile.canWrite();
    }

    @Override
    public boolean delete() throws RuntimeIOException {
        return decoratedHostFile.delete();
    }

    @Override
    public boolean deleteRecursively() throws RuntimeIOException {
        return decoratedHostFile.deleteRecursively();
    }

    @Override
    public boolean deleteRecursively(String exclusion) throws RuntimeIOException {
        return decoratedHostFile.deleteRecursively(exclusion);
    }

    @Override
    public boolean exists() throws RuntimeIOException {
        return decoratedHostFile.exists();
    }

    @Override
    public InputStream get() throws RuntimeIOException {
        // A new stream is built on each call, so every caller starts reading at byte 0 and no
        // stream state is shared between callers.
        return new ByteArrayInputStream(resolvedTemplate.getBytes(StandardCharsets.UTF_8));
    }

    private String resolveTemplate() {
        String template = HostFileUtils.getHostFileAsString(decoratedHostFile);
        // This check runs only when assertions are enabled with -ea; otherwise a null template
        // goes straight to the resolver.
        assert template != null;
        // The lenientResolution flag, fixed at construction, picks which of the two resolver
        // methods handles the whole text.
        String resolved = lenientResolution ? templateResolver.resolveLenient(template) :
                templateResolver.resolveStrict(template);
        return resolved;
    }

    @Override
    public void get(OutputStream out) throws RuntimeIOException {
        decoratedHostFile.get(out);
    }

    @Override
    public void get(File file) throws RuntimeIOException {
        decoratedHostFile.get(file);
    }

    @Override
    public HostFile getFile(String name) throws RuntimeIOException {
        return decoratedHostFile.getFile(name);
    }

    @Override
    public String getName() {
        return decoratedHostFile.getName();
    }

    @Override
    public String getParent() {
        return decoratedHostFile.getParent();
    }

    @Override
    public HostFile getParentFile() {
        return decoratedHostFile.getParentFile();
    }

    @Override
    public String getPath() {
        return decoratedHostFile.getPath();
    }

    @Override
    public HostSession getSession() {
        return decoratedHostFile.getSession();
    }

    @Override
    public boolean isDirectory() throws RuntimeIOException {
        return decoratedHostFile.isDirectory();
    }

    /**
     * This counts bytes, not characters, so it matches the stream from get(); for example, the
     * text "é=1" is three characters but four UTF-8 bytes, so this returns 4.
     */
    @Override
    public long length() throws RuntimeIOException {
        // byte count of the stream served by get()
        return resolvedTemplate.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public List<String> list() throws RuntimeIOException {
        return decoratedHostFile.list();
    }

    @Override
    public List<HostFile> listFiles() throws RuntimeIOException {
        return decoratedHostFile.listFiles();
    }

    @Override
    public void mkdir() throws RuntimeIOException {
        decoratedHostFile.mkdir();
    }

    @Override
    public void mkdirs() throws RuntimeIOException {
        decoratedHostFile.mkdirs();
    }

    @Override
    public OutputStream put(long length) throws RuntimeIOException {
        return decoratedHostFile.put(length);
    }

    @Override
    public void put(InputStream in, long length) throws RuntimeIOException {
        decoratedHostFile.put(in, length);
    }

    @Override
    public void put(File file) throws RuntimeIOException {
        decoratedHostFile.put(file);
    }

    @Override
    public void put(Resource resource) throws RuntimeIOException {
        decoratedHostFile.put(resource);
    }

    @Override
    public String toString() {
        // Prints the wrapped file's own string form with a suffix, so log lines show which target
        // lies underneath.
        return decoratedHostFile + " (decorated)";
    }
}
