/*
 * Carries the server's settings between conf/deployit.conf properties and the running server. load
 * fills the fields as stored and loadEncryptedPasswords then decrypts the passwords. save writes
 * the fields back, encrypting passwords and clearing the dirty flag. isValid checks the values
 * startup needs. One process-wide instance is kept through setInstance and getInstance.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import org.springframework.core.io.Resource;

/**
 * The server's own settings, kept in conf/deployit.conf as properties. Passwords are held in plain
 * text here and written encrypted with the PasswordEncrypter; the repository key store password
 * opens that encrypter's key, so it stays as written.
 */
public class ServerConfiguration {
    public static final String KEY_USE_SSL = "ssl";
    public static final String KEY_SSL_PROTOCOL = "ssl.protocol";
    public static final String KEY_USE_MUTUAL_SSL = "ssl.mutual";
    public static final String KEY_KEYSTORE_PATH = "keystore.path";
    public static final String KEY_KEYSTORE_PASSWORD = "keystore.password";
    public static final String KEY_KEYSTORE_KEYPASSWORD = "keystore.keypassword";
    public static final String KEY_KEYSTORE_TYPE = "keystore.type";
    public static final String KEY_TRUSTSTORE_PATH = "truststore.path";
    public static final String KEY_TRUSTSTORE_PASSWORD = "truststore.password";
    public static final String KEY_HTTP_BIND_ADDRESS = "http.bind.address";
    public static final String KEY_HTTP_PORT = "http.port";
    public static final String KEY_HTTP_CONTEXT_ROOT = "http.context.root";
    public static final String KEY_HTTP_WELCOME_PAGE = "http.welcome.page";
    public static final String KEY_HTTP_IDLE_TIMEOUT = "http.idle.timeout";
    public static final String KEY_UPLOAD_FILE_BUFFER_SIZE = "http.upload.buffer";
    public static final String KEY_SERVER_URL = "server.url";
    public static final String KEY_MINIMUM_THREADS = "threads.min";
    public static final String KEY_MAXIMUM_THREADS = "threads.max";
    public static final String KEY_ADMIN_PASSWORD = "admin.password";
    public static final String KEY_REPOSITORY_KEYSTORE_PASSWORD = "repository.keystore.password";
    public static final String KEY_CLIENT_SESSION_TIMEOUT_MINUTES = "client.session.timeout.minutes";
    public static final String KEY_SECURE_COOKIE_ENABLED = "secure.cookie.enabled";
    public static final String KEY_MAINTENANCE_FORBIDDEN_REQUESTS = "maintenance.forbidden_paths";
    public static final String KEY_RESOLVE_APPLICATION_DEPENDENCIES = "server.resolve.application.dependencies";
    public static final String KEY_MAPPING_OVERRIDE_DEPLOYED_FIELDS_ON_UPDATE = "server.mapping.override.deployed.fields.on.update";
    /**
     * This is a prefix, not a full key: load and save append enabled, uri and the retry names to
     * it.
     */
    public static final String KEY_SPRING_CLOUD = "xl.spring.cloud.";

    public static final String DEFAULT_ADMIN_PASSWORD = "admin";
    /**
     * Comma-separated path:METHOD pairs. By default it lists the POST calls on the task and
     * control endpoints under both context names.
     */
    public static final String DEFAULT_MAINTENANCE_FORBIDDEN_REQUESTS = "deployit/task:POST,deployit/tasks/v2:POST,deployit/control:POST," +
            "xldeploy/task:POST,xldeploy/tasks/v2:POST,xldeploy/control:POST";

    /**
     * Shared across threads, and only reached through the synchronized accessors below.
     */
    private static ServerConfiguration instance;

