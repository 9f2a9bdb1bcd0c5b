package com.torrotro.deployit.engine.spi.event;

import com.torrotro.deployit.event.EventBusHolder;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * Base of event listeners that are Spring beans: the bean is put on the event bus once Spring has
 * built it, and taken off when the context closes.
 */
public abstract class SpringInstantiatedListener {

    @PostConstruct
    public void registerOnEventBus() {
        EventBusHolder.register(this);
    }

    @PreDestroy
    public void deregisterFromEventBus() {
        EventBusHolder.deregister(this);
    }
}
