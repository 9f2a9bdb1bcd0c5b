/*
 * Immutable value holding a verified license's expiry date, holder and contact. It also defines
 * the V1 file layout through its constants: header and signature lines, field keys, encoding and
 * date pattern. The constructor rejects null or blank fields with Guava precondition exceptions,
 * which the parser turns into invalid-license errors.
 */
package com.torrotro.license.v1;

import com.google.common.base.Charsets;

import java.nio.charset.Charset;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.joda.time.format.DateTimeFormat.forPattern;

public class License {

    public static final String SIGNATURE_ENDING = "--- End of Signature ---";
    /**
     * %s is filled with the signature algorithm name to form the header line that readLicenseData
     * searches for.
     */
    public static final String SIGNATURE_PREAMBLE = "--- Signature (%s) ---";
    public static final String LICENSE_V1_PREAMBLE = "--- License V1 ---";

    public static final Charset LICENSE_FILE_ENCODING = Charsets.UTF_8;

    public static final String LP_LICENSED_TO = "Licensed to";
    public static final String LP_CONTACT = "Contact";
    public static final String LP_EXPIRES_AFTER = "Expires after";

    // V1 uses ISO Dates
    public static final DateTimeFormatter LICENSE_DATE_FORMAT = forPattern("yyyy-MM-dd");

    /**
     * The last valid day; callers treat the license as expired only from the following day.
     */
    private final LocalDate expiresAfter;

    private final String licensedTo;

    private final String contact;

    public License(LocalDate expiresAfter, String licensedTo, String contact) {
        checkNotNull(expiresAfter, "License expiresAfter cannot be null");
        checkNotNull(licensedTo, "License licensedTo cannot be null");
        // Trimming makes a value made only of spaces count as empty.
        checkArgument(!licensedTo.trim().isEmpty(), "License licensedTo cannot be empty");
        checkNotNull(contact, "License contact cannot be null");
        checkArgument(!contact.trim().isEmpty(), "License contact cannot be empty");
        this.expiresAfter = expiresAfter;
        this.licensedTo = licensedTo;
        this.contact = contact;
    }

    public LocalDate getExpiresAfter() {
        return expiresAfter;
    }

    public String getLicensedTo() {
        return licensedTo;
    }

    public String getContact() {
        return contact;
    }
}