    private boolean ssl;
    private String sslProtocol;
    private boolean mutualSsl;
    private String keyStorePath;
    private String keyStorePassword;
    private String keyStoreKeyPassword;
    private String keyStoreType;
    private String trustStorePath;
    private String trustStorePassword;
    private String httpBindAddress = "0.0.0.0";
    /**
     * Starts at 0, which isValid rejects, until setDefaults or a loaded http.port gives it a
     * value.
     */
    private int httpPort;
    private String webContextRoot = "/";
    private String webWelcomePage;
    /**
     * In milliseconds: 30000 is 30 seconds.
     */
    private int httpIdleTimeoutMillis = 30000;
    /**
     * 256 * 1024 = 262144 bytes.
     */
    private int uploadFileBufferSize = 256 * 1024;
    private String serverUrl;
    private int minThreads = 30;
    private int maxThreads = 150;
    private String adminPassword;
    private String repositoryKeyStorePassword;
    private int clientSessionTimeoutMinutes;
    private boolean secureCookieEnabled;
    private String maintenanceForbiddenRequests = DEFAULT_MAINTENANCE_FORBIDDEN_REQUESTS;
    private boolean serverResolveApplicationDependencies = true;
    private boolean serverMappingOverrideDeployedFieldsOnUpdate = true;
    private boolean springCloudEnabled;
    private String springCloudUri;
    /**
     * The retry settings are only read here. save never writes them, so writeConfiguration leaves
     * whatever the file already holds under those keys.
     */
    private long springCloudRetryInitialInterval = 1000;
    private int springCloudRetryMaxAttempts = 6;
    private long springCloudRetryMaxInterval = 2000;
    private double springCloudRetryMultiplier = 1.1;
    /**
     * True until load runs, so a configuration never read from properties reports itself as new.
     */
    private boolean newConfiguration = true;
    /**
     * Set by loadEncryptedPasswords when a password was stored in plain text, and cleared by save.
     */
    private boolean dirty;

    /**
     * Synchronized so that a configuration published by one thread is seen by the others.
     */
    public static synchronized ServerConfiguration getInstance() {
        return instance;
    }

    public static synchronized void setInstance(ServerConfiguration configuration) {
        instance = configuration;
    }

    /** The values a new installation starts with. */
    public void setDefaults() {
        ssl = false;
        httpBindAddress = "0.0.0.0";
        // Only these fields are reset here; all other fields keep their current values.
        httpPort = 4516;
        webContextRoot = "/";
        minThreads = 30;
        maxThreads = 150;
        adminPassword = DEFAULT_ADMIN_PASSWORD;
    }

    /**
     * Reads the values as stored: passwords stay in their stored form until loadEncryptedPasswords.
     * Missing or unreadable numbers keep the current value.
     */
    public void load(Properties p) {
        // For flags, only the text true, in any case, turns one on. A missing key takes the
        // default given in each call.
        ssl = bool(p, KEY_USE_SSL, false);
        sslProtocol = p.getProperty(KEY_SSL_PROTOCOL);
        mutualSsl = bool(p, KEY_USE_MUTUAL_SSL, false);
        keyStorePath = p.getProperty(KEY_KEYSTORE_PATH);
        keyStorePassword = p.getProperty(KEY_KEYSTORE_PASSWORD);
        keyStoreKeyPassword = p.getProperty(KEY_KEYSTORE_KEYPASSWORD);
        keyStoreType = p.getProperty(KEY_KEYSTORE_TYPE);
        trustStorePath = p.getProperty(KEY_TRUSTSTORE_PATH);
        trustStorePassword = p.getProperty(KEY_TRUSTSTORE_PASSWORD);
        // The bind address and the admin password fall back to fixed defaults. The numbers and the
        // context root fall back to whatever the field held before this call.
        httpBindAddress = p.getProperty(KEY_HTTP_BIND_ADDRESS, "0.0.0.0");
        httpPort = integer(p, KEY_HTTP_PORT, httpPort);
        webContextRoot = p.getProperty(KEY_HTTP_CONTEXT_ROOT, webContextRoot);
        webWelcomePage = p.getProperty(KEY_HTTP_WELCOME_PAGE);
        httpIdleTimeoutMillis = integer(p, KEY_HTTP_IDLE_TIMEOUT, httpIdleTimeoutMillis);
        uploadFileBufferSize = integer(p, KEY_UPLOAD_FILE_BUFFER_SIZE, uploadFileBufferSize);
        serverUrl = p.getProperty(KEY_SERVER_URL);
        minThreads = integer(p, KEY_MINIMUM_THREADS, minThreads);
        maxThreads = integer(p, KEY_MAXIMUM_THREADS, maxThreads);
        adminPassword = p.getProperty(KEY_ADMIN_PASSWORD, DEFAULT_ADMIN_PASSWORD);
        repositoryKeyStorePassword = p.getProperty(KEY_REPOSITORY_KEYSTORE_PASSWORD);
        clientSessionTimeoutMinutes = integer(p, KEY_CLIENT_SESSION_TIMEOUT_MINUTES, clientSessionTimeoutMinutes);
        secureCookieEnabled = bool(p, KEY_SECURE_COOKIE_ENABLED, false);
        maintenanceForbiddenRequests = p.getProperty(KEY_MAINTENANCE_FORBIDDEN_REQUESTS, DEFAULT_MAINTENANCE_FORBIDDEN_REQUESTS);
        serverResolveApplicationDependencies = bool(p, KEY_RESOLVE_APPLICATION_DEPENDENCIES, true);
        serverMappingOverrideDeployedFieldsOnUpdate = bool(p, KEY_MAPPING_OVERRIDE_DEPLOYED_FIELDS_ON_UPDATE, true);
        springCloudEnabled = bool(p, KEY_SPRING_CLOUD + "enabled", false);
        springCloudUri = p.getProperty(KEY_SPRING_CLOUD + "uri");
        // The long retry intervals go through the int parser, with the current value cast to int
        // as the fallback. A value beyond the int range in the file therefore fails to parse, and
        // the field keeps its current value.
        springCloudRetryInitialInterval = integer(p, KEY_SPRING_CLOUD + "retry.initial-interval", (int) springCloudRetryInitialInterval);
        springCloudRetryMaxAttempts = integer(p, KEY_SPRING_CLOUD + "retry.max-attempts", springCloudRetryMaxAttempts);
        springCloudRetryMaxInterval = integer(p, KEY_SPRING_CLOUD + "retry.max-interval", (int) springCloudRetryMaxInterval);
        try {
            // Text that is not a number keeps the current multiplier, because the exception is
            // swallowed.
            springCloudRetryMultiplier = Double.parseDouble(p.getProperty(KEY_SPRING_CLOUD + "retry.multiplier", String.valueOf(springCloudRetryMultiplier)));
        } catch (NumberFormatException e) {
        }
        // Marks the configuration as read from properties, even when the properties were empty.
        newConfiguration = false;
    }

