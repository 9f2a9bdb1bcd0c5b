package com.torrotro.deployit.log;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.jul.LevelChangePropagator;

import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public final class LogbackHelper {

    private LogbackHelper() {
    }

    /** Detaches the named console appender of the root logger when there is no console (system property "console" not "true" and no terminal). */
    public static void disableConsoleLoggerIfNeeded(String appenderName) {
        if (System.console() == null && !Boolean.getBoolean("console")) {
            Logger root = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
            root.detachAppender(appenderName);
        }
    }

    /** Sends java.util.logging records to SLF4J, with logback's levels applied to JUL. */
    public static void enableJavaUtilLoggingBridge() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        LevelChangePropagator propagator = new LevelChangePropagator();
        propagator.setContext(context);
        propagator.setResetJUL(true);
        context.addListener(propagator);
        propagator.start();
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
    }
}
