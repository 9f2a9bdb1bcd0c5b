package com.torrotro.deployit.mcp.spi.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a tool method parameter for the MCP schema.
 */
@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface McpToolParam {

    /**
     * Free-form description shown to the LLM client.
     */
    String description() default "";

    /**
     * Whether the parameter is required. Defaults to {@code true}.
     */
    boolean required() default true;
}
