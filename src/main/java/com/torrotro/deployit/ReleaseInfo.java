/*
 * Reads the release version and timestamp once from a classpath properties file and serves them
 * through one lazily created shared instance. If the file is missing or unreadable, both values
 * fall back to fixed placeholders.
 */
package com.torrotro.deployit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class ReleaseInfo {
    private static final String UNKNOWN_VERSION = "0.0";
    private static final String UNKNOWN_DATE = "UNKNOWN_DATE";
    private String version;
    private String date;

    private static ReleaseInfo instance;

    private ReleaseInfo() {
        Resource r = new ClassPathResource("com/torrotro/deployit/release.properties");

        try {
            // ClassPathResource.getInputStream throws a FileNotFoundException, an IOException,
            // when the resource is absent, so that case lands in the catch below.
            InputStream is = r.getInputStream();

            try {
                Properties p = new Properties();
                p.load(is);

                version = p.getProperty("version", UNKNOWN_VERSION);
                date = p.getProperty("timestamp", UNKNOWN_DATE);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            version = UNKNOWN_VERSION;
            date = UNKNOWN_DATE;
        }
    }

    public String getVersion() {
        return version;
    }

    public String getDate() {
        return date;
    }

    /**
     * Synchronized so that concurrent first calls still build only one instance.
     */
    public synchronized static ReleaseInfo getReleaseInfo() {
        if (instance == null)
            instance = new ReleaseInfo();

        return instance;
    }
}
