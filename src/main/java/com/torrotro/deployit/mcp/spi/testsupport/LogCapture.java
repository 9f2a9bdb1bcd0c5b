package com.torrotro.deployit.mcp.spi.testsupport;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.List;

import org.slf4j.LoggerFactory;

/// Captures log events from one slf4j logger for the duration of a test.
public final class LogCapture implements AutoCloseable {

    private final Logger logger;
    private final ListAppender<ILoggingEvent> appender;
    private final Level previousLevel;

    private LogCapture(Logger logger, ListAppender<ILoggingEvent> appender, Level previousLevel) {
        this.logger = logger;
        this.appender = appender;
        this.previousLevel = previousLevel;
    }

    /// Attaches a capturing appender to the logger named after `loggedClass` and
    /// lowers its level to DEBUG; the previous level is restored on close.
    public static LogCapture attach(Class<?> loggedClass) {
        // The cast requires logback as the slf4j binding; any other binding fails here with
        // ClassCastException.
        var logger = (Logger) LoggerFactory.getLogger(loggedClass);
        var appender = new ListAppender<ILoggingEvent>();
        // A ListAppender that has not been started drops events, so start it before attaching.
        appender.start();
        logger.addAppender(appender);
        // Null when the level is inherited; passing null back on close restores inheritance.
        var previousLevel = logger.getLevel();
        logger.setLevel(Level.DEBUG);
        return new LogCapture(logger, appender, previousLevel);
    }

    /// Returns the events captured so far, oldest first.
    public List<ILoggingEvent> events() {
        // The appender's own list, not a copy; it keeps growing while attached.
        return appender.list;
    }

    @Override
    public void close() {
        logger.setLevel(previousLevel);
        logger.detachAppender(appender);
        appender.stop();
    }
}
