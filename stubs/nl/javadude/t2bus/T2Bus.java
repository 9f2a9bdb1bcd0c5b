// Stand-in for the t2bus event bus library, written for this build: calls, in registration order,
// every @Subscribe method (an overridden one once) of the registered subscribers whose parameter type accepts the event.
package nl.javadude.t2bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class T2Bus {
    private static final Logger logger = LoggerFactory.getLogger(T2Bus.class);

    /** Without a strategy, a handler's exception is logged and the other handlers still run. */
    private static final EventHandlerStrategy LOGGING = (event, subscriber, e) ->
            logger.error("Handler {} failed on event {}", subscriber, event, e);

    private final List<Object> subscribers = new CopyOnWriteArrayList<>();

    public void register(Object subscriber) {
        subscribers.add(subscriber);
    }

    public void unregister(Object subscriber) {
        subscribers.removeIf(s -> s == subscriber);
    }

    public void post(Object event) {
        post(event, LOGGING);
    }

    public void post(Object event, EventHandlerStrategy strategy) {
        for (Object subscriber : subscribers) {
            Set<String> seen = new HashSet<>();
            for (Class<?> c = subscriber.getClass(); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.isAnnotationPresent(Subscribe.class) && !m.isBridge() && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].isInstance(event) && seen.add(m.getName() + m.getParameterTypes()[0])) {
                        try {
                            m.setAccessible(true);
                            m.invoke(subscriber, event);
                        } catch (InvocationTargetException e) {
                            strategy.handle(event, subscriber, e.getCause());
                        } catch (IllegalAccessException e) {
                            strategy.handle(event, subscriber, e);
                        }
                    }
                }
            }
        }
    }
}
