/*
 * Turns a Report into CSV text for JAX-RS responses of type text/csv. isWriteable decides whether
 * this writer applies, and writeTo casts the entity, builds the whole CSV in memory, then writes
 * it in one call. The header row is the first line's keys in sorted order, and each row's values
 * are sorted by key, so columns line up only when every line has the same key set.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.dto.Report.ReportLine;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
import org.springframework.stereotype.Component;

@Provider
@Component
@Produces("text/csv")
public class CsvMessageProvider implements MessageBodyWriter<Object> {
    private static final String CSV_SEPERATOR = ",";
    private static final String LINE_SEPERATOR = "\n";

    @Override
    public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        //As per documentation, if method returns -1 then size isn't known
        return -1;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // type.isAssignableFrom(Report.class) is true when the declared type is Report or a
        // supertype such as Object, so a resource declared to return Object is also accepted.
        return type.isAssignableFrom(Report.class)
                && mediaType.getType().equals("text")
                && mediaType.getSubtype().equals("csv");
    }

    @Override
    public void writeTo(Object t, Class<?> type, Type genericType,
                        Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders,
                        OutputStream entityStream) throws IOException,
            WebApplicationException {
        logger.debug("Entering CsvMessageProvider...");
        String csvFormat = convertReportToCsvFormat((Report) t);
        // getBytes() with no argument encodes using the platform default charset.
        entityStream.write(csvFormat.getBytes());
    }

    private String convertReportToCsvFormat(Report report) {
        StringBuilder data = new StringBuilder();
        List<ReportLine> reportLines = report.getLines();
        // An empty report produces an empty body with no header row.
        if (reportLines.size() > 0) {
            appendReportHeader(data, reportLines);
            appendReportRows(data, reportLines);
        }
        return data.toString();
    }

    private void appendReportHeader(StringBuilder data, List<ReportLine> reportLines) {
        // Only the first line's keys form the header, so keys that appear only in later lines get
        // no header column.
        ReportLine firstReportLine = reportLines.iterator().next();
        if (firstReportLine != null) {
            Map<String, Object> map = firstReportLine.getValues();
            // Sorting the keys with a TreeSet gives the same order that the TreeMap in
            // appendReportRow gives the values; for example, keys {b, a} give the header "a","b".
            Iterator<String> iterator = new TreeSet<String>(map.keySet()).iterator();
            Iterator<String> keyIterator = iterator;
            while (keyIterator.hasNext()) {
                String eachHeaderKey = keyIterator.next();
                data.append(encloseInQuotes(eachHeaderKey));
                if (keyIterator.hasNext()) {
                    data.append(CSV_SEPERATOR);
                }
            }
            data.append(LINE_SEPERATOR);
        }
    }

    private String encloseInQuotes(String eachKey) {
        // Follows CSV quoting by doubling embedded quotes; for example, ab"c becomes "ab""c".
        return "\"" + eachKey.replace("\"", "\"\"") + "\"";
    }

    private void appendReportRows(StringBuilder data, List<ReportLine> reportLines) {
        Iterator<ReportLine> rowIter = reportLines.iterator();
        while (rowIter.hasNext()) {
            ReportLine reportLine = rowIter.next();
            appendReportRow(data, reportLine);
            // The header always ends with a newline, but the last data row does not.
            if (rowIter.hasNext()) {
                data.append(LINE_SEPERATOR);
            }
        }
    }

    private void appendReportRow(StringBuilder data, ReportLine reportLine) {
        // Copying into a TreeMap sorts the columns by key, matching the header order.
        Map<String, Object> values = new TreeMap<String, Object>(reportLine.getValues());
        Iterator<Entry<String, Object>> columnIter = values.entrySet().iterator();
        while (columnIter.hasNext()) {
            Entry<String, Object> entry = columnIter.next();
            data.append(encloseInQuotes(entry.getValue().toString()));
            if (columnIter.hasNext()) {
                data.append(CSV_SEPERATOR);
            }
        }
    }

    /**
     * The logger is shared by all instances and is used only for the debug message in writeTo.
     */
    private static Logger logger = LoggerFactory.getLogger(CsvMessageProvider.class);

}
