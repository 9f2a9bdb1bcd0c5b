// Stand-in for com.torrotro.xlplatform.security.dto.PasswordValidationResult of the maker's xl-platform
// library: one password rule's message and whether the password passes it.
package com.torrotro.xlplatform.security.dto;

public class PasswordValidationResult {
    private final String message;
    private final boolean valid;

    public PasswordValidationResult(String message, boolean valid) {
        this.message = message;
        this.valid = valid;
    }

    public String getMessage() { return message; }
    public boolean isValid() { return valid; }
}
