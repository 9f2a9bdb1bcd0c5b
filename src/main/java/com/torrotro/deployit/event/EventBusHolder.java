/*
 * Holds one process-wide event bus, along with static calls that register listeners, remove them
 * and post events to the bus. Because the bus sits in a static field, these calls work before
 * Spring builds this component. Once the component is built, registerListeners adds an instance of
 * each scanned class annotated with DeployitEventListener. Publishing first stamps auditable
 * events with the signed-in user's name.
 */
package com.torrotro.deployit.event;

import com.torrotro.deployit.engine.spi.event.AuditableDeployitEvent;
import com.torrotro.deployit.engine.spi.event.DeployitEventListener;
import com.torrotro.deployit.security.Permissions;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;

import nl.javadude.scannit.Scannit;
import nl.javadude.t2bus.EventHandlerStrategy;
import nl.javadude.t2bus.T2Bus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EventBusHolder {

    private static final AtomicReference<T2Bus> EVENT_BUS = new AtomicReference<T2Bus>(new T2Bus());

    @PostConstruct
    public void registerListeners() throws InstantiationException, IllegalAccessException {
        // Start with some listeners
        logger.info("Finding all Listeners...");
        // Each listener class needs an accessible no-argument constructor; one failure stops
        // registration of the remaining classes and propagates out of the bean's initialization.
        for (Class<?> clazz : Scannit.getInstance().getTypesAnnotatedWith(DeployitEventListener.class)) {
            logger.info("Registering Listener: {}", clazz);
            register(clazz.newInstance());
        }
    }

    public static void register(Object listener) {
        EVENT_BUS.get().register(listener);
    }

    public static void deregister(Object listener) {
        EVENT_BUS.get().unregister(listener);
    }

    public static void publish(Object event) {
        fillUsername(event);
        EVENT_BUS.get().post(event);
    }

    public static void publish(Object event, EventHandlerStrategy strategy) {
        fillUsername(event);
        EVENT_BUS.get().post(event, strategy);
    }

    private static void fillUsername(Object event) {
        if (event instanceof AuditableDeployitEvent) {
            // Events published with no authenticated user are attributed to "system".
            String userName = Permissions.getAuthenticatedUserName();
            ((AuditableDeployitEvent) event).username = (userName != null) ? userName : "system";
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(EventBusHolder.class);
}
