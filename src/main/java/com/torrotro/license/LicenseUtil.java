/*
 * Verifies and parses signed license files. readLicenseData loads the whole file as UTF-8 and
 * checks the V1 header. It then cuts out the text between that header and the signature header and
 * verifies a SHA1withDSA signature over it with the built-in DSA public key. readLicense parses
 * that verified text as "key: value" lines into a License. Crypto setup failures become
 * UnableToValidateLicenseException, while bad content, a bad signature or an unreadable file
 * become InvalidLicenseException; neither is declared, so both are unchecked.
 */
package com.torrotro.license;

import com.google.common.io.CharStreams;
import com.google.common.io.Files;
import com.torrotro.license.v1.License;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.util.encoders.HexEncoder;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.String.format;

/**
 * Read and validate Deployit license files.
 */

public class LicenseUtil {

    private static final Logger log = LoggerFactory.getLogger(LicenseUtil.class);

    /**
     * Bouncy Castle provider name; it must already be registered with java.security.Security,
     * otherwise getInstance throws NoSuchProviderException, which is reported as unable to
     * validate.
     */
    private static final String SECURITY_PROVIDER = "BC";
    /**
     * Hex text of an X.509-encoded public key; readKey turns it into bytes, and readLicenseData
     * turns those into a DSA key.
     */
    public static final String PUB_KEY = "308201b73082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a038184000281807096070ddc40ba6dc6b65fddf6c76d1cb8527aa075f08550174aa69abe9fda0994a649969ffb77dce5c92405abc7976646733f5f66295b16688c43a716045d2c861ec11df8063c2d0273da0149b95f7964c7e1b2b80576611aefbd4f0ea2e5bd41472d6b0d91be09e770203588c82523855aca42141bd555fba5f44df1d97dc8";

    /**
     * Read a file into a String using the License file encoding.
     *
     */
    private static String readFileToString(File file) throws IOException {
        // Reads the whole file at once and keeps its line endings, which readLicenseData uses to
        // choose the line separator.
        return CharStreams.toString(Files.newReaderSupplier(file, License.LICENSE_FILE_ENCODING));
    }

    /**
     * Read a hex-encoded key into bytes.
     *
     * @param data the hex-encoded key
     * @return the parsed binary data
     * @throws IOException if something goes wrong
     */
    public static byte[] readKey(String data) throws IOException {
        HexEncoder hexit = new HexEncoder();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Each pair of hex digits becomes one byte in the stream, so "0aff" yields two bytes.
        hexit.decode(data, bos);
        return bos.toByteArray();
    }

    private static LocalDate parseDate(String date) {
        try {
            // Any parse failure is caught, so callers only ever see InvalidLicenseException
            // carrying the offending text.
            return LocalDate.parse(date, License.LICENSE_DATE_FORMAT);
        } catch(Exception e) {
            throw new InvalidLicenseException(format("Unable to parse date '%s'", date));
        }
    }

    /**
     * Parse a license.
     */
    public static License readLicense(File licenseFile) {
        // Parses only the text that passed signature verification, so nothing outside the signed
        // block reaches the fields.
        final String licenseData = readLicenseData(licenseFile);
        LocalDate expiresAfter = null;
        String contact = null;
        String licensedTo = null;
        // split drops trailing empty strings, so the line break after the last field adds no line,
        // but a blank line between fields still fails the pattern below.
        final String[] lines = licenseData.split("\r?\n");
        // The key is everything before the first colon, and the value needs at least one
        // whitespace after it: "Contact: someone" gives key "Contact" and value "someone", while
        // "Contact:someone" is rejected.
        final Pattern p = Pattern.compile("^([^:]+):\\s+(.+)$");
        for(String line: lines) {
            final Matcher matches = p.matcher(line);
            if(!matches.matches()) {
                throw new InvalidLicenseException(format("Unrecognized line '%s' in license file %s", line, licenseFile));
            }
            final String key = matches.group(1);
            final String value = matches.group(2);
            // A repeated key overwrites the earlier value, so its last occurrence wins.
            if(License.LP_LICENSED_TO.equals(key)) {
                licensedTo = value;
            } else if(License.LP_CONTACT.equals(key)) {
                contact = value;
            } else if(License.LP_EXPIRES_AFTER.equals(key)) {
                expiresAfter = parseDate(value);
            } else {
                throw new InvalidLicenseException(format("Unknown key '%s' in license file %s", key, licenseFile));
            }
        }
        // A missing field is still null here and a blank one fails the constructor checks; both
        // Guava exceptions become InvalidLicenseException carrying the check's message.
        try {
            final License license = new License(expiresAfter, licensedTo, contact);
            return license;
        } catch(NullPointerException ex) {
            throw new InvalidLicenseException(format("Invalid value in license file %s, %s", licenseFile, ex.getMessage()));
        } catch(IllegalArgumentException ex) {
            throw new InvalidLicenseException(format("Invalid value in license file %s, %s", licenseFile, ex.getMessage()));
        }
    }

