/*
 * Formats Date values to strings with one pattern and parses such strings back to Dates.
 */
package com.lanvelor.ad.reporting.transformers;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportDatePropertyTransformer implements ReportPropertyTransformer {

    private SimpleDateFormat sdf;

    public ReportDatePropertyTransformer(String dateFormat) {
        this.sdf = new SimpleDateFormat(dateFormat);
    }

    @Override
    public Serializable transformPropertyValue(Object value) {
        // Any non-Date input, including null, maps to null rather than failing.
        if (value != null && value instanceof Date) {
            Date date = (Date) value;
            return sdf.format(date);
        }
        return null;
    }

    @Override
    public Serializable originalPropertyValue(Object value) {
        if (value != null && value instanceof String) {
            String dateStr = value.toString();
            try {
                return sdf.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
