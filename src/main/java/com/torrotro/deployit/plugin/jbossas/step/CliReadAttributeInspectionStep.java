/*
 * Builds one JBoss CLI read-attribute command and hands it to the script template through the vars
 * map. After the script runs, the step scans the captured output for the first line that mentions
 * result. It cuts a scalar value out of that line, converts it with the supplied PropertyConverter
 * and sets it as a property on the container. If no output line matches, the step throws a
 * RuntimeException.
 */
package com.torrotro.deployit.plugin.jbossas.step;

import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.overthere.HostContainer;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CliReadAttributeInspectionStep extends TwiddleStep {

    private static final String TEMPLATE = "jboss-cli/read-attribute";

    private final Map<String, Object> vars = Maps.newHashMap();
    private final PropertyConverter<?> converter;

    public CliReadAttributeInspectionStep(HostContainer container, String address, String attribute, PropertyConverter<?> converter) {
        super(container, TEMPLATE);
        this.converter = converter;
        vars.put("container", container);
        String cmd;
        // The root address "/" becomes an empty prefix, so reading name at "/" yields
        // ":read-attribute(name=name)". Any other address is kept as the prefix, so home-dir
        // yields "/core-service=server-environment:read-attribute(name=home-dir)".
        if ("/".equals(address)) {
            cmd = "";
        } else {
            cmd = address;
        }
        cmd += ":read-attribute(name=" + attribute + ")";
        vars.put("commands", cmd);
        vars.put("description", String.format("CLI read-attribute %s %s", address, attribute));
    }

    public int getOrder() {
        return 50;
    }

    public String getDescription() {
        return (String) vars.get("description");
    }

    @Override
    protected Map<String, Object> getVars() {
        return vars;
    }

    @Override
    protected void doHandle(TwiddleProcessOutputHandler parser) {
        // Find the result value line and convert to scalar
        Iterator<String> it = parser.getValues().iterator();
        while (it.hasNext()) {
            String v = it.next().trim();
            int idx = indexOfResultKey(v);
            // Only the first matching line is used. Taking the substring from idx drops any text
            // before the key, so a colon earlier in the line is not mistaken for the separator.
            if (idx >= 0) {
                String value = extractScalarValue(v.substring(idx));
                Object convertedValue = converter.getConverter().apply(value);
                getContainer().setProperty(converter.getProperty(), convertedValue);
                return;
            }
        }
        throw new RuntimeException("Result not found in CLI output: " + parser.getValues());
    }

    /**
     * Prefers the quoted key "result". Otherwise it falls back to the bare word, which also
     * matches longer words such as results, and it returns -1 when neither appears.
     */
    private int indexOfResultKey(String s) {
        int i = s.indexOf('"' + "result" + '"');
        if (i >= 0) return i;
        return s.indexOf("result");
    }

    /**
     * Worked example: the text "result" => "7.1.1" becomes "result" : "7.1.1". The first colon
     * follows the key, which leaves "7.1.1". Trimming and stripping the quotes gives 7.1.1. A
     * value that itself contains a comma is cut at that comma.
     */
    private String extractScalarValue(String s) {
        // After locating 'result', take the text after the first ':' or '=>'
        String t = s.replace("=>", ":");
        int colon = t.indexOf(':');
        String tail = colon >= 0 ? t.substring(colon + 1) : t;
        // Remove braces/brackets and surrounding quotes
        tail = tail.replaceAll("[\\{\\}\\[\\]]", "").trim();
        if (tail.startsWith("\"") && tail.length() > 1) tail = tail.substring(1);
        if (tail.endsWith("\"") && tail.length() > 1) tail = tail.substring(0, tail.length() - 1);
        // If there are more commas left (e.g., multiple keys), cut at first comma
        int comma = tail.indexOf(',');
        if (comma > 0) tail = tail.substring(0, comma).trim();
        return tail;
    }

    private static final Logger logger = LoggerFactory.getLogger(CliReadAttributeInspectionStep.class);

    @Override
    protected Logger logger() {
        return logger;
    }
}
