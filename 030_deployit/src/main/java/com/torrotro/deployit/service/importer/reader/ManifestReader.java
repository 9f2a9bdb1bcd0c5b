/*
 * Reads a deployment package manifest from a TrueZIP file and pulls required main attributes out
 * of it. readManifest parses the file into a Manifest. The getters and verifyPackageFormatVersion
 * then read its main section, and each throws ImporterException when the attribute is absent or
 * blank. The format check also rejects any value other than the expected version string.
 */
package com.torrotro.deployit.service.importer.reader;

import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.service.importer.ImporterException;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.util.jar.Manifest;

import static com.google.common.io.Closeables.closeQuietly;

public class ManifestReader {
    public static final String PACKAGE_FORMAT_VERSION_ATTRIBUTE_NAME = "Deployit-Package-Format-Version";
    public static final String PACKAGE_FORMAT_VERSION_NUMBER = "1.3";
    public static final String APPLICATION_ATTRIBUTE_NAME = "CI-Application";
    public static final String VERSION_ATTRIBUTE_NAME = "CI-Version";

    /**
     * Opens, parses and closes the stream in one call. An IOException is rethrown unchecked with
     * the file in the message, and the stream is closed in finally even when parsing fails.
     */
    public static Manifest readManifest(TFile manifestFile) {
        TFileInputStream manifestInputStream = null;
        try {
            manifestInputStream = new TFileInputStream(manifestFile);
            return new Manifest(manifestInputStream);
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot read manifest file " + manifestFile, e);
        } finally {
            closeQuietly(manifestInputStream);
        }
    }

    public static String getApplicationName(Manifest manifest) {
        return getMainEntryAttribute(manifest, APPLICATION_ATTRIBUTE_NAME);
    }

    public static String getApplicationVersion(Manifest manifest) {
        return getMainEntryAttribute(manifest, VERSION_ATTRIBUTE_NAME);
    }

    /**
     * Shared by every getter, so a missing or whitespace-only value is never returned. A non-blank
     * value is returned untrimmed.
     */
    private static String getMainEntryAttribute(Manifest manifest, String entryName) {
        String value = manifest.getMainAttributes().getValue(entryName);
        if (value == null || value.trim().isEmpty()) {
            throw new ImporterException("Deployment package does not declare the " + entryName + " main attribute");
        }
        return value;
    }

    public static void verifyPackageFormatVersion(Manifest manifest) {
        String packageFormatVersion = getMainEntryAttribute(manifest, PACKAGE_FORMAT_VERSION_ATTRIBUTE_NAME);
        // Exact string comparison, so a header of "1.2" or "1.30" fails.
        if (!PACKAGE_FORMAT_VERSION_NUMBER.equals(packageFormatVersion)) {
            throw new ImporterException("Deployment package does not have the right " + PACKAGE_FORMAT_VERSION_ATTRIBUTE_NAME + " header value (actual: " + packageFormatVersion + " expected: " + PACKAGE_FORMAT_VERSION_NUMBER + ")");
        }
    }
}
