package com.torrotro.deployit.core.api.dto;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A report: rows of named values.
 */
@XmlRootElement(name = "report")
public class Report {

    private List<ReportLine> lines = new ArrayList<>();

    /** Adds an empty row at the end and returns it for filling. */
    public ReportLine addLine() {
        ReportLine line = new ReportLine();
        lines.add(line);
        return line;
    }

    @XmlElement(name = "line")
    public List<ReportLine> getLines() {
        return lines;
    }

    public void setLines(List<ReportLine> lines) {
        this.lines = lines;
    }

    @XmlType(name = "report-line")
    public static class ReportLine extends com.torrotro.deployit.core.api.dto.ReportLine {
    }
}
