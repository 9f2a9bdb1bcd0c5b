/*
 * Reads the build version and timestamp once from a release.properties file on the classpath and
 * hands them out through one shared instance that is created lazily. Any value that cannot be read
 * is replaced by a fixed placeholder string.
 */
package com.torrotro.deployit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class ReleaseInfo {
    private static final String UNKNOWN_VERSION = "UNKNOWN_VERSION";
    private static final String UNKNOWN_DATE = "UNKNOWN_DATE";
    private String version;
    private String date;
    private static ReleaseInfo instance;

    private ReleaseInfo() {
        Resource releaseInfo = new ClassPathResource("com/torrotro/deployit/release.properties");
        try {
            InputStream in = releaseInfo.getInputStream();
            try {
                Properties p = new Properties();
                p.load(in);
                this.version = p.getProperty("version", UNKNOWN_VERSION);
                this.date = p.getProperty("timestamp", UNKNOWN_DATE);
            } finally {
                in.close();
            }
        } catch (IOException exc) {
            version = UNKNOWN_VERSION;
            date = UNKNOWN_DATE;
        }
    }

    public String getVersion() {
        return this.version;
    }

    public String getDate() {
        return this.date;
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances; the properties file
     * is read only on the first call.
     */
    public static synchronized ReleaseInfo getReleaseInfo() {
        if (instance == null) {
            instance = new ReleaseInfo();
        }
        return instance;
    }

}
