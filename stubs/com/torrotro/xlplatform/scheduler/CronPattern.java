// Stand-in for the platform library's CronPattern validation (com.torrotro.xlplatform.scheduler), written from its callers.
package com.torrotro.xlplatform.scheduler;

import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.validation.ApplicableTo;
import com.torrotro.deployit.plugin.api.validation.Rule;
import com.torrotro.deployit.plugin.api.validation.ValidationContext;
import org.springframework.scheduling.support.CronExpression;

import java.lang.annotation.*;

/** A string property holding a six-field cron pattern (second minute hour day month weekday); empty is allowed. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Rule(clazz = CronPattern.Validator.class, type = "cronPattern")
@ApplicableTo(PropertyKind.STRING)
public @interface CronPattern {

    class Validator implements com.torrotro.deployit.plugin.api.validation.Validator<String> {
        @Override
        public void validate(String value, ValidationContext context) {
            if (value != null && !value.isEmpty() && !CronExpression.isValidExpression(value)) {
                context.error("Cron pattern [%s] is invalid.", value);
            }
        }
    }
}
