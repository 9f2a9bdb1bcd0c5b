package com.torrotro.deployit.plugin.stitch.model.ci.validation;

import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.validation.ApplicableTo;
import com.torrotro.deployit.plugin.api.validation.Rule;
import com.torrotro.deployit.plugin.stitch.model.ci.GitUrlValidator;

import java.lang.annotation.*;

/** The string property holds a Git repository URL (git, ssh, http(s) or user@host:path). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Rule(clazz = GitUrlValidator.class, type = "gitUrl")
@ApplicableTo(PropertyKind.STRING)
public @interface GitUrl {
}
