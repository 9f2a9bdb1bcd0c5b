/*
 * Reads one MBean attribute of a host container through the "twiddle/get" script template and
 * stores the converted value on the container as an inspection step. The constructor fills the
 * template variables container, mbean and attributes, which getVars hands to the base step. After
 * the script runs, doHandle scans the parsed output for an "attribute=value" line and writes its
 * value to the converter's property, after passing it through the converter's function.
 */
package com.torrotro.deployit.plugin.jbossas.step;

import com.torrotro.deployit.plugin.overthere.HostContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/** Reads one attribute of an MBean of a JBoss 4–6 server with twiddle and sets the converted value on the server. */
@SuppressWarnings("serial")
public class TwiddleContainerInspectionStep<T> extends TwiddleInspectionStep {
    private final Map<String, Object> vars = new HashMap<>();
    private final String attribute;
    private final PropertyConverter<T> converter;

    public TwiddleContainerInspectionStep(HostContainer container, String mbean, String attribute, PropertyConverter<T> converter) {
        super(container, "twiddle/get");
        this.attribute = attribute;
        this.converter = converter;
        vars.put("container", container);
        vars.put("mbean", mbean);
        vars.put("attributes", attribute);
    }

    @Override
    public String getDescription() {
        return "Read " + attribute + " of " + vars.get("mbean") + " with twiddle";
    }

    @Override
    protected Map<String, Object> getVars() {
        return vars;
    }

    @Override
    protected void doHandle(TwiddleProcessOutputHandler parser) {
        for (String line : parser.getValues()) {
            // The prefix includes '=', so an attribute "Port" does not match a line
            // "PortRange=...".
            if (line.startsWith(attribute + "=")) {
                // The text after "attribute=" is trimmed before conversion, so "VersionNumber=
                // 5.1.0 " gives "5.1.0". Only the first matching line is used, because the method
                // returns right after it.
                getContainer().setProperty(converter.getProperty(), converter.getConverter().apply(line.substring(attribute.length() + 1).trim()));
                return;
            }
        }
        // An attribute missing from the output throws instead of leaving the property unset, and
        // the message includes the full output.
        throw new RuntimeException("Attribute " + attribute + " not found in twiddle output: " + parser.getValues());
    }

    @Override
    protected Logger logger() {
        return logger;
    }

    private static final Logger logger = LoggerFactory.getLogger(TwiddleContainerInspectionStep.class);
}
