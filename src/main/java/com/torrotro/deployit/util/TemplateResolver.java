/*
 * Replaces placeholders in template strings with values from a case-insensitive variable map,
 * built either from a given map or by introspecting context objects as JavaBeans.
 * contextToVariables reads each object's writable properties, plus label and description, through
 * their getters and stores each non-null value under "simplename.property" for every class from
 * the object's runtime class up to the getter's declaring class. Strict resolution throws on a
 * blank or unknown placeholder, while lenient resolution leaves unknown placeholders as written.
 * With the NONE format, every key is instead replaced wherever it occurs as literal text.
 */
package com.torrotro.deployit.util;

import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.ci.artifact.mapping.PlaceholderFormat;
import com.torrotro.deployit.mapper.Pair;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TemplateResolver {
    public static final String PROPERTY_SEPERATOR = ".";
    /**
     * Keys are held lower-cased so that placeholder lookups ignore case; the NONE format also
     * keeps each key in its original spelling.
     */
    private Map<String, String> variables = new HashMap<String, String>();
    private PlaceholderFormat placeholderFormat;

    public TemplateResolver(Collection<Object> context) {
        this(contextToVariables(context), PlaceholderFormat.SPRING);
    }

    public TemplateResolver(Map<String, String> variables) {
        this(variables, PlaceholderFormat.SPRING);
    }

    public TemplateResolver(Collection<Object> context, PlaceholderFormat placeholderFormat) {
        this(contextToVariables(context), placeholderFormat);
    }

    public TemplateResolver(Map<String, String> variables, PlaceholderFormat placeholderFormat) {
        this.placeholderFormat = placeholderFormat;
        for (Map.Entry<String, String> each : variables.entrySet()) {
            if (each.getKey() != null) {
                String key = each.getKey();
                // resolveWithNone matches raw text, so the original spelling must stay as a key.
                // For example, "Host.Name" is stored as both "Host.Name" and "host.name", and
                // either spelling in a template is replaced.
                if (placeholderFormat.equals(PlaceholderFormat.NONE)) {
                    this.variables.put(key, each.getValue());
                }
                this.variables.put(key.toLowerCase(), each.getValue());
            }
        }
    }

    public String resolveLenient(String template) {
        if (placeholderFormat.equals(PlaceholderFormat.NONE)) {
            return resolveWithNone(template);
        }
        return resolveInternal(template, false);
    }

    public String resolveStrict(String template) {
        if (placeholderFormat.equals(PlaceholderFormat.NONE)) {
            return resolveWithNone(template);
        }
        return resolveInternal(template, true);
    }

    private String resolveWithNone(String template) {
        String resolved = template;
        // Keys are applied in HashMap iteration order, which is unspecified, and text inserted by
        // one replacement can be matched by a later key.
        for (Map.Entry<String, String> each : variables.entrySet()) {
            resolved = StringUtils.replace(resolved, each.getKey(), each.getValue());
        }
        return resolved;
    }

    private String resolveInternal(String template, boolean strict) {
        if (template == null) {
            return null;
        }

        StringBuilder value = new StringBuilder();
        String t = template;
        while (t.length() > 0) {
            int startIndex = t.indexOf(placeholderFormat.getPrefix());
            if (startIndex == -1) {
                value.append(t);
                t = "";
            } else {
                // The search for the postfix starts one character after the prefix start, not
                // after the whole prefix.
                int endIndex = t.indexOf(placeholderFormat.getPostfix(), startIndex + 1);
                if (endIndex == -1) {
                    value.append(t);
                    t = "";
                } else {
                    // The placeholder name is lower-cased before lookup, so "Host.Name" between
                    // prefix and postfix finds the entry "host.name".
                    String propertyToLookFor = t.substring(startIndex + placeholderFormat.getPrefix().length(), endIndex);
                    String propertyValue = variables.get(propertyToLookFor.toLowerCase());

                    // isBlank is true for null, empty and whitespace-only values, so strict mode
                    // rejects both an unknown name and a key mapped to a blank value.
                    if (strict && StringUtils.isBlank(propertyValue)) {
                        throw new ResolutionException("Cannot resolve template \"" + template + "\"  because template variable " + propertyToLookFor + " has no value");
                    }

                    // In lenient mode only a missing key keeps the placeholder as written; a key
                    // that is present with a blank value is still substituted.
                    if (StringUtils.isBlank(propertyValue) && !variables.containsKey(propertyToLookFor.toLowerCase())) {
                        // The placeholder is copied verbatim and scanning resumes after it, so the
                        // loop advances and never re-examines the same placeholder.
                        String beforeAndIncludingPlaceholder = t.substring(0, endIndex + 1);
                        String afterPlaceholder = t.substring(endIndex + 1);
                        value.append(beforeAndIncludingPlaceholder);
                        t = afterPlaceholder;
                    } else {
                        String beforePlaceholder = t.substring(0, startIndex);
                        String afterPlaceholder = t.substring(endIndex + 1);
                        value.append(beforePlaceholder);
                        value.append(propertyValue);

                        t = afterPlaceholder;
                    }
                }
            }
        }

        return value.toString();
    }

    /**
     * Null elements are skipped. When two objects produce the same key, the later object's value
     * overwrites the earlier one.
     */
    public static Map<String, String> contextToVariables(Collection<? extends Object> context) {
        Map<String, String> properties = new HashMap<String, String>();

        for (Object each : context) {
            if (each != null) {
                List<String> readableFields = getExposedProperties(each);
                for (String fieldName : readableFields) {
                    Pair<List<String>, Object> res = getValueWithSimpleName(each, fieldName);
                    if (res != null) {
                        Object fieldValue = res.getSecond();
                        if (fieldValue != null) {
                            List<String> classnames = res.getFirst();
                            for (String classname : classnames) {
                                // For example, if Child extends Base and getPort is declared in
                                // Base and returns 80, this loop stores "child.port" and
                                // "base.port", both mapped to "80".
                                properties.put(classname.toLowerCase() + PROPERTY_SEPERATOR + fieldName.toLowerCase(), fieldValue.toString());
                            }
                        }
                    }
                }
            }
        }

        return properties;
    }

    private static BeanInfo getBeanInfo(Object detailsObject) {
        BeanInfo beanInfo = null;
        try {
            beanInfo = Introspector.getBeanInfo(detailsObject.getClass());
        } catch (IntrospectionException e) {
            // The checked introspection failure is rethrown unchecked, so callers of the static
            // helpers do not have to declare it.
            throw new RuntimeException("Unable to introspect object " + detailsObject, e);
        }
        return beanInfo;
    }

    public static List<String> getExposedProperties(Object detailsObject) {
        return getExposedProperties(getBeanInfo(detailsObject));
    }

    private static List<String> getExposedProperties(BeanInfo beanInfo) {
        List<String> properties = new ArrayList<String>();
        PropertyDescriptor[] javaBeanDescriptor = beanInfo.getPropertyDescriptors();

        for (int i = 0; i < javaBeanDescriptor.length; i++) {
            PropertyDescriptor beanDescriptor = javaBeanDescriptor[i];
            boolean isWriteAble = beanDescriptor.getWriteMethod() != null;
            String property = beanDescriptor.getName();
            // Only properties with a setter count, minus the excluded names, and each name is
            // lower-cased to match the lower-cased keys later built from it.
            if (isWriteAble && !property.equals("id") && !property.equals("class") && !property.equals("groupRevision") && !property.equals("handle") && !property.equals("revision") && !property.equals("typeDescriptor") && !property.equals("type")) {
                properties.add(beanDescriptor.getName().toLowerCase());
            }
        }

        // label and description are added whether or not they are writable. If the object has no
        // such property, getValueWithSimpleName returns null and the caller skips it.
        properties.add("label");
        properties.add("description");

        return properties;
    }

    /**
     * Gets the value of the named property through the read methods known to the bean info,
     * together with the simple names of the classes from the object's class up to the declaring class.
     */
    public static Pair<List<String>, Object> getValueWithSimpleName(Object anObject, String fieldName) {
        BeanInfo beanInfo = getBeanInfo(anObject);
        for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
            String name = descriptor.getName();
            // The match ignores case because the names passed in were lower-cased by
            // getExposedProperties.
            if (name.equalsIgnoreCase(fieldName)) {
                Method readMethod = descriptor.getReadMethod();
                try {
                    if (readMethod == null) {
                        // A property without a getter is passed over, so a write-only property
                        // ends with a null result.
                        continue;
                    }
                    Class<?> currentClazz = anObject.getClass();
                    Class<?> clazz = readMethod.getDeclaringClass();

                    Object value = readMethod.invoke(anObject, (Object[]) null);
                    List<String> classNames = makeClassNames(currentClazz, clazz);

                    return new Pair<List<String>, Object>(classNames, value);
                } catch (Throwable exc) {
                    throw new RuntimeException("Could not get value for "
                            + anObject.getClass() + "." + fieldName, exc);
                }
            }
        }
        return null;
    }

    private static List<String> makeClassNames(Class<?> currentClazz, Class<?> clazz) {
        List<String> classNames = new ArrayList<String>();
        // The walk compares Class references, climbing one superclass at a time until it reaches
        // the class that declares the getter. For Child extends Base with the getter in Base, the
        // result is [Child, Base].
        while (currentClazz != clazz) {
            classNames.add(currentClazz.getSimpleName());
            currentClazz = currentClazz.getSuperclass(); //go up to the parent with the property
        }
        classNames.add(currentClazz.getSimpleName());

        return classNames;
    }
}
