package com.torrotro.deployit.plugin.overthere;

import com.torrotro.deployit.plugin.api.validation.ValidationContext;
import com.torrotro.deployit.plugin.credentials.HostCredentials;
import com.torrotro.overthere.cifs.CifsConnectionType;

public final class UsernameValidation {
    private UsernameValidation() {
    }

    public static class Validator extends BaseValidator {
        @Override
        protected void validate(Host value, ValidationContext context, String protocol) {
            CifsConnectionType connectionType = (CifsConnectionType) value.getProperty("connectionType");
            HostCredentials hostCredentials = (HostCredentials) value.getProperty("credentials");
            // Set credentials take precedence even when their username is null, which then skips
            // both checks.
            String username = hostCredentials != null ? hostCredentials.getUsername() : (String) value.getProperty("username");

            switch (connectionType) {
            case TELNET:
                if (username != null && username.contains("@")) {
                    context.error("%s/Telnet host [%s] cannot have a new-style domain username (%s).",
                            protocol, value.getId(), username);
                }
                break;
            case WINRM_INTERNAL:
                if (username != null && username.contains("\\")) {
                    context.error("%s/%s host [%s] cannot have an old-style domain username (%s).",
                            protocol, connectionType, value.getId(), username);
                }
                break;
            // Other connection types accept either username form.
            default:
                break;
            }
        }
    }
}
