/*
 * Connection used to build script previews. Every file it hands out only carries a path: it
 * reports that it does not exist, reads as empty and discards whatever is written to it. Starting
 * a process throws instead of running anything. It poses as a UNIX host with default options and
 * /tmp as its temporary directory.
 */
package com.torrotro.deployit.plugin.remoting.preview;

import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.OverthereProcess;
import com.torrotro.overthere.spi.BaseOverthereConnection;
import com.torrotro.overthere.spi.BaseOverthereFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * The connection a step uses while its preview is made: files have paths but nothing is written or
 * read, and no command can run, so a preview never touches a host.
 */
public class PreviewOverthereConnection extends BaseOverthereConnection {

    /**
     * Private constructor: each getPreviewConnection call builds a fresh connection, which the
     * caller closes, as PowerShellStepUtils does with try-with-resources.
     */
    private PreviewOverthereConnection() {
        super(new ConnectionOptions(), OperatingSystemFamily.UNIX);
    }

    public static PreviewOverthereConnection getPreviewConnection() {
        return new PreviewOverthereConnection();
    }

    @Override
    protected String defaultTemporaryDirectoryPath() {
        return "/tmp";
    }

    @Override
    public OverthereFile getFile(String hostPath) {
        return new PreviewFile(this, hostPath);
    }

    @Override
    public OverthereProcess startProcess(CmdLine commandLine) {
        // A generator that tries to run a command during a preview fails here, and the command
        // line appears in the message.
        throw new UnsupportedOperationException("No command runs in a preview: " + commandLine);
    }

    @Override
    public String toString() {
        return "preview:";
    }

    private static class PreviewFile extends BaseOverthereFile {
        private final String path;

        PreviewFile(PreviewOverthereConnection connection, String path) {
            super(connection);
            this.path = path;
        }

        public String getPath() { return path; }
        /**
         * The text after the last '/': "/tmp/a/b.ps1" gives "b.ps1", and a path without '/' gives
         * itself.
         */
        public String getName() { return path.substring(path.lastIndexOf('/') + 1); }
        /**
         * Cuts at the last '/', but a slash at index 0 or no slash gives null: "/tmp/x" has parent
         * "/tmp", while "/tmp" has none.
         */
        public OverthereFile getParentFile() { return path.lastIndexOf('/') > 0 ? new PreviewFile((PreviewOverthereConnection) connection, path.substring(0, path.lastIndexOf('/'))) : null; }
        public OverthereFile getFile(String child) { return new PreviewFile((PreviewOverthereConnection) connection, path + "/" + child); }
        public boolean exists() { return false; }
        public boolean canRead() { return false; }
        /**
         * Reports writable, although writes go to a null stream and are lost.
         */
        public boolean canWrite() { return true; }
        public boolean canExecute() { return false; }
        public boolean isFile() { return false; }
        public boolean isDirectory() { return false; }
        public boolean isHidden() { return false; }
        public long lastModified() { return 0; }
        public long length() { return 0; }
        /**
         * Reads are always empty and writes are thrown away.
         */
        public InputStream getInputStream() { return InputStream.nullInputStream(); }
        public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
        public void setExecutable(boolean executable) { }
        /**
         * Changes to files do nothing and never fail.
         */
        public void delete() { }
        public void deleteRecursively() { }
        public List<OverthereFile> listFiles() { return Collections.emptyList(); }
        public void mkdir() { }
        public void mkdirs() { }
        public void renameTo(OverthereFile dest) { }
    }
}
