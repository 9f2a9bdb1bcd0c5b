// Stand-in for the t2bus event bus library, written for this build: a handler failed while an event was posted.
package nl.javadude.t2bus;

public class BusException extends RuntimeException {
    public BusException(String message, Throwable cause) {
        super(message, cause);
    }
}
