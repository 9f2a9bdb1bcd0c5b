package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.*;

/** Type-level information about a configuration item class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface Metadata {
    String description() default "";

    ConfigurationItemRoot root() default ConfigurationItemRoot.NESTED;

    /** A virtual type cannot be instantiated; it only serves as a supertype. */
    boolean virtual() default false;

    boolean inspectable() default false;

    boolean versioned() default true;

    /** The repository root a CI of the type lives under; NESTED ones live under another CI. */
    enum ConfigurationItemRoot {
        APPLICATIONS("Applications"), ENVIRONMENTS("Environments"), INFRASTRUCTURE("Infrastructure"),
        CONFIGURATION("Configuration"), NESTED(null);

        private final String rootNodeName;

        ConfigurationItemRoot(String rootNodeName) {
            this.rootNodeName = rootNodeName;
        }

        public String getRootNodeName() {
            return rootNodeName;
        }
    }
}
