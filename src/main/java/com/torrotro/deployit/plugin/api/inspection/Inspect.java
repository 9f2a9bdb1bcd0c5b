package com.torrotro.deployit.plugin.api.inspection;

import java.lang.annotation.*;

/** Marks the method of an inspectable type that adds the inspection steps to an InspectionContext. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Inspect {
}
