/*
 * Turns report rows into CSV text lines. The header is built only from the first row's keys, in
 * sorted order. toCsv(Stream) keeps a one-element flag array that each call creates fresh, so the
 * header goes out once per returned stream. The first element is the header and the first row's
 * values joined by a newline, and every later element is one row's values. quoted does the field
 * quoting for both.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.dto.ReportLine;

import java.util.Collection;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Reports as CSV lines: a header of the first line's column names in sorted order, then one quoted line per row. */
public final class ReportUtils {

    private ReportUtils() {
    }

    public static Stream<String> toCsv(Report report) {
        // Each line is cast to ReportLine, so a line of another class fails with
        // ClassCastException only when the stream is consumed.
        return toCsv(report.getLines().stream().map(ReportLine.class::cast));
    }

    public static Stream<String> toCsv(Stream<ReportLine> report) {
        boolean[] first = {true};
        return report.map(line -> {
            // The TreeMap orders both keys and values by key, so values line up with the sorted
            // header columns.
            TreeMap<String, Object> sorted = new TreeMap<>(line.getValues());
            String values = quoted(sorted.values());
            if (!first[0]) {
                return values;
            }
            first[0] = false;
            return quoted(sorted.keySet()) + "\n" + values;
        });
    }

    private static String quoted(Collection<?> values) {
        // Each value is wrapped in double quotes with inner quotes doubled: say "hi" becomes
        // """hi""". A null value becomes the text null.
        return values.stream().map(v -> "\"" + String.valueOf(v).replace("\"", "\"\"") + "\"").collect(Collectors.joining(","));
    }
}
