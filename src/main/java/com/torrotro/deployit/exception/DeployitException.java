/*
 * Unchecked exception holding a list of error messages, which add and addAll can extend after
 * construction and getMessage joins line by line.
 */
package com.torrotro.deployit.exception;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * User-friendly exception class that contains the (user-friendly) error messages along with the stack trace and
 * can optionally contain the underlying cause as well.
 */
@SuppressWarnings("serial")
@HttpResponseCodeResult
public class DeployitException extends RuntimeException {

    private List<String> errors;

    public DeployitException() {
        this.errors = Lists.newArrayList();
    }

    /**
     * The message is stored as given, while the varargs constructors below pass theirs through
     * String.format, so a literal "%" there needs escaping.
     */
    public DeployitException(final String message) {
        this.errors = Lists.newArrayList();
        this.errors.add(message);
    }

    public DeployitException(String message, Object ... args) {
        this.errors = Lists.newArrayList(String.format(message, args));
    }

    public DeployitException(Throwable cause, String message, Object ... args) {
        super(cause);
        this.errors = Lists.newArrayList(String.format(message, args));
    }

    public DeployitException(Throwable cause) {
        super(cause);
        this.errors = Lists.newArrayList();
    }

    public void add(String message, Object ... args) {
        this.errors.add(String.format(message, args));
    }

    public void addAll(Collection<String> messages) {
        this.errors.addAll(messages);
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * Returns the list itself, so changes made through it show up in getMessage.
     */
    public List<String> getErrors() {
        return errors;
    }

    @Override
    public String getMessage() {
        // With no messages but a cause, RuntimeException's message is used, which for a cause-only
        // construction is the cause's toString. Otherwise the messages are joined by newlines, so
        // ["a","b"] gives "a\nb", and no messages with no cause give "".
        if (errors.isEmpty() && getCause() != null) {
            return super.getMessage();
        }
        return Joiner.on("\n").join(errors);
    }
}
