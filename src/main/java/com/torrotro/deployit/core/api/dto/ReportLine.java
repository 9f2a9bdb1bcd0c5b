package com.torrotro.deployit.core.api.dto;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One row of a report: column name to value, in the order the columns were added.
 */
@XmlRootElement(name = "line")
public class ReportLine {

    private Map<String, Object> values = new LinkedHashMap<>();

    public static ReportLine fromMap(Map<String, ?> values) {
        ReportLine line = new ReportLine();
        line.values.putAll(values);
        return line;
    }

    public void addValue(String column, Object value) {
        values.put(column, value);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public void setValues(Map<String, Object> values) {
        this.values = values;
    }
}
