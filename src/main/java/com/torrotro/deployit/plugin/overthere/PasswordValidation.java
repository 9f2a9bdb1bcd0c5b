/*
 * Provides a host validator that rejects single and double quotes in the password of WinRM native
 * CIFS hosts. It takes the password from the host's linked credentials when they are set, and from
 * the host's own password property otherwise.
 */
package com.torrotro.deployit.plugin.overthere;

import com.torrotro.deployit.plugin.api.validation.ValidationContext;
import com.torrotro.deployit.plugin.credentials.HostCredentials;
import com.torrotro.overthere.cifs.CifsConnectionType;

public final class PasswordValidation {
    private PasswordValidation() {
    }

    public static class Validator extends BaseValidator {
        @Override
        protected void validate(Host value, ValidationContext context, String protocol) {
            CifsConnectionType connectionType = (CifsConnectionType) value.getProperty("connectionType");
            HostCredentials hostCredentials = (HostCredentials) value.getProperty("credentials");
            // Set credentials win even when their password is null, and a null password skips the
            // quote check.
            String password = hostCredentials != null ? hostCredentials.getPassword() : (String)value.getProperty("password");

            switch (connectionType) {
                case WINRM_NATIVE:
                    if (password != null && (password.indexOf('\'') != -1 || password.indexOf('\"') != -1)) {
                        context.error("%s/%s host [%s] cannot have a password with a single quote (') or a double quote (\").",
                                protocol, connectionType, value.getId());
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
