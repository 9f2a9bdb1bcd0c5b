/*
 * Hooks into RESTEasy's Spring context listener at servlet context start-up. It builds a cluster
 * actor system bean through the root Spring context's autowiring factory and boots it. Any
 * RuntimeException or Error is added to a static MultiException and rethrown, so start-up fails.
 */
package com.torrotro.deployit.server.jetty;

import com.torrotro.deployit.cluster.DeployClusterActorSystem;

import javax.servlet.ServletContextEvent;

import org.eclipse.jetty.util.MultiException;
import org.jboss.resteasy.plugins.spring.SpringContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;

public class DeploySpringContextLoaderListener extends SpringContextLoaderListener {

    private static final MultiException ex = new MultiException();

    @Override
    public void contextInitialized(ServletContextEvent event) {
        try {
            // If no root context is stored under this attribute, the next call throws
            // NullPointerException, which the catch records and rethrows.
            WebApplicationContext webApplicationContext = (WebApplicationContext) event.getServletContext().getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);

            // createBean builds and autowires a new instance without registering it as a
            // singleton, so boot must be called on this reference.
            DeployClusterActorSystem actorSystem = webApplicationContext.getAutowireCapableBeanFactory().createBean(DeployClusterActorSystem.class);

            // The cluster init method is called manually after the bean is created
            actorSystem.boot();
        } catch (RuntimeException | Error re) {
            ex.add(re);
            throw re;
        }
    }
}
