// Stand-in for the overthere library, written for this build: a file on an SSH host, over SFTP.
package com.torrotro.overthere.ssh;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.overthere.spi.BaseOverthereFile;
import com.torrotro.overthere.util.OverthereUtils;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

class SshFile extends BaseOverthereFile {
    private final String path;

    SshFile(SshConnection connection, String path) {
        super(connection);
        this.path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private SshConnection ssh() {
        return (SshConnection) connection;
    }

    private SftpATTRS stat() {
        return ssh().sftp("stat " + path, s -> {
            try {
                return s.stat(path);
            } catch (SftpException e) {
                if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                    return null;
                }
                throw e;
            }
        });
    }

    /** Tests a permission bit of the owner (the connecting user is taken to own what it uses). */
    private boolean permission(int bit) {
        SftpATTRS attrs = stat();
        return attrs != null && (attrs.getPermissions() & bit) != 0;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getName() {
        return OverthereUtils.getName(path);
    }

    @Override
    public OverthereFile getParentFile() {
        int slash = path.lastIndexOf('/');
        return slash < 0 || path.equals("/") ? null : new SshFile(ssh(), slash == 0 ? "/" : path.substring(0, slash));
    }

    @Override
    public OverthereFile getFile(String child) {
        return new SshFile(ssh(), path.endsWith("/") ? path + child : path + "/" + child);
    }

    @Override
    public boolean exists() {
        return stat() != null;
    }

    @Override
    public boolean canRead() {
        return permission(0400);
    }

    @Override
    public boolean canWrite() {
        return permission(0200);
    }

    @Override
    public boolean canExecute() {
        return permission(0100);
    }

    @Override
    public boolean isFile() {
        SftpATTRS attrs = stat();
        return attrs != null && attrs.isReg();
    }

    @Override
    public boolean isDirectory() {
        SftpATTRS attrs = stat();
        return attrs != null && attrs.isDir();
    }

    @Override
    public boolean isHidden() {
        return getName().startsWith(".");
    }

    @Override
    public long lastModified() {
        SftpATTRS attrs = stat();
        return attrs == null ? 0 : attrs.getMTime() * 1000L;
    }

    @Override
    public long length() {
        SftpATTRS attrs = stat();
        return attrs == null ? 0 : attrs.getSize();
    }

    @Override
    public InputStream getInputStream() {
        ChannelSftp channel = ssh().openSftp();
        try {
            return new FilterInputStream(channel.get(path)) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        channel.disconnect();
                    }
                }
            };
        } catch (SftpException e) {
            channel.disconnect();
            throw new RuntimeIOException("Cannot read " + this, e);
        }
    }

    @Override
    public OutputStream getOutputStream() {
        ChannelSftp channel = ssh().openSftp();
        try {
            return new FilterOutputStream(channel.put(path, ChannelSftp.OVERWRITE)) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        channel.disconnect();
                    }
                }
            };
        } catch (SftpException e) {
            channel.disconnect();
            throw new RuntimeIOException("Cannot write " + this, e);
        }
    }

    @Override
    public void setExecutable(boolean executable) {
        ssh().sftp("chmod " + path, s -> {
            int mode = s.stat(path).getPermissions() & 07777;
            s.chmod(executable ? mode | 0111 : mode & ~0111, path);
            return null;
        });
    }

    @Override
    public void delete() {
        boolean directory = isDirectory();
        ssh().sftp("delete " + path, s -> {
            if (directory) {
                s.rmdir(path);
            } else {
                s.rm(path);
            }
            return null;
        });
    }

    @Override
    public void deleteRecursively() {
        if (isDirectory()) {
            for (OverthereFile child : listFiles()) {
                child.deleteRecursively();
            }
        }
        delete();
    }

    @Override
    public List<OverthereFile> listFiles() {
        List<OverthereFile> files = new ArrayList<>();
        ssh().sftp("list " + path, s -> {
            for (Object entry : s.ls(path)) {
                String name = ((ChannelSftp.LsEntry) entry).getFilename();
                if (!name.equals(".") && !name.equals("..")) {
                    files.add(getFile(name));
                }
            }
            return null;
        });
        return files;
    }

    @Override
    public void mkdir() {
        ssh().sftp("make directory " + path, s -> {
            s.mkdir(path);
            return null;
        });
    }

    @Override
    public void mkdirs() {
        if (!isDirectory()) {
            OverthereFile parent = getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            mkdir();
        }
    }

    @Override
    public void renameTo(OverthereFile dest) {
        if (dest.getConnection() != connection) {
            throw new RuntimeIOException("Cannot rename " + this + " to a file on another connection: " + dest);
        }
        ssh().sftp("rename " + path, s -> {
            s.rename(path, dest.getPath());
            return null;
        });
    }
}
