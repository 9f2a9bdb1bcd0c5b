/*
 * Reads the bound ports of the http, https and ajp socket bindings. The constructor gives the
 * template an ops list of name and command pairs. doHandle then walks the output lines as a small
 * state machine: a line equal to a binding name, ignoring case, opens a section, and the next
 * result line supplies that binding's port. Ports that are found are set on the container as
 * httpPort, httpsPort or ajpPort. A missing or unparsable value leaves its property untouched and
 * throws nothing.
 */
package com.torrotro.deployit.plugin.jbossas.step;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.overthere.HostContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CliSocketBindingsInspectionStep extends TwiddleStep {
    private static final String TEMPLATE = "jboss-cli/read-socket-bindings";

    private final Map<String, Object> vars = Maps.newHashMap();

    public CliSocketBindingsInspectionStep(HostContainer container) {
        super(container, TEMPLATE);
        vars.put("container", container);
        // Provide commands for each well-known binding and tag names to parse values back
        List<Map<String, String>> ops = Lists.newArrayList();
        // The wildcard socket-binding-group matches every group, so one binding can produce
        // several result lines. Only the first result line after each marker is read.
        ops.add(op("http", "/socket-binding-group=*/socket-binding=http:read-attribute(name=bound-port)"));
        ops.add(op("https", "/socket-binding-group=*/socket-binding=https:read-attribute(name=bound-port)"));
        ops.add(op("ajp", "/socket-binding-group=*/socket-binding=ajp:read-attribute(name=bound-port)"));
        vars.put("ops", ops);
        vars.put("description", "CLI discover socket-binding ports (http/https/ajp)");
    }

    /**
     * Packs one operation as a map with the keys name and command.
     */
    private Map<String, String> op(String name, String command) {
        Map<String, String> m = Maps.newHashMap();
        m.put("name", name);
        m.put("command", command);
        return m;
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
        // Parse scalar numbers following output markers for each op
        List<String> lines = new ArrayList<>(parser.getValues());
        // Track current section name from marker line and extract the next numeric 'result' value
        String current = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (equalsIgnoreCaseAny(line, "http", "https", "ajp")) {
                current = line.toLowerCase(Locale.ENGLISH);
                continue;
            }
            // Result lines that appear before any marker, or after a section has been consumed,
            // are skipped.
            if (current != null && containsResult(line)) {
                String num = extractResultNumber(line);
                Integer val = tryParsePort(num);
                if (val != null) {
                    if ("http".equals(current)) getContainer().setProperty("httpPort", val);
                    else if ("https".equals(current)) getContainer().setProperty("httpsPort", val);
                    else if ("ajp".equals(current)) getContainer().setProperty("ajpPort", val);
                }
                // current is cleared even when no port was parsed, so a later result line can
                // never be assigned to this binding.
                current = null; // consumed
            }
        }
    }

    private boolean containsResult(String s) {
        return s.contains("result") || s.contains("\"result\"");
    }

    /**
     * Unlike the attribute step, this splits at the first colon of the whole line. Worked example:
     * "result" => 8080 becomes "result" : 8080, the tail is 8080, and the first digit run gives
     * 8080. A line without a colon is searched as a whole, and the method returns an empty string
     * when the text has no digits.
     */
    private String extractResultNumber(String s) {
        String t = s.replace("=>", ":");
        int colon = t.indexOf(':');
        String tail = colon >= 0 ? t.substring(colon + 1) : t;
        // Strip quotes, commas and braces, then find the first digit sequence
        tail = tail.replaceAll("[\",\\{\\}\\[\\]]", " ").trim();
        Matcher m = Pattern.compile("(\\d+)").matcher(tail);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Returns null for empty input and for digit runs too long for an int, such as 99999999999.
     * This lets the caller skip such values instead of failing.
     */
    private Integer tryParsePort(String s) {
        try {
            return s.isEmpty() ? null : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean equalsIgnoreCaseAny(String s, String... opts) {
        for (String o : opts) if (s.equalsIgnoreCase(o)) return true;
        return false;
    }

    @Override
    protected Logger logger() {
        return logger;
    }

    private static final Logger logger = LoggerFactory.getLogger(CliSocketBindingsInspectionStep.class);
}
