/*
 * Validates a configuration item by looking up the descriptor registered for its type and
 * returning that descriptor's validation messages.
 */
package com.torrotro.deployit.service.validation;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Validates a ConfigurationItem.
 */
@Component
public class Validator {

    public List<ValidationMessage> validate(ConfigurationItem ci, ConfigurationItem... children) {
        // The varargs form wraps the children in a list and delegates to the list overload.
        return validate(ci, Lists.newArrayList(children));
    }

    public List<ValidationMessage> validate(ConfigurationItem ci, List<ConfigurationItem> children) {
        return DescriptorRegistry.getDescriptor(ci.getType()).validate(ci);
    }
}
