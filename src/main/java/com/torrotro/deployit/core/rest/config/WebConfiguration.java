/*
 * Spring MVC configuration that switches on annotation-driven MVC and scheduled-task processing,
 * and hands requests no controller matches to the servlet container's default servlet.
 */
package com.torrotro.deployit.core.rest.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.servlet.config.annotation.DefaultServletHandlerConfigurer;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
@EnableScheduling
public class WebConfiguration implements WebMvcConfigurer {
    @Override
    public void configureDefaultServletHandling(DefaultServletHandlerConfigurer configurer) {
        // Registers a lowest-priority handler, so only requests no other mapping claims, such as
        // static files, are forwarded to the container's default servlet.
        configurer.enable();
    }
}
