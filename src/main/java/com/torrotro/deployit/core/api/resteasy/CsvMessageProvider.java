/*
 * Writes a Report as CSV for text/csv responses. The whole text is built in memory before any byte
 * is written. Header names come from the sorted keys of the first report line. Each line then
 * becomes a row, with its values in the sorted order of that line's own keys. Rows are separated
 * by newlines with no trailing one, and a report with no lines gives an empty body.
 */
package com.torrotro.deployit.core.api.resteasy;

import com.torrotro.deployit.core.api.dto.Report;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Produces("text/csv")
public class CsvMessageProvider implements MessageBodyWriter<Object> {

    private static final String CSV_SEPERATOR = ",";
    private static final String LINE_SEPERATOR = "\n";

    /**
     * Returning -1 means the length is not known ahead of time.
     */
    @Override
    public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    /**
     * Accepts a declared type only if Report can be assigned to it, so Report itself and Object
     * pass. The media type must also be exactly text and csv.
     */
    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type.isAssignableFrom(Report.class) && mediaType.getType().equals("text") && mediaType.getSubtype().equals("csv");
    }

    @Override
    public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        logger.debug("Entering CsvMessageProvider...");

        // The cast holds because isWriteable only accepts types that Report can be assigned to.
        String csvFormat = convertReportToCsvFormat((Report) t);
        entityStream.write(csvFormat.getBytes());
    }

    private String convertReportToCsvFormat(Report report) {
        StringBuilder data = new StringBuilder();
        List<Report.ReportLine> reportLines = report.getLines();
        // The header step reads the first line, so an empty report skips both steps and leaves the
        // text empty.
        if (reportLines.size() > 0) {
            appendReportHeader(data, reportLines);
            appendReportRows(data, reportLines);
        }
        return data.toString();
    }

    private void appendReportHeader(StringBuilder data, List<Report.ReportLine> reportLines) {
        // Column names come from this first line only. Values in the other rows are placed by each
        // row's own sorted keys.
        Report.ReportLine firstReportLine = reportLines.iterator().next();

        if (firstReportLine != null) {
            Map<String, Object> map = firstReportLine.getValues();
            // The TreeSet sorts the keys in natural String order. This matches the TreeMap order
            // in appendReportRow, which keeps headers and values in the same columns.
            Iterator<String> iterator = new TreeSet<String>(map.keySet()).iterator();
            Iterator<String> keyIterator = iterator;
            while (keyIterator.hasNext()) {
                String eachHeaderKey = keyIterator.next();
                data.append(encloseInQuotes(eachHeaderKey));
                if (keyIterator.hasNext()) data.append(CSV_SEPERATOR);
            }
            data.append("\n"); // insert line break
        }
    }

    // Embedded quotes are doubled so the quoted field stays intact
    private String encloseInQuotes(String eachKey) {
        // For example, the value say "hi" becomes "say ""hi""" with the surrounding quotes added.
        return "\"" + eachKey.replace("\"", "\"\"") + "\"";
    }

    private void appendReportRows(StringBuilder data, List<Report.ReportLine> reportLines) {
        Iterator<Report.ReportLine> rowIter = reportLines.iterator();
        while (rowIter.hasNext()) {
            Report.ReportLine reportLine = rowIter.next();
            appendReportRow(data, reportLine);
            // The newline goes only between rows, so three lines give two line breaks and no
            // trailing one.
            if (rowIter.hasNext()) data.append(LINE_SEPERATOR);
        }
    }

    private void appendReportRow(StringBuilder data, Report.ReportLine reportLine) {
        // Copying the values into a TreeMap gives them the same key order as the header.
        Map<String, Object> values = new TreeMap<String, Object>(reportLine.getValues());
        Iterator<Map.Entry<String, Object>> columnIter = values.entrySet().iterator();
        while (columnIter.hasNext()) {
            Map.Entry<String, Object> entry = columnIter.next();
            data.append(encloseInQuotes(entry.getValue().toString()));
            if (columnIter.hasNext()) data.append(CSV_SEPERATOR);
        }
    }

    private static Logger logger = LoggerFactory.getLogger(CsvMessageProvider.class);
}
