package com.torrotro.deployit.plugin.stitch.model.ci.validation;

import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.validation.ApplicableTo;
import com.torrotro.deployit.plugin.api.validation.Rule;
import com.torrotro.deployit.plugin.stitch.model.ci.RegexValidator;

import java.lang.annotation.*;

/** The string property holds a regular expression that compiles. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Rule(clazz = RegexValidator.class, type = "regexString")
@ApplicableTo(PropertyKind.STRING)
public @interface RegexString {
}
