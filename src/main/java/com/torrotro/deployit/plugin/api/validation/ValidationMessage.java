/*
 * Immutable, serializable record of one validation finding: the item's id, the property and a text
 * with a severity. Constructors and the error and warn factories fill every field once.
 */
package com.torrotro.deployit.plugin.api.validation;

import java.io.Serializable;

/** A problem found on a property of a configuration item. */
public class ValidationMessage implements Serializable {
    public enum Level { ERROR, WARNING }

    private final String ciId;
    private final String propertyName;
    private final String message;
    private final Level level;

    /**
     * The severity defaults to ERROR.
     */
    public ValidationMessage(String ciId, String propertyName, String message) {
        this(ciId, propertyName, message, Level.ERROR);
    }

    public ValidationMessage(String ciId, String propertyName, String message, Level level) {
        this.ciId = ciId;
        this.propertyName = propertyName;
        this.message = message;
        this.level = level;
    }

    public static ValidationMessage error(String ciId, String propertyName, String message) {
        return new ValidationMessage(ciId, propertyName, message, Level.ERROR);
    }

    public static ValidationMessage warn(String ciId, String propertyName, String message) {
        return new ValidationMessage(ciId, propertyName, message, Level.WARNING);
    }

    public String getCiId() {
        return ciId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getMessage() {
        return message;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public String toString() {
        // Leaves out the property when it is null, giving "ERROR Infra/host: text" instead of
        // "ERROR Infra/host.port: text".
        return level + " " + ciId + (propertyName == null ? "" : "." + propertyName) + ": " + message;
    }
}
