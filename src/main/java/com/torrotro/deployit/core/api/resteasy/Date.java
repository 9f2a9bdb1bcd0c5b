/*
 * Wraps a Calendar together with a string form of it. It can be built from a Calendar, formatted
 * with a given pattern or with a fixed English, UTC pattern. It can also be built by parsing a
 * string against the listed patterns, taking the first one that matches. toString gives back the
 * stored string: the input text when parsed, or the formatted text when built from a Calendar. The
 * static valueOf(String) lets JAX-RS turn request parameters into this type.
 */
package com.torrotro.deployit.core.api.resteasy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date value that can be parsed from and formatted to a number of RFC 822 style date strings.
 */
public class Date implements Comparable<Date> {
    /**
     * ISO-style pattern with milliseconds and a numeric zone offset. It is also the last parse
     * fallback.
     */
    public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Accepted date formats, tried in order.
     */
    protected final static String[] rfc822DateFormats = new String[]{
            "EEE, dd MMM yy HH:mm:ss z",
            "EEE, dd MMM yy HH:mm z",
            "EEE, dd MMM yyyy HH:mm:ss z",
            "EEE, dd MMM yyyy HH:mm z",
            "dd MMM yy HH:mm z",
            "dd MMM yy HH:mm:ss z",
            "dd MMM yyyy HH:mm z",
            "dd MMM yyyy HH:mm:ss z",
            "EEE MMM dd HH:mm:ss zzz yyyy",
            "EEE, dd MMM yyyy z",
            FORMAT
    };

    private Calendar calendar;
    private String dateString;

    public Date(java.util.Calendar calendar) {
        this(calendar, null);
    }

    /**
     * A null calendar leaves both fields null.
     */
    public Date(java.util.Calendar calendar, String format) {
        this.calendar = calendar;
        if (this.calendar != null) {
            if (format != null) {
                // A caller-supplied pattern uses the default locale and time zone, not the
                // English/UTC formatter below.
                dateString = new SimpleDateFormat(format).format(this.calendar.getTime());
            } else {
                dateString = formatter(rfc822DateFormats[7]/* dd MMM yyyy HH:mm:ss z */).format(this.calendar.getTime());
            }
        }
    }

    /**
     * A new formatter for each call, set to English month and day names and UTC.
     */
    private SimpleDateFormat formatter(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public Date(String date) {
        dateString = date;
        if (date != null) {
            // The original string is kept as given, so toString returns the input text, not a
            // normalized form.
            calendar = parse(date);
        }
    }

    public static Date valueOf(String date) {
        return new Date(date);
    }

    private Calendar parse(String date) {
        if (date == null)
            return null;

        // Patterns are tried in array order and the first successful parse wins. A string without
        // a weekday fails the first four patterns and falls through to the "dd MMM" ones.
        for (String format : rfc822DateFormats) {
            try {
                java.util.Date answer = formatter(format).parse(date);
                Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                cal.setTime(answer);
                return cal;
            } catch (ParseException e) {
                continue;
            }
        }
        // Reached only when no pattern matches.
        throw new IllegalArgumentException(String.format("Cannot parse date %s", date));
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public org.joda.time.DateTime asDateTime() {
        return new org.joda.time.DateTime(calendar);
    }

    @Override
    public int compareTo(Date against) {
        // Compares the two calendars by their instant in time.
        return calendar.compareTo(against.calendar);
    }

    @Override
    public String toString() {
        return dateString;
    }
}
