/*
 * Installs a licence obtained over HTTP while keeping a way back. The answer is saved to a
 * temporary file and parsed by LicenseReader, the current licence is backed up to another
 * temporary file, and the new one is copied over it. LicenseService then reloads and validates. A
 * failure after that copy calls restore, which moves the backup back, or deletes the new file when
 * there was none, and reloads again. verifyCanInstallNewLicense is a separate precheck of file
 * access.
 */
package com.torrotro.xltest.service.licenseinstallservice;

import com.torrotro.license.License;
import com.torrotro.license.LicenseReader;
import com.torrotro.license.service.LicenseService;
import com.torrotro.xltest.domain.RegistrationInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import static com.torrotro.license.LicenseProperty.PRODUCT;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Posts the registration (form-encoded, with the product) to the licence server and takes the answer as the licence
 * file's content. The answer is installed only when LicenseReader accepts its signature and the LicenseService then
 * holds it as a valid licence; otherwise the previous file (or none) is put back.
 */
public class LicenseInstallServiceImpl implements LicenseInstallService {
    private final File licenseFile;
    private final LicenseService licenseService;
    private final String licenseServerUrl;

    public LicenseInstallServiceImpl(String licenseFile, LicenseService licenseService, String licenseServerUrl) {
        // Made absolute so that getParentFile is not null for a bare name such as "license.lic".
        this.licenseFile = new File(licenseFile).getAbsoluteFile();
        this.licenseService = licenseService;
        this.licenseServerUrl = licenseServerUrl;
    }

    @Override
    public void verifyCanInstallNewLicense() {
        File dir = licenseFile.getParentFile();
        // An existing file must be writable; otherwise its directory must be writable or be
        // created, so this check can create directories.
        if (licenseFile.exists() ? !licenseFile.canWrite() : !(dir.isDirectory() ? dir.canWrite() : dir.mkdirs())) {
            throw new LicenseFileAccessException();
        }
    }

    @Override
    public void downloadAndInstallLicense(String product, RegistrationInfo registrationInfo) {
        File previous = null;
        boolean installed = false;
        try {
            // Fields follow the registration's insertion order: product, name, company, email,
            // e.g. "product=X&name=Ann+Lee&company=C&email=a%40b.c"; only the values are encoded.
            StringBuilder form = new StringBuilder("product=").append(URLEncoder.encode(product, UTF_8));
            for (Map.Entry<String, String> e : registrationInfo.getFields().entrySet()) {
                form.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), UTF_8));
            }
            HttpURLConnection con = (HttpURLConnection) new URL(licenseServerUrl).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = con.getOutputStream()) {
                out.write(form.toString().getBytes(UTF_8));
            }
            // Any status other than 200, including other 2xx codes, counts as failure before
            // anything is written.
            if (con.getResponseCode() != 200) {
                throw new LicenseInstallationFailedException("The licence server answered " + con.getResponseCode());
            }
            File downloaded = File.createTempFile("license", ".lic");
            License license;
            try (InputStream in = con.getInputStream()) {
                Files.copy(in, downloaded.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Parsed before the existing file is touched, so an answer it rejects throws while
                // installed is still false.
                license = LicenseReader.readLicense(downloaded);
                if (licenseFile.exists()) {
                    // A backup exists only when a licence file already exists; previous stays null
                    // otherwise, and restore then deletes the new file.
                    previous = File.createTempFile("license", ".old");
                    Files.copy(licenseFile.toPath(), previous.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.copy(downloaded.toPath(), licenseFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // From here on, every failure must undo the copy.
                installed = true;
            } finally {
                // The downloaded copy is removed on success and failure alike.
                Files.delete(downloaded.toPath());
            }
            licenseService.reload();
            licenseService.validate();
            // The service keeps its earlier licence when the new one is for another product.
            if (!license.getStringValue(PRODUCT).equals(licenseService.getLicense().getStringValue(PRODUCT))) {
                throw new LicenseInstallationFailedException("The licence is not for this product");
            }
        } catch (Exception e) {
            // When installed is false, the licence file was never replaced, so there is nothing to
            // put back.
            if (installed) {
                restore(previous);
            }
            // Its own exceptions pass through unchanged; any other exception is wrapped with its
            // message.
            if (e instanceof LicenseInstallationFailedException) {
                throw (LicenseInstallationFailedException) e;
            }
            throw new LicenseInstallationFailedException("The licence could not be installed: " + e.getMessage(), e);
        }
    }

    private void restore(File previous) {
        try {
            if (previous != null) {
                // A move, so the backup temporary file is used up.
                Files.move(previous.toPath(), licenseFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.delete(licenseFile.toPath());
            }
            licenseService.reload();
        } catch (Exception e) {
            // The cause attached is the restore failure; the exception that led to the restore is
            // not carried.
            throw new LicenseInstallationFailedException("The previous licence could not be put back", e);
        }
    }
}
