// Stand-in for the overthere library, written for this build: a file or directory on a connection's host.
package com.torrotro.overthere;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface OverthereFile {
    OverthereConnection getConnection();

    String getPath();

    String getName();

    OverthereFile getParentFile();

    OverthereFile getFile(String child);

    boolean exists();

    boolean canRead();

    boolean canWrite();

    boolean canExecute();

    boolean isFile();

    boolean isDirectory();

    boolean isHidden();

    long lastModified();

    long length();

    InputStream getInputStream();

    OutputStream getOutputStream();

    void setExecutable(boolean executable);

    /** Deletes a file or an empty directory. */
    void delete();

    void deleteRecursively();

    List<OverthereFile> listFiles();

    /** Fails if the directory cannot be made, also when it already exists. */
    void mkdir();

    void mkdirs();

    void renameTo(OverthereFile dest);

    /** Copies a file's bytes, or a directory's contents into dest (made when missing). */
    void copyTo(OverthereFile dest);
}
