package ai.digital.deploy.sql.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a report: column name to value, in the order the columns were added.
 */
public class ReportLine {

    private Map<String, Object> values = new LinkedHashMap<>();

    public void addValue(String column, Object value) {
        values.put(column, value);
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
