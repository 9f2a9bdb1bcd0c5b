package ai.digital.deploy.sql.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A report: rows of named values.
 */
public class Report {

    private final List<ReportLine> lines = new ArrayList<>();

    /** Adds an empty row at the end and returns it for filling. */
    public ReportLine addLine() {
        ReportLine line = new ReportLine();
        lines.add(line);
        return line;
    }

    public List<ReportLine> getLines() {
        return lines;
    }
}
