package com.torrotro.deployit.core.api.dto;

import java.util.function.Supplier;

/**
 * A report for the support archive: its name, file type, and the supplier that produces it.
 */
public class InternalReport {
    private final String reportName;
    private final String fileType;
    private final Supplier<String> reportSupplier;

    public InternalReport(String reportName, String fileType, Supplier<String> reportSupplier) {
        this.reportName = reportName;
        this.fileType = fileType;
        this.reportSupplier = reportSupplier;
    }

    public String getReportName() {
        return reportName;
    }

    public String getFileType() {
        return fileType;
    }

    public Supplier<String> getReportSupplier() {
        return reportSupplier;
    }
}
