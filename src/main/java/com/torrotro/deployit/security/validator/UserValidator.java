package com.torrotro.deployit.security.validator;

import com.torrotro.deployit.core.config.SecretComplexityConfiguration;
import com.torrotro.deployit.engine.api.security.User;
import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;
import com.torrotro.xlplatform.security.dto.PasswordValidationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks the fields of a user sent over REST: a password is required and must pass the password rules
 * (deploy.secret-complexity: pairs of pattern and message), profile fields fit their columns, an email
 * looks like one. A field that fails is refused with 400.
 */
@Component
public class UserValidator {
    static final int MAX_LENGTH = 255;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    @Autowired(required = false)
    private SecretComplexityConfiguration secretComplexity;

    public void check(User user) {
        checkPassword(user);
    }

    public void checkPassword(User user) {
        if (user.getPassword() == null || user.getPassword().isEmpty()) {
            throw new InvalidUserException("Password is mandatory");
        }
        for (PasswordValidationResult result : validatePassword(user.getPassword())) {
            if (!result.isValid()) {
                throw new InvalidUserException(result.getMessage());
            }
        }
    }

    public void checkMaxLength(String value, String field) {
        if (value.length() > MAX_LENGTH) {
            throw new InvalidUserException("The " + field + " is longer than " + MAX_LENGTH + " characters");
        }
    }

    public void checkIsValidEmail(String email) {
        if (!EMAIL.matcher(email).matches()) {
            throw new InvalidUserException("[" + email + "] is not a valid email address");
        }
    }

    /** The result of each password rule, in the order configured. */
    public List<PasswordValidationResult> validatePassword(String password) {
        List<PasswordValidationResult> results = new ArrayList<>();
        List<String> rules = secretComplexity == null ? List.of() : secretComplexity.getRegexValidations();
        for (int i = 0; i + 1 < rules.size(); i += 2) {
            results.add(new PasswordValidationResult(rules.get(i + 1), Pattern.compile(rules.get(i)).matcher(password).matches()));
        }
        return results;
    }

    @HttpResponseCodeResult(statusCode = 400)
    public static class InvalidUserException extends DeployitException {
        public InvalidUserException(String message) {
            super("%s", message);
        }
    }
}
