package com.torrotro.deployit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/** The server's configuration file, conf/deployit.conf, in properties form. */
public class ServerConfigFile {
    private final File file;

    public ServerConfigFile(File file) {
        this.file = file;
    }

    public boolean exists() {
        return file.exists();
    }

    public String getName() {
        return file.getName();
    }

    public ServerConfiguration loadConfig(boolean validate, boolean setInstance) {
        return loadConfig(validate, setInstance, false);
    }

    /**
     * Reads the file into a new configuration. An invalid one fails when validate is set;
     * decryptPasswords needs an initialised PasswordEncrypter; setInstance publishes the result.
     */
    public ServerConfiguration loadConfig(boolean validate, boolean setInstance, boolean decryptPasswords) {
        if (!exists()) {
            throw new IllegalStateException("Configuration " + file + " does not exist, please run with -setup option before starting the server.");
        }
        ServerConfiguration configuration = new ServerConfiguration();
        readIntoConfiguration(configuration);
        if (validate && !configuration.isValid()) {
            throw new IllegalStateException("Configuration " + file + " is not valid, please run with -setup option.");
        }
        if (decryptPasswords) {
            configuration.loadEncryptedPasswords();
        }
        if (setInstance) {
            ServerConfiguration.setInstance(configuration);
        }
        return configuration;
    }

    public void readIntoConfiguration(ServerConfiguration configuration) {
        configuration.load(read());
    }

    /** Writes the configuration's settings; other keys already in the file are kept. */
    public void writeConfiguration(ServerConfiguration configuration) {
        Properties properties = exists() ? read() : new Properties();
        configuration.save(properties);
        write(properties);
    }

    /** Writes the configuration only when reading it found something to store anew. */
    public void saveDirtyConfiguration(ServerConfiguration configuration) {
        if (configuration.isDirty()) {
            writeConfiguration(configuration);
        }
    }

    /** Adds or replaces the given keys in the file. */
    public void appendConfiguration(Map<String, String> values) {
        Properties properties = exists() ? read() : new Properties();
        properties.putAll(values);
        write(properties);
    }

    private Properties read() {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        return properties;
    }

    private void write(Properties properties) {
        File parent = file.getAbsoluteFile().getParentFile();
        parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "Server configuration");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
