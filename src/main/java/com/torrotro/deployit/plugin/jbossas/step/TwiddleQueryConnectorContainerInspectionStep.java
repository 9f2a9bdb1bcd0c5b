/*
 * Queries the connector MBeans through the "twiddle/query-connectors" template and sets httpPort,
 * httpsPort or ajpPort on the container for each connector it finds. doHandle reads the output as
 * a small state machine. A line holding a port opens a connector, and a protocol line records that
 * connector's protocol. A scheme line closes the connector by choosing the property and storing
 * the port.
 */
package com.torrotro.deployit.plugin.jbossas.step;

import com.torrotro.deployit.plugin.overthere.HostContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the web connectors of a JBoss 4–6 server with twiddle and sets httpPort, httpsPort and
 * ajpPort from their ports: AJP by protocol, HTTPS by scheme, the others HTTP.
 */
@SuppressWarnings("serial")
public class TwiddleQueryConnectorContainerInspectionStep<T extends HostContainer> extends TwiddleInspectionStep {
    /**
     * Matches the port key of an object name: "jboss.web:type=Connector,port=8009" gives 8009.
     * Requiring ',' or ':' before "port" keeps keys such as "redirectPort=8443" from matching.
     */
    private static final Pattern PORT = Pattern.compile("[,:]port=(\\d+)");
    private final Map<String, Object> vars = new HashMap<>();

    public TwiddleQueryConnectorContainerInspectionStep(T container, String query) {
        super(container, "twiddle/query-connectors");
        vars.put("container", container);
        vars.put("query", query);
    }

    @Override
    public String getDescription() {
        return "Find the connectors " + vars.get("query") + " with twiddle";
    }

    @Override
    protected Map<String, Object> getVars() {
        return vars;
    }

    /** The output lists each connector's name followed by its protocol and scheme. */
    @Override
    protected void doHandle(TwiddleProcessOutputHandler parser) {
        // A null port means no connector is open, so protocol and scheme lines outside a connector
        // are ignored.
        Integer port = null;
        String protocol = "";
        for (String line : parser.getValues()) {
            Matcher m = PORT.matcher(line);
            if (m.find()) {
                port = Integer.valueOf(m.group(1));
                // Each new connector clears the protocol, so one connector's AJP protocol cannot
                // carry over to the next.
                protocol = "";
            } else if (port != null && line.startsWith("protocol=")) {
                protocol = line.substring("protocol=".length());
            } else if (port != null && line.startsWith("scheme=")) {
                // Protocol "AJP/1.3" gives ajpPort whatever the scheme. Protocol "HTTP/1.1" with
                // scheme "https" gives httpsPort, and any other case gives httpPort. If two
                // connectors map to the same property, the later port wins.
                String name = protocol.startsWith("AJP") ? "ajpPort" : line.endsWith("https") ? "httpsPort" : "httpPort";
                getContainer().setProperty(name, port);
                // Clearing the port closes the connector, so a second scheme line with no new port
                // line sets nothing.
                port = null;
            }
        }
    }

    @Override
    protected Logger logger() {
        return logger;
    }

    private static final Logger logger = LoggerFactory.getLogger(TwiddleQueryConnectorContainerInspectionStep.class);
}
