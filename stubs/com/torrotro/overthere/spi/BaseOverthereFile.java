// Stand-in for the overthere library, written for this build: shared parts of file implementations.
package com.torrotro.overthere.spi;

import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.overthere.util.OverthereUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public abstract class BaseOverthereFile implements OverthereFile, Serializable {
    protected transient OverthereConnection connection;

    protected BaseOverthereFile() {
    }

    protected BaseOverthereFile(OverthereConnection connection) {
        this.connection = connection;
    }

    @Override
    public OverthereConnection getConnection() {
        return connection;
    }

    @Override
    public void copyTo(OverthereFile dest) {
        if (isDirectory()) {
            if (!dest.exists()) {
                dest.mkdirs();
            }
            for (OverthereFile child : listFiles()) {
                child.copyTo(dest.getFile(child.getName()));
            }
        } else {
            try (InputStream in = getInputStream()) {
                OverthereUtils.write(in, dest);
            } catch (IOException e) {
                throw new RuntimeIOException("Cannot copy " + this + " to " + dest, e);
            }
        }
    }

    @Override
    public String toString() {
        return getConnection() + ":" + getPath();
    }
}
