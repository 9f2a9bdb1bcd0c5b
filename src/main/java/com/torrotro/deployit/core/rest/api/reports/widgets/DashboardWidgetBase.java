package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.torrotro.deployit.task.archive.TaskArchive;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** A widget over the task archive, with the formats its lines use. */
public abstract class DashboardWidgetBase implements Widget {

    private static final DecimalFormat TWO_DECIMALS = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

    protected final TaskArchive taskArchive;

    protected DashboardWidgetBase(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    /** The short English name of the month (1-12), e.g. "Jan". */
    static String getFormattedMonth(int month) {
        return DateFormatSymbols.getInstance(Locale.ENGLISH).getShortMonths()[month - 1];
    }

    /** part of total in percent with at most two decimals; 0 when total is 0. */
    static String getFormattedPercentage(int part, int total) {
        return format(total == 0 ? 0 : part * 100.0 / total);
    }

    static String formatToSecs(long millis) {
        return format(millis / 1000.0);
    }

    static String formatToMins(long millis) {
        return format(millis / 60000.0);
    }

    static String formatToHours(long millis) {
        return format(millis / 3600000.0);
    }

    private static synchronized String format(double value) {
        return TWO_DECIMALS.format(value);
    }
}
