/*
 * Static guard methods that throw DeployitException subclasses when a condition fails. Each
 * exception carries an HttpResponseCodeResult annotation: 400 for bad or missing arguments, and
 * the annotation's default code for ConditionFailedException.
 */
package com.torrotro.deployit.checks;

import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;

public class Checks {

  /**
   * Throws an {@link IncorrectArgumentException} when the expression is false.
   * <p/>
   * The message is built from the format and its arguments.
   *
   * @param expression is checked
   * @param format     message format
   * @param args       List of objects
   * @throws IncorrectArgumentException
   */
  public static void checkArgument(boolean expression, String format, Object... args) {
    if (!expression) {
      throw new IncorrectArgumentException(format, args);
    }
  }

  /**
   * Returns the argument so a caller can check and assign in one expression. A call with only a
   * message binds here rather than to the varargs overload, and the message is passed as the
   * argument to "Parameter %s is missing", so "name" names the missing parameter.
   */
  public static <T> T checkNotNull(T object, String message) {
    if (object == null) {
      throw new MissingArgumentException(message);
    }
    return object;
  }

  public static <T> T checkNotNull(T object, String format, Object... args) {
    if (object == null) {
      throw new MissingArgumentException(format, args);
    }
    return object;
  }

  public static void checkTrue(boolean test, String message, Object... args) {
    if (!test) {
      throw new ConditionFailedException(message, args);
    }
  }

  @HttpResponseCodeResult(statusCode = 400)
  public static class IncorrectArgumentException extends DeployitException {
    public IncorrectArgumentException(String message, Object... args) {
      super(message, args);
    }
  }

  @HttpResponseCodeResult
  public static class ConditionFailedException extends DeployitException {
    /**
     * The constructor is private, so only code inside Checks, here checkTrue, can create this
     * exception.
     */
    private ConditionFailedException(String message, Object... args) {
      super(message, args);
    }
  }

  @HttpResponseCodeResult(statusCode = 400)
  public static class MissingArgumentException extends DeployitException {
    public MissingArgumentException(String message) {
      super("Parameter %s is missing", message);
    }

    public MissingArgumentException(String message, Object... args) {
      super(message, args);
    }
  }

}
