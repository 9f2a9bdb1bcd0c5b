package com.torrotro.deployit.service.validation;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Validates configuration items against their type: errors refuse the items, warnings (input hints)
 * travel back with them.
 */
@Component
public class Validator {

    /** Every message of the CI's type rules; the children are not checked. */
    public List<ValidationMessage> validate(ConfigurationItem ci, ConfigurationItem... children) {
        return validate(ci, Arrays.asList(children));
    }

    public List<ValidationMessage> validate(ConfigurationItem ci, List<ConfigurationItem> children) {
        return DescriptorRegistry.getDescriptor(ci.getType()).validate(ci);
    }

    /** Refuses the CI when its type finds errors in it; they are added to its validation messages. */
    public void validateCi(ConfigurationItem ci) {
        validateCis(Collections.singletonList(ci));
    }

    public void validateCis(Collection<? extends ConfigurationItem> cis) {
        List<ConfigurationItem> failed = new ArrayList<>();
        for (ConfigurationItem ci : cis) {
            List<ValidationMessage> errors = ofLevel(ci, ValidationMessage.Level.ERROR);
            if (!errors.isEmpty()) {
                ci.get$validationMessages().addAll(errors);
                failed.add(ci);
            }
        }
        if (!failed.isEmpty()) {
            throw new ValidationsFailedException(failed);
        }
    }

    /** The warnings of the CI's type rules, which do not stop it from being stored. */
    public List<ValidationMessage> validateInputHint(ConfigurationItem ci) {
        return ofLevel(ci, ValidationMessage.Level.WARNING);
    }

    private List<ValidationMessage> ofLevel(ConfigurationItem ci, ValidationMessage.Level level) {
        return validate(ci).stream().filter(m -> m.getLevel() == level).collect(Collectors.toList());
    }

    /** CIs that did not pass, each carrying its messages. */
    @HttpResponseCodeResult(statusCode = 400)
    public static class ValidationsFailedException extends DeployitException {
        public ValidationsFailedException(ConfigurationItem ci) {
            this(Collections.singletonList(ci));
        }

        public ValidationsFailedException(List<ConfigurationItem> cis) {
            super("Validation failed: %s", cis.stream()
                    .flatMap(ci -> ci.get$validationMessages().stream().map(m -> "[" + ci.getId() + "] " + m.getPropertyName() + ": " + m.getMessage()))
                    .collect(Collectors.joining("; ")));
        }
    }
}
