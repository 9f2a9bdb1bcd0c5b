/*
 * String helpers for quoting and joining: getQuotedString wraps a value in double quotes when it
 * holds a space or a quote character, and join converts each element with a Transformer before
 * joining the results.
 */
package com.torrotro.deployit.util;

import java.util.Collection;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.iterators.TransformIterator;
import org.apache.commons.lang.StringUtils;

public class ExtendedStringUtils {

    public static final String DEFAULT_JOIN_SEPARATOR = ",";

    public static String getQuotedString(String str) {
        // Null and "" both give ""; e.g. "my dir" becomes "\"my dir\"", and quotes already inside
        // the value are left as they are.
        if (StringUtils.isEmpty(str))
            return "";
        else if (StringUtils.containsAny(str, " '\""))
            return '"' + str + '"';
        else
            return str;
    }

    public static <T> String join(Collection<T> collection, Transformer toStringGenerator) {
        return join(collection, toStringGenerator, DEFAULT_JOIN_SEPARATOR);
    }

    public static <T> String join(Collection<T> collection, Transformer toStringGenerator, String separator) {
        // The transformer is applied as the iterator advances; the default separator is a comma
        // with no space.
        return StringUtils.join(new TransformIterator(collection.iterator(), toStringGenerator), separator);
    }
}
