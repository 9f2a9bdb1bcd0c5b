package com.torrotro.license;

import java.io.File;
import java.security.Security;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import static java.lang.String.format;

/**
 * Reads a license file. The signature is checked by {@link LicenseUtil#readLicenseData} against the
 * embedded key; only the signed content is parsed.
 */
public final class LicenseReader {

    private static final Pattern LINE = Pattern.compile("^([^:]+):\\s+(.+)$");

    static {
        // LicenseUtil verifies with the Bouncy Castle provider.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private LicenseReader() {
    }

    public static License readLicense(File licenseFile) {
        final String content = LicenseUtil.readLicenseData(licenseFile);
        final License.LicensePropertyMap values = new License.LicensePropertyMap();
        for (String line : content.split("\r?\n")) {
            final Matcher m = LINE.matcher(line);
            if (!m.matches()) {
                throw new InvalidLicenseException(format("Unrecognized line '%s' in license file %s", line, licenseFile));
            }
            values.put(LicenseProperty.byName(m.group(1)), m.group(2));
        }
        final License license = new LicenseVersion1(values);
        license.validateLicenseFormat();
        return license;
    }
}
