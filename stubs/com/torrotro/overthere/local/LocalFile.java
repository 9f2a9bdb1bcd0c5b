// Stand-in for the overthere library, written for this build: a file on this machine (java.io / java.nio).
package com.torrotro.overthere.local;

import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.overthere.spi.BaseOverthereFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public class LocalFile extends BaseOverthereFile {
    protected File file;

    public LocalFile(LocalConnection connection, File file) {
        super(connection);
        this.file = file;
    }

    public static LocalFile from(File file) {
        return new LocalFile(LocalConnection.getLocalConnection(), file);
    }

    public static OverthereFile valueOf(File file) {
        return from(file);
    }

    public File getFile() {
        return file;
    }

    @Override
    public OverthereConnection getConnection() {
        if (connection == null) {
            connection = LocalConnection.getLocalConnection();
        }
        return connection;
    }

    private LocalFile local(File f) {
        return new LocalFile((LocalConnection) getConnection(), f);
    }

    @Override
    public String getPath() {
        return file.getPath();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public OverthereFile getParentFile() {
        File parent = file.getParentFile();
        return parent == null ? null : local(parent);
    }

    @Override
    public OverthereFile getFile(String child) {
        return local(new File(file, child));
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public boolean canRead() {
        return file.canRead();
    }

    @Override
    public boolean canWrite() {
        return file.canWrite();
    }

    @Override
    public boolean canExecute() {
        return file.canExecute();
    }

    @Override
    public boolean isFile() {
        return file.isFile();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public boolean isHidden() {
        return file.isHidden();
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    @Override
    public long length() {
        return file.length();
    }

    @Override
    public InputStream getInputStream() {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot read " + this, e);
        }
    }

    @Override
    public OutputStream getOutputStream() {
        try {
            return new FileOutputStream(file);
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot write " + this, e);
        }
    }

    @Override
    public void setExecutable(boolean executable) {
        if (!file.setExecutable(executable)) {
            throw new RuntimeIOException("Cannot change the executable flag of " + this);
        }
    }

    @Override
    public void delete() {
        try {
            Files.delete(file.toPath());
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot delete " + this, e);
        }
    }

    @Override
    public void deleteRecursively() {
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot delete " + this, e);
        }
        if (file.exists()) {
            throw new RuntimeIOException("Cannot delete " + this);
        }
    }

    @Override
    public List<OverthereFile> listFiles() {
        File[] files = file.listFiles();
        if (files == null) {
            throw new RuntimeIOException("Cannot list " + this);
        }
        List<OverthereFile> result = new ArrayList<>();
        for (File f : files) {
            result.add(local(f));
        }
        return result;
    }

    @Override
    public void mkdir() {
        if (!file.mkdir()) {
            throw new RuntimeIOException("Cannot make directory " + this);
        }
    }

    @Override
    public void mkdirs() {
        if (!file.mkdirs() && !file.isDirectory()) {
            throw new RuntimeIOException("Cannot make directories " + this);
        }
    }

    @Override
    public void renameTo(OverthereFile dest) {
        if (!(dest instanceof LocalFile) || !file.renameTo(((LocalFile) dest).file)) {
            throw new RuntimeIOException("Cannot rename " + this + " to " + dest);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalFile && ((LocalFile) o).file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }
}
