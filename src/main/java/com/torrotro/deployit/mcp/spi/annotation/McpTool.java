package com.torrotro.deployit.mcp.spi.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as an MCP tool.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface McpTool {

    /**
     * Wire-visible tool name.
     */
    String name() default "";

    String title() default "";

    /**
     * Free-form description shown to the LLM client.
     */
    String description();

    /**
     * MCP protocol hints for the tool.
     */
    McpAnnotations annotations() default @McpAnnotations;

    /**
     * MCP tool hints. By default a tool is not read-only, destructive, non-idempotent and
     * not open-world.
     */
    @Documented
    @Target({})
    @Retention(RetentionPolicy.RUNTIME)
    @interface McpAnnotations {
        // Defaults to false, so a read-only tool must declare it explicitly.
        boolean readOnlyHint() default false;

        // Defaults to true, so a tool counts as destructive unless it sets this to false.
        boolean destructiveHint() default true;

        boolean idempotentHint() default false;

        boolean openWorldHint() default false;
    }
}
