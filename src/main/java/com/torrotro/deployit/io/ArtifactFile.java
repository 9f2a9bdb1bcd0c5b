package com.torrotro.deployit.io;

import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * The content of an artifact as a file that is only fetched or built when first used: name and kind are
 * known up front, everything else is asked of the lazily made local file. The content is read-only.
 */
public abstract class ArtifactFile implements OverthereFile {

    /** The local file with the content, made on first call. */
    protected abstract OverthereFile getLazyFile();

    /** Whether the content can be made at all. */
    public abstract boolean isResolvable();

    /** Whether the content has been made already. */
    public abstract boolean isResolved();

    /** The content as the source delivers it, without making the local file. */
    public abstract InputStream getRawStream();

    /** Copies the content to the destination; the configuration may tune how (e.g. the copy strategy). */
    public void copyToWithConfig(OverthereFile dest, Map<String, String> config) {
        copyTo(dest);
    }

    @Override
    public OverthereConnection getConnection() { return getLazyFile().getConnection(); }

    @Override
    public String getPath() { return getLazyFile().getPath(); }

    @Override
    public OverthereFile getParentFile() { return getLazyFile().getParentFile(); }

    @Override
    public OverthereFile getFile(String child) { return getLazyFile().getFile(child); }

    @Override
    public boolean exists() { return getLazyFile().exists(); }

    @Override
    public boolean canRead() { return getLazyFile().canRead(); }

    @Override
    public boolean canWrite() { return false; }

    @Override
    public boolean canExecute() { return getLazyFile().canExecute(); }

    @Override
    public boolean isHidden() { return getLazyFile().isHidden(); }

    @Override
    public long lastModified() { return getLazyFile().lastModified(); }

    @Override
    public long length() { return getLazyFile().length(); }

    @Override
    public InputStream getInputStream() { return getLazyFile().getInputStream(); }

    @Override
    public List<OverthereFile> listFiles() { return getLazyFile().listFiles(); }

    @Override
    public void copyTo(OverthereFile dest) { getLazyFile().copyTo(dest); }

    @Override
    public OutputStream getOutputStream() { throw readOnly(); }

    @Override
    public void setExecutable(boolean executable) { throw readOnly(); }

    @Override
    public void delete() { throw readOnly(); }

    @Override
    public void deleteRecursively() { throw readOnly(); }

    @Override
    public void mkdir() { throw readOnly(); }

    @Override
    public void mkdirs() { throw readOnly(); }

    @Override
    public void renameTo(OverthereFile dest) { throw readOnly(); }

    private UnsupportedOperationException readOnly() {
        return new UnsupportedOperationException("The content of artifact file " + getName() + " cannot be changed");
    }

    @Override
    public String toString() {
        return isResolved() ? getLazyFile().toString() : getName();
    }
}
