/*
 * Keeps one FreeMarker Configuration for the whole process, built on first use, and uses it to
 * resolve strings that contain ${ or <#if against a context object. Each other resolveExpression
 * overload ends in the single-string form, which parses the text as a throwaway template and
 * renders it over the context after script sanitizers are added. The List and Set forms split each
 * rendered value on unescaped commas. The Map form resolves its entries lazily against the merged
 * context and the other entries.
 */
package com.torrotro.deployit.plugin.generic.freemarker;

import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.overthere.RuntimeIOException;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationHolder {

    private static final AtomicReference<Configuration> holder = new AtomicReference<Configuration>();
    private static final String EXPRESSION_TOKEN = "${";
    private static final String EXPRESSION_IF_TOKEN = "<#if";

    /**
     * Splits on commas not preceded by a backslash, trims each piece and drops empty ones: a,
     * b\,c,,d gives a, b\,c and d.
     */
    public static final Splitter RESOLVED_STRING_COLLECTION_SPLITTER = Splitter.onPattern("(?<!\\\\)" + ",").omitEmptyStrings().trimResults();

    public static Configuration getConfiguration() {
        // Two threads may both build a Configuration; compareAndSet keeps whichever was stored
        // first, and the other thread drops its own and uses that one.
        Configuration conf = holder.get();
        if (conf == null) {
            conf = init();
            if (!holder.compareAndSet(null, conf)) {
                conf = holder.get();
            }
        }
        return conf;
    }

    public static List<String> resolveExpression(List<String> expressions, Object context) {
        return resolveExpression(expressions, context, false);
    }

    public static List<String> resolveExpression(List<String> expressions, Object context, boolean maskPasswords) {
        return transformCollectionByResolvingExpression(expressions, context, Lists.<String>newArrayList(), maskPasswords);
    }

    public static Set<String> resolveExpression(Set<String> expressions, Object context) {
        return resolveExpression(expressions, context, false);
    }

    public static Set<String> resolveExpression(Set<String> expressions, Object context, boolean maskPasswords) {
        return transformCollectionByResolvingExpression(expressions, context, Sets.<String>newHashSet(), maskPasswords);
    }

    private static <T extends Collection<String>> T transformCollectionByResolvingExpression(T expressions, Object context, T collector, boolean maskPasswords) {
        // A null input collection yields the empty collector. A List collector keeps order and
        // duplicates, while a Set collector drops duplicates.
        if (expressions == null) {
            return collector;
        } else {
            // restore escaped commas
            final Function<String, String> restoreEscapedComma = new Function<String, String>() {
                @Override
                public String apply(String input) {
                    if (input != null) {
                        // Turns escaped pieces back into literal commas, so b\,c becomes b,c.
                        return input.replace("\\,", ",");
                    }
                    return null;
                }
            };

            // post-resolution split on comma with comma escaping
            for (String expression : expressions) {
                String resolvedValueWithPotentialCommonSeparators = resolveExpression(expression, context, maskPasswords);
                Iterable<String> resolvedValues = RESOLVED_STRING_COLLECTION_SPLITTER.split(resolvedValueWithPotentialCommonSeparators);

                // empty values have already been dropped by the splitter
                Iterable<String> resolvedValuesWithRestoredCommas = Iterables.transform(resolvedValues, restoreEscapedComma);
                Iterables.addAll(collector, resolvedValuesWithRestoredCommas);
            }

            return collector;
        }
    }

    public static Map<String, String> resolveExpression(Map<String, String> expressions, final Map<String, Object> context) {
        return resolveExpression(expressions, context, false);
    }

    public static Map<String, String> resolveExpression(Map<String, String> expressions, final Map<String, Object> context, final boolean maskPasswords) {
        if (expressions == null) {
            expressions = Maps.newHashMap();
        }
        // Entries of expressions override context entries with the same key, so one expression can
        // refer to another by its key.
        final Map<String, Object> contextWithExpressions = Maps.newHashMap(context);
        contextWithExpressions.putAll(expressions);
        // The returned map is a lazy view, so every read resolves the value again. Resolution
        // repeats until no token is left, the value stops changing, or one pass per context entry
        // has run, which also resolves a reference whose value itself holds an expression.
        return Maps.transformValues(expressions, new Function<String,String>() {
            @Override
            public String apply(String input) {
                String result = input;
                int passes = 0;
                // The counter allows at most size + 1 resolutions, so three merged entries give up
                // to four. For a = ${b}, b = ${c} and c = x, reading a yields ${c} and then x, and
                // the loop stops after two passes.
                while (isResolvable(result) && passes++ <= contextWithExpressions.size()) {
                    String next = resolveExpression(result, contextWithExpressions, maskPasswords);
                    if (next.equals(result)) {
                        break;
                    }
                    result = next;
                }
                return result;
            }
        });
    }

    public static String resolveExpression(String expression, Object context) {
        return resolveExpression(expression, context, false);
    }

    public static String resolveExpression(String expression, Object context, boolean maskPasswords) {
        // Strings without either token, null included, come back unchanged without reaching
        // FreeMarker.
        if (!isResolvable(expression)) {
            return expression;
        }

        Configuration cfg = getConfiguration();

        try {
            logger.trace("Resolving expression {}.", expression);
            // A fresh template is parsed on every call; only the cached configuration is shared.
            Template template = new Template("expression", new StringReader(expression), cfg);
            // Without the flag, the template keeps the configuration's default
            // CiAwareObjectWrapper set in init.
            if (maskPasswords) {
                template.setObjectWrapper(new CiAwareObjectWrapper(null, true));
            }
            StringWriter sw = new StringWriter();
            template.process(OSScriptSanitizerWrapper.addScriptSanitizers(context), sw);
            return sw.toString();
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        } catch (TemplateException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean isResolvable(String expression) {
        // Only these two tokens are tested, so text that uses only other FreeMarker syntax is
        // returned as is.
        return expression != null && (expression.contains(EXPRESSION_TOKEN) || expression.contains(EXPRESSION_IF_TOKEN));
    }

    private static Configuration init() {
        Configuration conf = new Configuration();
        conf.setNumberFormat("computer"); // force use of computer - format over freemarkers default locale-based.
        // Templates requested by name through this configuration are loaded by
        // ClasspathTemplateLoader.
        conf.setTemplateLoader(new ClasspathTemplateLoader());
        conf.setObjectWrapper(new CiAwareObjectWrapper());
        return conf;
    }

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationHolder.class);

}
