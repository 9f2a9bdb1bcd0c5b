package com.torrotro.deployit.plugin.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Warns, in the log of this class, of the use of deprecated features. */
public class Deprecations {
    private static final Logger logger = LoggerFactory.getLogger(Deprecations.class);

    /** The message is an slf4j pattern ({} placeholders) for the arguments. */
    public static void deprecated(String message, Object... args) {
        logger.warn(message, args);
    }
}
