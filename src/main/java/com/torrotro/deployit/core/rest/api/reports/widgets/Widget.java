package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.torrotro.deployit.core.api.dto.Report;

import org.joda.time.DateTime;

/** A dashboard widget's data for a date range. */
public interface Widget {
    Report getReport(DateTime begin, DateTime end);
}
