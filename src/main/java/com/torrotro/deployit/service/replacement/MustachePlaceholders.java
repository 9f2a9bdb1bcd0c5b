package com.torrotro.deployit.service.replacement;

import com.samskivert.mustache.Mustache;

/**
 * The Mustache set-up shared by placeholder scanning and replacement: values are written as they are
 * (no HTML escaping) and a dotted name such as {{db.url}} is looked up as one key.
 */
public final class MustachePlaceholders {
    private MustachePlaceholders() {
    }

    public static Mustache.Compiler newMustacheCompiler() {
        return Mustache.compiler().escapeHTML(false);
    }
}
