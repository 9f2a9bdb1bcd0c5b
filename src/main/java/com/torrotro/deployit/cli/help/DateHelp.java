/*
 * Parses and reformats CLI date strings with Joda-Time under an English locale, and URL-encodes
 * values as UTF-8. A parse failure in either date method is rethrown as an
 * IllegalArgumentException that names the expected pattern and drops the original cause.
 */
package com.torrotro.deployit.cli.help;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/** Dates the CLI takes as 'MM/dd/yyyy'. */
public class DateHelp {
    private static final String INPUT = "MM/dd/yyyy";

    /**
     * Expects month, then day, then a four-digit year, all separated by slashes. An ISO-style
     * year-first string fails, and its message cites MM/dd/yyyy.
     */
    public static LocalDate toLocalDate(String date) {
        try {
            return DateTimeFormat.forPattern(INPUT).withLocale(Locale.ENGLISH).parseLocalDate(date);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(String.format("Cannot parse date; should be in format %s", INPUT));
        }
    }

    /**
     * An invalid pattern string, whether input or output, also throws IllegalArgumentException
     * from Joda. It is reported the same way, as a date not matching inputFormat.
     */
    public static String transform(String date, String inputFormat, String outputFormat) {
        try {
            return DateTimeFormat.forPattern(inputFormat).withLocale(Locale.ENGLISH).parseLocalDate(date).toString(outputFormat, Locale.ENGLISH);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(String.format("Cannot parse date; should be in format %s", inputFormat));
        }
    }

    /**
     * Uses HTML form encoding, so a space becomes '+' and '/' becomes %2F.
     */
    public static String urlEncode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
