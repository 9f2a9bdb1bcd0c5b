package com.torrotro.xltest.domain;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.google.common.base.Preconditions.checkArgument;

/** Who asks for a licence: name, company and e-mail address from the registration form, all required. */
public class RegistrationInfo {
    private final Map<String, String> fields = new LinkedHashMap<>();

    private RegistrationInfo() {
    }

    /** A null form throws NullPointerException; a missing or blank field, or an address without '@', IllegalArgumentException. */
    public static RegistrationInfo fromRegistrationForm(Map<String, Object> form) {
        RegistrationInfo info = new RegistrationInfo();
        for (String key : new String[]{"name", "company", "email"}) {
            Object value = form.get(key);
            checkArgument(value instanceof String && !((String) value).trim().isEmpty(), "Missing %s", key);
            info.fields.put(key, ((String) value).trim());
        }
        checkArgument(info.fields.get("email").contains("@"), "Invalid e-mail address");
        return info;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