    /**
     * Decrypts the stored passwords with the initialised PasswordEncrypter. A password found in
     * plain text makes the configuration dirty, so that saving it writes it encrypted.
     */
    public void loadEncryptedPasswords() {
        adminPassword = decrypted(adminPassword);
        keyStorePassword = decrypted(keyStorePassword);
        keyStoreKeyPassword = decrypted(keyStoreKeyPassword);
        trustStorePassword = decrypted(trustStorePassword);
    }

    private String decrypted(String value) {
        // A null password stays null and does not mark the configuration dirty.
        if (value == null) {
            return null;
        }
        PasswordEncrypter encrypter = PasswordEncrypter.getInstance();
        // A value the encrypter does not recognise as encrypted is treated as plain text. It is
        // kept as it is and flags the configuration for rewriting.
        if (!encrypter.isEncrypted(value)) {
            dirty = true;
            return value;
        }
        return encrypter.decrypt(value);
    }

    /** Writes the settings with the passwords encrypted; the keystore keys only with SSL on. */
    public void save(Properties p) {
        // The encrypter is fetched even with SSL off, because the admin password is written
        // encrypted in every case.
        PasswordEncrypter encrypter = PasswordEncrypter.getInstance();
        p.setProperty(KEY_USE_SSL, Boolean.toString(ssl));
        // With SSL off none of these keys is touched, so keystore settings already in the
        // properties stay as they were.
        if (ssl) {
            put(p, KEY_SSL_PROTOCOL, sslProtocol);
            p.setProperty(KEY_USE_MUTUAL_SSL, Boolean.toString(mutualSsl));
            put(p, KEY_KEYSTORE_PATH, keyStorePath);
            // ensureEncrypted is applied to each non-null password, so plain text is written
            // encrypted. A null password removes its key through put.
            put(p, KEY_KEYSTORE_PASSWORD, keyStorePassword == null ? null : encrypter.ensureEncrypted(keyStorePassword));
            put(p, KEY_KEYSTORE_KEYPASSWORD, keyStoreKeyPassword == null ? null : encrypter.ensureEncrypted(keyStoreKeyPassword));
            put(p, KEY_KEYSTORE_TYPE, keyStoreType);
            put(p, KEY_TRUSTSTORE_PATH, trustStorePath);
            put(p, KEY_TRUSTSTORE_PASSWORD, trustStorePassword == null ? null : encrypter.ensureEncrypted(trustStorePassword));
        }
        put(p, KEY_HTTP_BIND_ADDRESS, httpBindAddress);
        // Numbers and these flags are written on every save, even when they hold their defaults.
        p.setProperty(KEY_HTTP_PORT, Integer.toString(httpPort));
        put(p, KEY_HTTP_CONTEXT_ROOT, webContextRoot);
        put(p, KEY_HTTP_WELCOME_PAGE, webWelcomePage);
        p.setProperty(KEY_HTTP_IDLE_TIMEOUT, Integer.toString(httpIdleTimeoutMillis));
        p.setProperty(KEY_UPLOAD_FILE_BUFFER_SIZE, Integer.toString(uploadFileBufferSize));
        put(p, KEY_SERVER_URL, serverUrl);
        p.setProperty(KEY_MINIMUM_THREADS, Integer.toString(minThreads));
        p.setProperty(KEY_MAXIMUM_THREADS, Integer.toString(maxThreads));
        // The admin password key is set on every save. A null password is stored as the encrypted
        // default.
        p.setProperty(KEY_ADMIN_PASSWORD, encrypter.ensureEncrypted(adminPassword != null ? adminPassword : DEFAULT_ADMIN_PASSWORD));
        put(p, KEY_REPOSITORY_KEYSTORE_PASSWORD, repositoryKeyStorePassword);
        p.setProperty(KEY_CLIENT_SESSION_TIMEOUT_MINUTES, Integer.toString(clientSessionTimeoutMinutes));
        p.setProperty(KEY_SECURE_COOKIE_ENABLED, Boolean.toString(secureCookieEnabled));
        put(p, KEY_MAINTENANCE_FORBIDDEN_REQUESTS, maintenanceForbiddenRequests);
        p.setProperty(KEY_RESOLVE_APPLICATION_DEPENDENCIES, Boolean.toString(serverResolveApplicationDependencies));
        p.setProperty(KEY_MAPPING_OVERRIDE_DEPLOYED_FIELDS_ON_UPDATE, Boolean.toString(serverMappingOverrideDeployedFieldsOnUpdate));
        p.setProperty(KEY_SPRING_CLOUD + "enabled", Boolean.toString(springCloudEnabled));
        put(p, KEY_SPRING_CLOUD + "uri", springCloudUri);
        // Only after every key is set does the configuration count as clean, which
        // saveDirtyConfiguration relies on.
        dirty = false;
    }