    /**
     * Validate the signature of a license file, and return the license data.
     */
    public static String readLicenseData(File licenseFile) {
        try {
            // getAlgorithm on this instance also builds the expected signature header below, so
            // the header name in the file must match this algorithm name.
            Signature sig = Signature.getInstance("SHA1withDSA", SECURITY_PROVIDER);
            KeyFactory kf = KeyFactory.getInstance("DSA", SECURITY_PROVIDER);
            PublicKey publicKey = kf.generatePublic(new X509EncodedKeySpec(readKey(PUB_KEY)));

            sig.initVerify(publicKey);

            final String data = readFileToString(licenseFile);
            log.debug("License file {} contents: {}", licenseFile, data);
            // A single CRLF anywhere makes the whole file count as CRLF, so a file that mixes
            // endings can fail the header checks that follow.
            final String lineEnding = data.contains("\r\n") ? "\r\n" : "\n";
            if(!data.startsWith(License.LICENSE_V1_PREAMBLE + lineEnding))
                throw new InvalidLicenseException(format("License file '%s' missing preamble", licenseFile));
            final String sigPreamble = format(License.SIGNATURE_PREAMBLE, sig.getAlgorithm()) + lineEnding;
            final int sigOffset = data.indexOf(sigPreamble);
            if(sigOffset == -1)
                throw new InvalidLicenseException(format("License file '%s' missing signature start", licenseFile));
            final int terminatorOffset = data.indexOf(License.SIGNATURE_ENDING + lineEnding);
            if(terminatorOffset == -1)
                throw new InvalidLicenseException(format("License file '%s' missing signature terminator", licenseFile));
            final int preambleLength = License.LICENSE_V1_PREAMBLE.length() + lineEnding.length();
            final int licensePreambleLength = sigPreamble.length();
            // The signed content runs from just after the header line up to the signature header,
            // including the line break after the last field; with LF endings it starts at offset
            // 18 + 1 = 19.
            final String licenseContent = data.substring(preambleLength, sigOffset);
            // The hex signature is whatever lies between the end of the signature header line and
            // the terminator line.
            final String signature = data.substring(sigOffset + licensePreambleLength, terminatorOffset);

            // Verification covers the UTF-8 bytes of that exact text, so any edit to it breaks the
            // signature, even a change of line endings.
            sig.update(licenseContent.getBytes(License.LICENSE_FILE_ENCODING));
            byte[] sigdata = readKey(signature);
            if (!sig.verify(sigdata)) {
                throw new InvalidLicenseException(format("License file '%s' is not valid. Signature could not be verified.", licenseFile));
            } else {
                return licenseContent;
            }

        } catch (NoSuchProviderException e) {
            // For provider and algorithm errors, what the JVM actually offers is logged to help
            // diagnose the setup.
            log.error("Security Provider not found. Installed providers: {} (Error: {})", Security.getProviders(),
                    e.getMessage());
            throw new UnableToValidateLicenseException(format("Unable to validate license file '%s'", licenseFile), e);
        } catch (NoSuchAlgorithmException e) {
            log.error("Algorithm not found. Available algorithms: {}", Security.getAlgorithms("Signature"));
            throw new UnableToValidateLicenseException(format("Unable to validate license file '%s'", licenseFile), e);
        } catch (InvalidKeySpecException e) {
            throw new UnableToValidateLicenseException(format("Could not read key while checking license file '%s'", licenseFile), e);
        } catch (InvalidKeyException e) {
            throw new UnableToValidateLicenseException(format("Invalid key while checking license file '%s'", licenseFile), e);
        } catch (SignatureException e) {
            // Signature and read errors count as a bad license file rather than a setup problem.
            throw new InvalidLicenseException(format("Unable to read signature from license file '%s'", licenseFile), e);
        } catch (IOException e) {
            throw new InvalidLicenseException(format("Unable to read license file '%s'", licenseFile), e);
        }
    }
}
