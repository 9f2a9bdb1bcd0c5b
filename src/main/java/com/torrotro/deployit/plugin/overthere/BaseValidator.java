/*
 * Base for host validators that apply only to CIFS or SMB hosts. validate(ConfigurationItem)
 * filters the items and passes each qualifying host and its protocol to the subclass's abstract
 * validate.
 */
package com.torrotro.deployit.plugin.overthere;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationContext;
import com.torrotro.deployit.plugin.api.validation.Validator;
import com.torrotro.overthere.cifs.CifsConnectionType;

/** Checks the settings of Windows hosts (protocol cifs or smb) that have a connection type; other hosts pass. */
abstract class BaseValidator implements Validator<ConfigurationItem> {
    @Override
    public void validate(ConfigurationItem value, ValidationContext context) {
        // An item without a protocol property gets null, which matches neither protocol, so it
        // passes.
        String protocol = value.hasProperty("protocol") ? value.getProperty("protocol") : null;
        // All conditions must hold: the item is a Host, its protocol is cifs or smb, and its
        // connectionType holds a CifsConnectionType. Otherwise the method returns without
        // reporting anything.
        if (value instanceof Host && ("cifs".equals(protocol) || "smb".equals(protocol))
                && value.hasProperty("connectionType") && value.getProperty("connectionType") instanceof CifsConnectionType) {
            validate((Host) value, context, protocol);
        }
    }

    protected abstract void validate(Host value, ValidationContext context, String protocol);
}
