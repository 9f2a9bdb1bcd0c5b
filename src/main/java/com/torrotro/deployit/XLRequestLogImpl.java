package com.torrotro.deployit;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.File;

import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.RequestLog;
import org.slf4j.Logger;

/**
 * The access log: one NCSA line per request to the logger "access" of a logback context of its own,
 * configured by the given file. Without that file no access log is written.
 */
public class XLRequestLogImpl extends CustomRequestLog {

    public XLRequestLogImpl(String configFile) {
        super(writer(new File(configFile)), EXTENDED_NCSA_FORMAT);
    }

    private static RequestLog.Writer writer(File configFile) {
        if (!configFile.exists()) {
            return line -> { };
        }
        LoggerContext context = new LoggerContext();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        try {
            configurator.doConfigure(configFile);
        } catch (JoranException e) {
            throw new IllegalStateException("Cannot read the access log configuration " + configFile, e);
        }
        Logger logger = context.getLogger("access");
        return logger::info;
    }
}