    /** Prints each failing setting to stderr and answers whether all passed. */
    public boolean isValid() {
        // The checks do not stop at the first failure, so every problem is printed in one run.
        // http.port 0 together with threads.min 0 prints two lines and returns false.
        boolean valid = true;
        // The keystore is checked only with SSL on, and the path must exist on disk at the moment
        // of the check.
        if (ssl && (keyStorePath == null || !new File(keyStorePath).exists())) {
            valid = fail(KEY_KEYSTORE_PATH + " must point to an existing keystore.");
        }
        if (httpPort <= 0) {
            valid = fail(KEY_HTTP_PORT + " is not valid, must be a number larger than 0");
        }
        if (webContextRoot == null || !webContextRoot.startsWith("/")) {
            valid = fail(KEY_HTTP_CONTEXT_ROOT + " should start with a '/'");
        }
        // For example, minThreads 30 with maxThreads 20 fails, while equal values pass.
        if (minThreads <= 0 || maxThreads < minThreads) {
            valid = fail(KEY_MINIMUM_THREADS + " must be larger than 0 and " + KEY_MAXIMUM_THREADS + " at least as large");
        }
        return valid;
    }

    private static boolean fail(String message) {
        System.err.println(message);
        return false;
    }

    /** Points the configuration at a properties resource and reads it. */
    public void setConfigResource(Resource resource) {
        Properties properties = new Properties();
        try (InputStream in = resource.getInputStream()) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the server configuration " + resource, e);
        }
        // Keys absent from the resource fall back as load allows. An unreadable resource throws
        // before any field changes.
        load(properties);
    }

    /** A new random key for the config server's encryption of its values. */
    public String generateCloudKey() {
        // 32 random bytes from SecureRandom, Base64-encoded into a 44-character string. Each call
        // gives a new key, and nothing is stored in the configuration.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    /** The configured URL, else the URL the server listens on. */
    public String getServerUrl() {
        // An empty server.url counts as unset.
        if (serverUrl != null && !serverUrl.isEmpty()) {
            return serverUrl;
        }
        String host = httpBindAddress == null || "0.0.0.0".equals(httpBindAddress) ? "localhost" : httpBindAddress;
        String root = webContextRoot == null ? "/" : webContextRoot;
        // The built URL always ends with a slash, so callers can append paths directly; a
        // configured server.url is returned unchanged.
        return (ssl ? "https" : "http") + "://" + host + ":" + httpPort + (root.endsWith("/") ? root : root + "/");
    }

    private static boolean bool(Properties p, String key, boolean defaultValue) {
        // The text is compared with true rather than parsed, so yes, 1 or a typo all read as
        // false.
        return "true".equalsIgnoreCase(p.getProperty(key, Boolean.toString(defaultValue)));
    }

    private static int integer(Properties p, String key, int defaultValue) {
        try {
            // A missing key makes getProperty return null and trim throw, which lands in the same
            // fallback as unparsable text. Surrounding spaces are allowed.
            return Integer.parseInt(p.getProperty(key).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    private static void put(Properties p, String key, String value) {
        // A null value removes the key, so an older value cannot linger in the properties.
        if (value != null) {
            p.setProperty(key, value);
        } else {
            p.remove(key);
        }
    }

    public boolean isNewConfiguration() { return newConfiguration; }
    public boolean isDirty() { return dirty; }
    public boolean isSsl() { return ssl; }
    public void setSsl(boolean ssl) { this.ssl = ssl; }
    public String getSslProtocol() { return sslProtocol; }
    public boolean isMutualSsl() { return mutualSsl; }
    public void setMutualSsl(boolean mutualSsl) { this.mutualSsl = mutualSsl; }
    public String getKeyStorePath() { return keyStorePath; }
    public void setKeyStorePath(String keyStorePath) { this.keyStorePath = keyStorePath; }
    public String getKeyStorePassword() { return keyStorePassword; }
    public void setKeyStorePassword(String keyStorePassword) { this.keyStorePassword = keyStorePassword; }
    public String getKeyStoreKeyPassword() { return keyStoreKeyPassword; }
    public void setKeyStoreKeyPassword(String keyStoreKeyPassword) { this.keyStoreKeyPassword = keyStoreKeyPassword; }
    public String getKeyStoreType() { return keyStoreType; }
    public void setKeyStoreType(String keyStoreType) { this.keyStoreType = keyStoreType; }
    public String getTrustStorePath() { return trustStorePath; }
    public void setTrustStorePath(String trustStorePath) { this.trustStorePath = trustStorePath; }
    public String getTrustStorePassword() { return trustStorePassword; }
    public void setTrustStorePassword(String trustStorePassword) { this.trustStorePassword = trustStorePassword; }
    public String getHttpBindAddress() { return httpBindAddress; }
    public void setHttpBindAddress(String httpBindAddress) { this.httpBindAddress = httpBindAddress; }
    public int getHttpPort() { return httpPort; }
    public void setHttpPort(int httpPort) { this.httpPort = httpPort; }
    public String getWebContextRoot() { return webContextRoot; }
    public void setWebContextRoot(String webContextRoot) { this.webContextRoot = webContextRoot; }
    public String getWebWelcomePage() { return webWelcomePage; }
    public int getHttpIdleTimeoutMillis() { return httpIdleTimeoutMillis; }
    public int getUploadFileBufferSize() { return uploadFileBufferSize; }
    public int getMinThreads() { return minThreads; }
    public void setMinThreads(int minThreads) { this.minThreads = minThreads; }
    public int getMaxThreads() { return maxThreads; }
    public void setMaxThreads(int maxThreads) { this.maxThreads = maxThreads; }
    public String getAdminPassword() { return adminPassword; }
    public void setAdminPassword(String adminPassword) { this.adminPassword = adminPassword; }
    public String getRepositoryKeyStorePassword() { return repositoryKeyStorePassword; }
    public int getClientSessionTimeoutMinutes() { return clientSessionTimeoutMinutes; }
    public boolean isSecureCookieEnabled() { return secureCookieEnabled; }
    public String getMaintenanceForbiddenRequests() { return maintenanceForbiddenRequests; }
    public boolean isServerResolveApplicationDependencies() { return serverResolveApplicationDependencies; }
    public boolean isServerMappingOverrideDeployedFieldsOnUpdate() { return serverMappingOverrideDeployedFieldsOnUpdate; }
    public boolean isSpringCloudEnabled() { return springCloudEnabled; }
    public void setSpringCloudEnabled(boolean springCloudEnabled) { this.springCloudEnabled = springCloudEnabled; }
    public String getSpringCloudUri() { return springCloudUri; }
    public long getSpringCloudRetryInitialInterval() { return springCloudRetryInitialInterval; }
    public int getSpringCloudRetryMaxAttempts() { return springCloudRetryMaxAttempts; }
    public long getSpringCloudRetryMaxInterval() { return springCloudRetryMaxInterval; }
    public double getSpringCloudRetryMultiplier() { return springCloudRetryMultiplier; }
}
