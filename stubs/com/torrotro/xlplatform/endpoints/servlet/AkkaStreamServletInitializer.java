// Stand-in for the maker's extension-API endpoint library (xlplatform.endpoints.servlet): sets up the
// endpoint table the extension servlet answers from. Plugins of this build define no endpoints.
package com.torrotro.xlplatform.endpoints.servlet;

import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class AkkaStreamServletInitializer implements ServletContextListener {

    static final String ENDPOINTS = AkkaStreamServletInitializer.class.getName() + ".endpoints";

    @Override
    public void contextInitialized(ServletContextEvent event) {
        event.getServletContext().setAttribute(ENDPOINTS, new ConcurrentHashMap<String, javax.servlet.Servlet>());
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        event.getServletContext().removeAttribute(ENDPOINTS);
    }
}
