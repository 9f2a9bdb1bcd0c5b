package com.torrotro.deployit.booter.local;

import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;
import com.torrotro.deployit.plugin.api.validation.Rule;
import com.torrotro.deployit.plugin.api.validation.Validator;
import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ResolvableType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.*;
import java.net.URL;
import java.util.*;

/**
 * Boots the type system: registers a descriptor in the {@link DescriptorRegistry} for every configuration item
 * class on the classpath (read from its @Metadata and @Property annotations), then for every type and type
 * modification in the {@value #TYPE_DEFINITIONS} resources, then applies the type defaults file (the global
 * context, see {@link GlobalContextManager}).
 * <p>
 * A type definition resource looks like:
 * <pre>
 * &lt;synthetic&gt;
 *   &lt;type type="x.Server" extends="udm.BaseContainer" root="INFRASTRUCTURE" virtual="false" description="..."&gt;
 *     &lt;property name="port" kind="integer" required="false" default="80"&gt;&lt;rule type="range" maximum="65535"/&gt;&lt;/property&gt;
 *   &lt;/type&gt;
 *   &lt;type-modification type="udm.Environment"&gt;&lt;property name="owner" required="false"/&gt;&lt;/type-modification&gt;
 * &lt;/synthetic&gt;
 * </pre>
 * Property attributes: name, kind (a PropertyKind, any case), required, hidden, password, as-containment,
 * transient, readonly, aliases (comma-separated), label, description, category, default, size, referenced-type, enum-class or enum-values
 * (comma-separated). A rule names a @Rule annotation by its type, or a Validator by its class; its other attributes
 * set the validator's fields of the same name. A type may also give deployable-type and container-type.
 * A type or type modification declares a control task delegated to a static {@link Delegate} method with
 * {@code <method name="..." delegate="..." label="..." description="..." parameters-type="..."/>}; the method gets the
 * item, the task's name, the element's other attributes and (when it takes them) the parameters.
 */
public class LocalBooter {
    public static final String TYPE_DEFINITIONS = "synthetic.xml";
    private static final Logger logger = LoggerFactory.getLogger(LocalBooter.class);
    private static boolean booted;

    public static void boot() {
        boot(null);
    }

    /** Boots once; later calls do nothing. */
    public static synchronized void boot(File typeDefaults) {
        if (!booted) {
            reboot(typeDefaults, new GlobalContextManager());
        }
    }

    public static void bootWithoutGlobalContext() {
        boot(null);
    }

    /** Boots again, from a new scan of the classpath (plugins may have changed), with the given global context. */
    public static synchronized void reboot(File typeDefaults, GlobalContextManager globalContextManager) {
        ReflectionsHolder.reset();
        init();
        globalContextManager.apply(typeDefaults);
        booted = true;
    }

    private static void init() {
        DescriptorRegistry.clear();
        Map<Class<?>, LocalDescriptor> classes = new HashMap<>();
        describe(ConfigurationItem.class, classes);
        for (Class<?> c : ReflectionsHolder.getSubTypesOf(ConfigurationItem.class)) {
            try {
                describe(c, classes);
            } catch (LinkageError e) {
                // A plugin class that needs a library missing from the classpath gives no type.
                logger.warn("Skipped configuration item class {}: {}", c.getName(), e.toString());
            }
        }
        readTypeDefinitions();
        logger.info("Registered {} types", DescriptorRegistry.getDescriptors().size());
    }

