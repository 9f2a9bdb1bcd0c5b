package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.expression.annotation;

import java.lang.annotation.*;

/** Names a context resolver that Stitch expressions reach as the bean {@code @value}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExpressionUtility {
    String value();
}
