package com.torrotro.deployit.engine.spi.orchestration;

import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Splits the deltas of a deployment into an orchestration: which deltas are planned together (interleaved),
 * and which groups run one after another or side by side. Found by the name in its {@link Metadata}.
 */
public interface Orchestrator {
    Orchestration orchestrate(DeltaSpecification specification);

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface Metadata {
        String name();

        String description() default "";
    }
}