    private static LocalDescriptor describe(Class<?> c, Map<Class<?>, LocalDescriptor> done) {
        if (done.containsKey(c)) {
            return done.get(c);
        }
        Prefix prefix = c.getPackage() == null ? null : c.getPackage().getAnnotation(Prefix.class);
        if (prefix == null || c.isAnonymousClass() || c.isLocalClass() || c.isSynthetic()) {
            done.put(c, null);
            return null;
        }
        Class<?> sup = c.getSuperclass();
        LocalDescriptor superDescriptor = sup != null && ConfigurationItem.class.isAssignableFrom(sup) ? describe(sup, done) : null;
        LocalDescriptor d = new LocalDescriptor(Type.valueOf(c), c, superDescriptor);
        done.put(c, d);
        Metadata metadata = c.getDeclaredAnnotation(Metadata.class);
        d.virtual = c.isInterface() || Modifier.isAbstract(c.getModifiers()) || metadata != null && metadata.virtual();
        if (metadata != null) {
            d.description = metadata.description();
            d.inspectable = metadata.inspectable();
            if (metadata.root() != ConfigurationItemRoot.NESTED) {
                d.root = metadata.root();
            }
        }
        TypeIcon icon = c.getDeclaredAnnotation(TypeIcon.class);
        if (icon != null) {
            d.icon = icon.value();
        }
        addInterfaces(c, d, done);
        if (Deployed.class.isAssignableFrom(c) && !c.isInterface()) {
            ResolvableType deployed = ResolvableType.forClass(c).as(Deployed.class);
            d.deployableType = typeOf(deployed.getGeneric(0).resolve());
            d.containerType = typeOf(deployed.getGeneric(1).resolve());
        }
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            boolean inherited = k != c && done.get(k) != null;
            for (Field f : k.getDeclaredFields()) {
                if (f.isAnnotationPresent(Property.class) && (!inherited || !(f.getGenericType() instanceof Class))
                        && !d.ownProperties.containsKey(f.getName())) {
                    LocalPropertyDescriptor pd = new LocalPropertyDescriptor(d, f, c);
                    pd.rules.addAll(rules(f.getAnnotations()));
                    d.ownProperties.put(f.getName(), pd);
                }
            }
        }
        d.typeRules.addAll(rules(c.getDeclaredAnnotations()));
        for (Method m : c.getDeclaredMethods()) {
            ControlTask task = m.getAnnotation(ControlTask.class);
            if (task != null) {
                d.ownControlTasks.put(m.getName(), controlTask(d, m.getName(), task.label(), task.description(), task.parameterType(), m, false, null, List.of()));
            }
        }
        DescriptorRegistry.register(d);
        return d;
    }

    private static void addInterfaces(Class<?> c, LocalDescriptor d, Map<Class<?>, LocalDescriptor> done) {
        for (Class<?> i : c.getInterfaces()) {
            if (ConfigurationItem.class.isAssignableFrom(i) && describe(i, done) != null) {
                d.interfaces.add(Type.valueOf(i));
                d.interfaces.addAll(done.get(i).interfaces);
            }
        }
    }

    /** The type of a class, or null for a class whose package has no @Prefix. */
    static Type typeOf(Class<?> c) {
        return c == null || c.getPackage().getAnnotation(Prefix.class) == null ? null : Type.valueOf(c);
    }

    /** The validators of the annotations that are @Rule annotations, each set from the annotation's values. */
    private static List<Validator<Object>> rules(Annotation[] annotations) {
        List<Validator<Object>> rules = new ArrayList<>();
        for (Annotation a : annotations) {
            Rule rule = a.annotationType().getAnnotation(Rule.class);
            if (rule != null) {
                Map<String, Object> values = new HashMap<>();
                try {
                    for (Method m : a.annotationType().getDeclaredMethods()) {
                        values.put(m.getName(), m.invoke(a));
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                rules.add(validator(rule.clazz(), values));
            }
        }
        return rules;
    }

    @SuppressWarnings("unchecked")
    private static Validator<Object> validator(Class<?> clazz, Map<String, ?> values) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object validator = constructor.newInstance();
            for (Class<?> k = clazz; k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    Object v = values.get(f.getName());
                    if (v != null && !Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        f.set(validator, v instanceof String && f.getType() != String.class ? convert((String) v, f.getType()) : v);
                    }
                }
            }
            return (Validator<Object>) validator;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the validator " + clazz.getName(), e);
        }
    }

    private static Object convert(String v, Class<?> to) {
        if (to == int.class || to == Integer.class) {
            return Integer.valueOf(v);
        }
        return to == boolean.class || to == Boolean.class ? Boolean.valueOf(v) : v;
    }

    /** A control task: the item's own method (not delegated), else a delegate method of the target (null: static). */
    private static MethodDescriptor controlTask(Descriptor d, String name, String label, String description, String parameterType,
                                                Method m, boolean delegated, Object target, List<Object> args) {
        m.setAccessible(true);
        return new MethodDescriptor() {
            public Descriptor getDeclaringDescriptor() {
                return d;
            }

            public String getName() {
                return name;
            }

            public String getLabel() {
                return label.isEmpty() ? name : label;
            }

            public String getDescription() {
                return description;
            }

            public Type getParameterObjectType() {
                return parameterType.isEmpty() ? null : Type.valueOf(parameterType);
            }

            public <T> T invoke(ConfigurationItem item) {
                return invoke(item, null);
            }

            /** The item's method gets the parameters; a delegate gets the item, the task's name, its arguments and the parameters. */
            @SuppressWarnings("unchecked")
            public <T> T invoke(ConfigurationItem item, Parameters parameters) {
                List<Object> all = new ArrayList<>(args);
                all.add(parameters);
                if (delegated) {
                    all.add(0, item);
                }
                try {
                    return (T) m.invoke(delegated ? target : item, all.subList(0, m.getParameterCount()).toArray());
                } catch (InvocationTargetException e) {
                    // the method's own refusal (e.g. a Checks argument error) goes out as it is
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException("Control task " + name + " failed", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /** A control task of a type definition's method element, delegated to the @Delegate method it names. */
    private static void defineMethod(LocalDescriptor d, Element e, Map<String, Method> delegates) {
        String name = e.getAttribute("name");
        Method m = delegates.get(e.getAttribute("delegate"));
        if (m == null) {
            throw new IllegalStateException("Control task " + name + " of " + d.getType() + ": no @Delegate " + e.getAttribute("delegate"));
        }
        Map<String, String> arguments = new HashMap<>();
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            arguments.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        List.of("name", "delegate", "label", "description", "parameters-type").forEach(arguments::remove);
        try {
            // a Scala object's method is called on the object when it has no static forwarder
            Object target = Modifier.isStatic(m.getModifiers()) ? null : m.getDeclaringClass().getField("MODULE$").get(null);
            d.ownControlTasks.put(name, controlTask(d, name, e.getAttribute("label"), e.getAttribute("description"),
                    e.getAttribute("parameters-type"), m, true, target, List.of(name, arguments)));
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException("Control task " + name + " of " + d.getType() + ": cannot call " + m, x);
        }
    }

    private static void readTypeDefinitions() {
        List<Element> types = new ArrayList<>();
        List<Element> modifications = new ArrayList<>();
        try {
            Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources(TYPE_DEFINITIONS);
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                try (InputStream in = url.openStream()) {
                    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                    types.addAll(children(root, "type"));
                    modifications.addAll(children(root, "type-modification"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the type definitions", e);
        }
        List<Element> methodHolders = new ArrayList<>(types);
        methodHolders.addAll(modifications);
        // A type can extend one defined later, so define in rounds until no type is left or none can be.
        for (boolean progress = true; progress && !types.isEmpty(); ) {
            progress = types.removeIf(t -> {
                Type sup = Type.valueOf(t.getAttribute("extends"));
                if (!DescriptorRegistry.exists(sup)) {
                    return false;
                }
                defineType(t, (LocalDescriptor) DescriptorRegistry.getDescriptor(sup));
                return true;
            });
        }
        if (!types.isEmpty()) {
            throw new IllegalStateException("Type " + types.get(0).getAttribute("type") + " extends an unknown type");
        }
        for (Element m : modifications) {
            LocalDescriptor d = (LocalDescriptor) DescriptorRegistry.getDescriptor(m.getAttribute("type"));
            children(m, "property").forEach(p -> defineProperty(d, p));
        }
        Map<String, Method> delegates = new HashMap<>();
        ReflectionsHolder.getMethodsAnnotatedWith(Delegate.class).forEach(m -> delegates.merge(m.getAnnotation(Delegate.class).name(), m,
                (a, b) -> Modifier.isStatic(a.getModifiers()) ? a : b));
        for (Element t : methodHolders) {
            children(t, "method").forEach(m -> defineMethod((LocalDescriptor) DescriptorRegistry.getDescriptor(t.getAttribute("type")), m, delegates));
        }
    }

    private static void defineType(Element t, LocalDescriptor sup) {
        LocalDescriptor d = new LocalDescriptor(Type.valueOf(t.getAttribute("type")), instantiable(sup.clazz), sup);
        d.virtual = Boolean.parseBoolean(t.getAttribute("virtual"));
        d.description = t.getAttribute("description");
        if (t.hasAttribute("root")) {
            d.root = ConfigurationItemRoot.valueOf(t.getAttribute("root").toUpperCase());
        }
        if (t.hasAttribute("deployable-type")) {
            d.deployableType = Type.valueOf(t.getAttribute("deployable-type"));
        }
        if (t.hasAttribute("container-type")) {
            d.containerType = Type.valueOf(t.getAttribute("container-type"));
        }
        DescriptorRegistry.register(d);
        children(t, "property").forEach(p -> defineProperty(d, p));
    }

    private static final Map<Class<?>, Class<?>> GENERATED = new HashMap<>();

    /**
     * The class the items of a type defined on the given class are made of: the class itself, or for an abstract
     * class (a virtual type) a concrete subclass generated in its package.
     */
    private static synchronized Class<?> instantiable(Class<?> c) {
        if (!Modifier.isAbstract(c.getModifiers()) || c.isInterface()) {
            return c;
        }
        return GENERATED.computeIfAbsent(c, k -> {
            try {
                return new ByteBuddy().subclass(k).make()
                        .load(k.getClassLoader(), ClassLoadingStrategy.UsingLookup.of(MethodHandles.privateLookupIn(k, MethodHandles.lookup())))
                        .getLoaded();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot define a subclass of " + k.getName(), e);
            }
        });
    }

    /** Adds a property to the descriptor, or changes the attributes given of one it has (own or inherited). */
    private static void defineProperty(LocalDescriptor d, Element p) {
        String name = p.getAttribute("name");
        LocalPropertyDescriptor existing = d.properties().get(name);
        LocalPropertyDescriptor pd;
        if (existing != null) {
            pd = existing.declaring == d ? existing : existing.copyFor(d);
        } else {
            String kind = p.hasAttribute("kind") ? p.getAttribute("kind") : "string";
            pd = new LocalPropertyDescriptor(d, name, PropertyKind.valueOf(kind.toUpperCase().replace('-', '_')));
        }
        d.ownProperties.put(name, pd);
        LocalDescriptor.changed();
        pd.required = bool(p, "required", pd.required);
        pd.hidden = bool(p, "hidden", pd.hidden);
        pd.password = bool(p, "password", pd.password);
        pd.asContainment = bool(p, "as-containment", pd.asContainment);
        pd.isTransient = bool(p, "transient", pd.isTransient);
        pd.readonly = bool(p, "readonly", pd.readonly);
        pd.label = p.hasAttribute("label") ? p.getAttribute("label") : pd.label;
        pd.description = p.hasAttribute("description") ? p.getAttribute("description") : pd.description;
        pd.category = p.hasAttribute("category") ? p.getAttribute("category") : pd.category;
        pd.defaultValue = p.hasAttribute("default") ? p.getAttribute("default") : pd.defaultValue;
        pd.size = p.hasAttribute("size") ? Property.Size.valueOf(p.getAttribute("size").toUpperCase()) : pd.size;
        if (p.hasAttribute("aliases")) {
            pd.aliases = Arrays.asList(p.getAttribute("aliases").split("\\s*,\\s*"));
        }
        if (p.hasAttribute("referenced-type")) {
            pd.referencedType = Type.valueOf(p.getAttribute("referenced-type"));
        }
        if (p.hasAttribute("enum-class")) {
            try {
                pd.enumClass = Class.forName(p.getAttribute("enum-class"));
                pd.enumValues = new ArrayList<>();
                for (Object e : pd.enumClass.getEnumConstants()) {
                    pd.enumValues.add(((Enum<?>) e).name());
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Property " + pd.getFqn() + ": no enum class", e);
            }
        } else if (p.hasAttribute("enum-values")) {
            pd.enumValues = Arrays.asList(p.getAttribute("enum-values").split("\\s*,\\s*"));
        }
        for (Element r : children(p, "rule")) {
            Map<String, Object> values = new HashMap<>();
            NamedNodeMap attributes = r.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                values.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
            Class<?> clazz;
            if (r.hasAttribute("class")) {
                try {
                    clazz = Class.forName(r.getAttribute("class"));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("Property " + pd.getFqn() + ": no validator " + r.getAttribute("class"), e);
                }
            } else {
                Class<?> annotation = ruleAnnotation(r.getAttribute("type"));
                for (Method m : annotation.getDeclaredMethods()) {
                    values.putIfAbsent(m.getName(), m.getDefaultValue());
                }
                clazz = annotation.getAnnotation(Rule.class).clazz();
            }
            pd.rules.add(validator(clazz, values));
        }
    }

    private static Class<?> ruleAnnotation(String type) {
        return ReflectionsHolder.getTypesAnnotatedWith(Rule.class).stream()
                .filter(a -> a.getAnnotation(Rule.class).type().equals(type)).findFirst()
                .orElseThrow(() -> new IllegalStateException("Unknown rule type " + type));
    }

    private static boolean bool(Element e, String attribute, boolean otherwise) {
        return e.hasAttribute(attribute) ? Boolean.parseBoolean(e.getAttribute(attribute)) : otherwise;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(tag)) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }
}
