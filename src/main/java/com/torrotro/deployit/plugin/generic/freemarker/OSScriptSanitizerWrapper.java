/*
 * Copies a map of template variables and adds two quoting functions to the copy. A context that is
 * not a Map is returned unchanged. Each function takes exactly one argument.
 */
package com.torrotro.deployit.plugin.generic.freemarker;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Adds to a template's variables the functions that quote a value for a script:
 * sanitizeForUnix (single quotes) and sanitizeForWindows (cmd carets).
 */
public final class OSScriptSanitizerWrapper {
    private OSScriptSanitizerWrapper() {
    }

    @SuppressWarnings("unchecked")
    public static Object addScriptSanitizers(Object context) {
        if (!(context instanceof Map)) {
            return context;
        }
        // Working on a copy leaves the caller's map untouched. putIfAbsent keeps any variable the
        // caller already gave under these names.
        Map<String, Object> vars = new HashMap<>((Map<String, Object>) context);
        // Each single quote closes the quoting, adds an escaped quote and reopens it. For example,
        // it's becomes 'it'\''s'.
        vars.putIfAbsent("sanitizeForUnix", function(s -> "'" + s.replace("'", "'\\''") + "'"));
        // Each listed cmd metacharacter gets a caret in front of it. For example, a&b becomes a^&b
        // and 50% becomes 50^%.
        vars.putIfAbsent("sanitizeForWindows", function(s -> s.replaceAll("([\\^&|<>()%!\"])", "^$1")));
        return vars;
    }

    private static TemplateMethodModelEx function(UnaryOperator<String> f) {
        return (List args) -> {
            if (args.size() != 1) throw new TemplateModelException("One argument expected");
            // The argument is turned into text with String.valueOf. Zero or several arguments
            // raise a TemplateModelException.
            return f.apply(String.valueOf(args.get(0)));
        };
    }
}
