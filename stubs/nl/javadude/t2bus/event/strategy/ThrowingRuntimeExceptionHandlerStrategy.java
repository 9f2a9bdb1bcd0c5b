// Stand-in for the t2bus event bus library, written for this build: a handler's runtime exception
// stops the post unchanged; any other exception comes out as a BusException.
package nl.javadude.t2bus.event.strategy;

import nl.javadude.t2bus.BusException;
import nl.javadude.t2bus.EventHandlerStrategy;

public class ThrowingRuntimeExceptionHandlerStrategy implements EventHandlerStrategy {
    @Override
    public void handle(Object event, Object subscriber, Throwable exception) {
        if (exception instanceof RuntimeException) {
            throw (RuntimeException) exception;
        }
        throw new BusException("Handler " + subscriber + " failed on event " + event, exception);
    }
}
