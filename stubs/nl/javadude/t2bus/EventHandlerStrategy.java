// Stand-in for the t2bus event bus library, written for this build: decides what a handler's exception does to a post.
package nl.javadude.t2bus;

public interface EventHandlerStrategy {
    /** Called with the exception a subscriber's handler threw for the event; may rethrow to stop the post. */
    void handle(Object event, Object subscriber, Throwable exception);
}
