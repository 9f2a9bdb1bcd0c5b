package com.torrotro.deployit.checks;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

/** Argument and state checks whose failures reach the user as messages (String.format patterns). */
public final class Checks {
    private Checks() {
    }

    public static void checkArgument(boolean condition, String message, Object... args) {
        if (!condition) throw new IncorrectArgumentException(message, args);
    }

    public static void checkTrue(boolean condition, String message, Object... args) {
        if (!condition) throw new ConditionFailedException(message, args);
    }

    public static <T> T checkNotNull(T value, String message, Object... args) {
        if (value == null) throw new MissingArgumentException(message, args);
        return value;
    }

    @SuppressWarnings("serial")
    @HttpResponseCodeResult(statusCode = 400)
    public static class IncorrectArgumentException extends DeployitException {
        public IncorrectArgumentException(String message, Object... args) {
            super(args.length == 0 ? message : String.format(message, args));
        }
    }

    @SuppressWarnings("serial")
    @HttpResponseCodeResult(statusCode = 400)
    public static class MissingArgumentException extends DeployitException {
        public MissingArgumentException(String message, Object... args) {
            super(args.length == 0 ? message : String.format(message, args));
        }
    }

    @SuppressWarnings("serial")
    @HttpResponseCodeResult(statusCode = 409)
    public static class ConditionFailedException extends DeployitException {
        public ConditionFailedException(String message, Object... args) {
            super(args.length == 0 ? message : String.format(message, args));
        }
    }
}
