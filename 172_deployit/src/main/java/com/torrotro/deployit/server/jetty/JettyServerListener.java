/*
 * Finishes startup when Spring Boot reports the web server initialized: subscribes the shared
 * server state to the event bus, checks that the Spring context loaded, and publishes a
 * system-started event. It then logs that the server is up, the task actor system's address for
 * external workers when tasks do not run in-process, and the server URL.
 */
package com.torrotro.deployit.server.jetty;

import akka.actor.ActorSystem;
import akka.actor.Address;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.ServerState;
import com.torrotro.deployit.engine.spi.event.SystemStartedEvent;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener;
import com.torrotro.deployit.tasksystem.TaskActorSystem;
import com.torrotro.xlplatform.scheduler.EventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * Listener that finishes server startup once the web server has been initialized.
 */
@Component
public class JettyServerListener implements ApplicationListener<WebServerInitializedEvent> {
    private static final Logger logger = LoggerFactory.getLogger(JettyServerListener.class);

    private final ServerState serverState = ServerState.getInstance();
    @Autowired
    private ServerConfiguration serverConfiguration;

    @Override
    public void onApplicationEvent(final WebServerInitializedEvent event) {
        // Instantiated only for the side effects of its constructor.
        new EventListener();
        // Registered before the started event is published below, so the state object is already
        // subscribed when that event goes out.
        EventBusHolder.register(serverState);

        // Runs before publishing, so the started event follows this check.
        DeployitSpringContextLoaderListener.checkCorrectlyInitialized();

        EventBusHolder.publish(new SystemStartedEvent());

        logger.info("XL Deploy has started.");
        printRemotingAddress();
        logger.info("You can now point your browser to {}", serverConfiguration.getServerUrl());
    }

    private void printRemotingAddress() {
        ActorSystem actorSystem = TaskActorSystem.actorSystem();

        // With Typesafe Config, a missing key here throws rather than defaulting to false.
        if (!actorSystem.settings().config().getBoolean("deploy.task.in-process-worker")) {

            Address defaultAddress = actorSystem.provider().getDefaultAddress();
            // Host and port are Scala Options; a local-only actor address has no host, so nothing
            // is logged.
            if (defaultAddress.host().isDefined()) {
                logger.info("External workers can connect to {}:{}", defaultAddress.host().get(), defaultAddress.port().get());
            }
        }
    }
}
