/*
 * Turns report data into downloadable files. Streams of report lines become CSV text written into
 * the current work directory, and audit rows become an Excel workbook written the same way. Each
 * finished file is registered with the given DownloadResource, and the string that call returns is
 * handed back to the caller. When writing fails, the whole work directory is deleted and the error
 * is rethrown as an IllegalStateException. Small helpers format durations as hh:mm:ss and list the
 * month steps of an interval.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.google.common.base.Joiner;
import com.torrotro.deployit.ReleaseInfo;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.dto.ReportLine;
import com.torrotro.deployit.core.rest.api.DownloadResource;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.report.audit.AuditPermissionRoleRow;
import com.torrotro.deployit.report.audit.RolePrincipalPermissionRow;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.poi.ss.usermodel.Workbook;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportUtils {

    private static final Logger log = LoggerFactory.getLogger(ReportUtils.class);

    /**
     * Compact day pattern, used by ReportGenerator when it builds CSV file names.
     */
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyyMMdd");

    private ReportUtils() {
    }

    /**
     * Pads every field to two digits and prints fields that are zero, so 3,725,000 ms prints as
     * 01:02:05.
     */
    static final PeriodFormatter HH_MM_SS = new PeriodFormatterBuilder()
        .minimumPrintedDigits(2).printZeroAlways()
        .appendHours()
        .appendSeparator(":")
        .appendMinutes()
        .appendSeparator(":")
        .appendSeconds()
        .toFormatter();

    /**
     * Formats a duration given in milliseconds as a string of the form hh:mm:ss.
     * @param duration a duration in milliseconds
     * @return HH:mm:ss format
     */
    static String formatToHoursMinsSecs(long duration) {
        // Duration.toPeriod fills only hours, minutes, seconds and millis, so hours never roll
        // into days: 90,000,000 ms prints as 25:00:00, and millis are dropped.
        return HH_MM_SS.print(new Duration(duration).toPeriod());
    }

    private static final Joiner LINE_JOINER = Joiner.on("\n");
    private static final Joiner FIELD_JOINER = Joiner.on(",");
    /**
     * Applies CSV quoting: wraps the text in double quotes and doubles any embedded quote, so a"b
     * becomes "a""b". A null value becomes the text null.
     */
    private static final Function<Object, @Nullable String> QUOTE = input -> String.format("\"%s\"", String.valueOf(input).replace("\"", "\"\""));

    /**
     * A new stateful mapper is created on each call, so the header row comes out only with the
     * first element of this stream. An empty stream yields no output at all, not even a header.
     */
    public static Stream<String> toCsv(Stream<ReportLine> report) {
        return report.map(new HeadersFirstLine());
    }

    private static String line(Iterable<?> values) {
        return FIELD_JOINER.join(StreamSupport.stream(values.spliterator(), false).map(QUOTE).collect(Collectors.toList()));
    }

    private static class HeadersFirstLine implements Function<ReportLine, String> {

        boolean first = true;

        @Override
        public String apply(ReportLine reportLine) {
            // Sorting by key gives every line the same column order. Columns only line up if every
            // line carries the same set of keys.
            TreeMap<String, Object> sorted = sorted(reportLine);
            if (first) {
                first = false;
                // The first element yields two text lines joined by a newline: the sorted keys as
                // the header, then that line's values.
                return LINE_JOINER.join(line(sorted.keySet()), line(sorted.values()));
            } else {
                return line(sorted.values());
            }
        }
    }

    private static TreeMap<String, Object> sorted(ReportLine reportLine) {
        return new TreeMap<>(reportLine.getValues());
    }

    /**
     * Steps one month at a time from intervalStart while still before intervalEnd. The isEqual
     * test can only match on the first pass, so the start is always included: if start is at or
     * after end, the result is just the start. A start on day 15 with an end on day 10 two months
     * later gives two entries.
     */
    public static List<DateTime> getMonthsOfInterval(DateTime intervalStart, DateTime intervalEnd) {
        List<DateTime> result = new ArrayList<>();
        DateTime currentMonth = intervalStart;
        while (currentMonth.isBefore(intervalEnd) || currentMonth.isEqual(intervalStart)) {
            result.add(currentMonth);
            currentMonth = currentMonth.plusMonths(1);
        }
        return result;
    }


    /**
     * Writes each CSV chunk followed by a newline, using the platform default charset, into a file
     * named fileName in the work directory.
     */
    public static String createDownloadToken(DownloadResource downloadResource, Stream<ReportLine> lines, String fileName) {
        try {
            File file = new File(WorkdirHolder.get().getPath(), fileName);

            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.defaultCharset()));
                 Stream<String> csv = ReportUtils.toCsv(lines)) {
                // forEachOrdered cannot throw checked exceptions, so write errors are wrapped. The
                // outer catch then deletes the work directory.
                csv.forEachOrdered(s -> {
                    try {
                        writer.write(s);
                        writer.write('\n');
                    } catch (IOException exception) {
                        throw new RuntimeException(exception);
                    }
                });
            }
            // Registration happens after try-with-resources has closed the writer, so the file is
            // fully flushed before it is offered for download.
            return downloadResource.register(file, "text/csv");
        } catch (Exception e) {
            log.error("Oops!", e);
            WorkdirHolder.get().delete();
            throw new IllegalStateException(e);
        }
    }

    public static String createDownloadToken(DownloadResource downloadResource, Report reportData, String fileName) {
        return createDownloadToken(downloadResource, reportData.getLines().stream(), fileName);
    }

    /**
     * Adds the server URL and release version to the workbook and names the file with a timestamp
     * at second precision.
     */
    public static String createAuditReport(DownloadResource downloadResource,
                                           List<RolePrincipalPermissionRow> globalRows,
                                           List<AuditPermissionRoleRow> folderRows) {
        DateTimeFormatter auditDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd_HHmmss");
        String deployServer = ServerConfiguration.getInstance().getServerUrl();
        String deployVersion = ReleaseInfo.getReleaseInfo().getVersion();

        Workbook wb = AuditReportUtility.createAuditReport(globalRows, folderRows, deployServer, deployVersion);
        return createAuditReportToken(wb, downloadResource, auditDateFormat);
    }

    public static String createAuditReportToken(Workbook wb, DownloadResource downloadResource, DateTimeFormatter auditDateFormat) {
        String fileName = String.format("%s - Deploy.xlsx", auditDateFormat.print(LocalDateTime.now()));
        File file = new File(WorkdirHolder.get().getPath(), fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            wb.write(fos);
        } catch (IOException e) {
            // On a write error the work directory, including the partial file, is deleted and the error is rethrown.
            log.error(e.getMessage(), e);
            WorkdirHolder.get().delete();
            throw new IllegalStateException(e);
        }
        // Registers the file with the spreadsheet (xlsx) MIME type.
        return downloadResource.register(file, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    }
}
