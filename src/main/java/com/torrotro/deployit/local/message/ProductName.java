package com.torrotro.deployit.local.message;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** A product whose user messages come from its own bundle (messages_&lt;product&gt;.properties beside this class). */
public enum ProductName {
    DEPLOY("deploy");

    private final String bundle;

    ProductName(String name) {
        this.bundle = ProductName.class.getPackageName() + ".messages_" + name;
    }

    /** The message under the key, its {0}, {1}, … filled with the arguments; the key itself when the bundle has none. */
    public String getMessage(String key, Object... args) {
        try {
            return MessageFormat.format(ResourceBundle.getBundle(bundle).getString(key), args);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
