/*
 * Spring configuration that exposes one Inspector bean built with its no-argument constructor.
 */
package com.torrotro.deployit.spring;

import com.torrotro.deployit.inspection.Inspector;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class InspectorBeanBuilder {

    @Bean
    public Inspector inspector() {
        return new Inspector();
    }
}
