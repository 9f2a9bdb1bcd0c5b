/*
 * Builds test topologies from an XML file. Each topology element becomes an ItestTopology holding
 * configuration items created through the descriptor registry, the subset of those items used as
 * deployment targets, string properties per target and named placeholders. load parses the file
 * and passes each topology element to the private constructor, whose init fills the state in a
 * fixed order: create every item, set item properties, register targets and placeholders, then
 * link containment parents and children. After loading, tests look up items and targets by type
 * and patch host addresses and application URLs through registerIp.
 */
package com.torrotro.deployit.test.support;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;

/**
 * Describes a topology we can use on tests.
 */
public class ItestTopology {
    /**
     * Taken from the required id attribute. It is also the key under which load stores this
     * topology, and the placeholder key used by registerIp(String).
     */
    private String id;
    /**
     * Stays empty unless the tags attribute holds non-blank text.
     */
    private Set<String> tags = Sets.newHashSet();
    private boolean enabledByDefault = false;

    /**
     * Every configuration item of the topology, keyed by its id. CI references and parent lookups
     * are resolved only against this map, so if an id appears twice only the item created last is
     * kept.
     */
    private Map<String, ConfigurationItem> items = Maps.newHashMap();
    /**
     * Targets in the order they appear under the targets element; each one is also present in
     * items.
     */
    private List<Container> targets = Lists.newArrayList();
    /**
     * Per target id, the trimmed text of each child element of its target entry, keyed by the
     * child element's name.
     */
    private Map<String, Map<String, String>> targetProperties = Maps.newHashMap();
    /**
     * Placeholder name to trimmed value, filled from the children of the placeholders element.
     */
    private Map<String, String> placeholders = Maps.newHashMap();

    private ItestTopology(Element topologyElement) {
        init(topologyElement);
    }

    public boolean isEnabledByDefault() {
        return enabledByDefault;
    }

    public String getId() {
        return id;
    }

    public Set<String> getTags() {
        return tags;
    }

    public List<Container> getTargets() {
        return targets;
    }

    public Map<String, Map<String, String>> getTargetProperties() {
        return targetProperties;
    }

    public Map<String, String> getPlaceholders() {
        return placeholders;
    }

    public Map<String, ConfigurationItem> getItems() {
        return items;
    }

    public String replacePlaceholders(String template) {
        for (String placeholder : placeholders.keySet()) {
            template = template.replace("${" + placeholder + "}", placeholders.get(placeholder));
        }
        return template;
    }

    /**
     * Never returns null: a target without property elements yields an empty, unmodifiable map.
     */
    public Map<String, String> getTargetProperties(String targetId) {
        Map<String, String> props = targetProperties.get(targetId);
        if (props == null) {
            props = Collections.emptyMap();
        }
        return props;
    }

    /**
     * Returns null both when the target has no properties and when the named property is absent.
     */
    public String getTargetProperty(String targetId, String propertyName) {
        Map<String, String> props = targetProperties.get(targetId);
        if (props != null) {
            return props.get(propertyName);
        }
        return null;
    }

    /**
     * Matches by type inheritance, so asking for a supertype finds a target of any subtype.
     */
    public boolean hasMatchingTarget(Type type) {
        for (Container target : targets) {
            if (target.getType().instanceOf(type)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasMatchingCi(Type type) {
        for (ConfigurationItem item : items.values()) {
            if (item.getType().instanceOf(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Items are held in a hash map, so when several items match, the one returned is not tied to
     * file order. Throws when none matches.
     */
    public ConfigurationItem findFirstMatchingCi(Type type) {
        for (ConfigurationItem item : items.values()) {
            if (item.getType().instanceOf(type)) {
                return item;
            }
        }
        throw new RuntimeException("Cannot resolve type " + type + " to a configuration item in the topology");
    }

    /**
     * Unlike findFirstMatchingCi, this searches the targets list, so the first match in
     * targets-element order wins. Throws when none matches.
     */
    public Container findFirstMatchingTarget(Type type) {
        for (Container target : targets) {
            if (target.getType().instanceOf(type)) {
                return target;
            }
        }
        throw new RuntimeException("Cannot resolve type " + type + " to a container in the topology");
    }

    /**
     * Uses the topology id as the placeholder key, so an address written as ${<topology id>}
     * receives the ip.
     */
    public void registerIp(String ip) {
        registerIp(id, ip);
    }

    public void registerIp(String key, String ip) {
        Type SSH_HOST = Type.valueOf("overthere.SshHost");
        Type CIFS_HOST = Type.valueOf("overthere.CifsHost");
        Type SSH_JUMP_STATION = Type.valueOf("overthere.SshJumpstation");

        String placeHolder = String.format("${%s}", key);
        for (Map.Entry<String, ConfigurationItem> ciEntry: items.entrySet()) {
            ConfigurationItem ci = ciEntry.getValue();
            if (ci.getType().instanceOf(SSH_HOST) || ci.getType().instanceOf(SSH_JUMP_STATION) || ci.getType().instanceOf(CIFS_HOST)){
                String address = (String) ci.getProperty("address");
                String fixed = address.replace(placeHolder, ip);
                ci.setProperty("address", fixed);
            }
        }
        for (Map.Entry<String, Map<String, String>> tpEntry: targetProperties.entrySet()) {
            Map<String, String> props = tpEntry.getValue();
            if (props.containsKey("applicationUrl")) {
                String appUrl = props.get("applicationUrl");
                String fixed = appUrl.replace(placeHolder, ip);
                props.put("applicationUrl", fixed);
            }
        }
    }

    /**
     * Reads the itests system property as a whitespace-separated list of enabled test names and
     * returns the caller's default only when the property is unset or blank. For example, with
     * itests set to "was jboss", "jboss" is enabled and "tomcat" is not, whatever the default.
     */
    public static boolean isItestEnabled(String itestName, boolean defaultValue) {
        String enabledItestsSpecification = System.getProperty("itests");
        if (Strings.isBlank(enabledItestsSpecification)) {
            return defaultValue;
        }

        Iterable<String> enabledItests = Splitter.on(CharMatcher.WHITESPACE).split(enabledItestsSpecification);
        return Iterables.contains(enabledItests, itestName);
    }

    /**
     * Loads from the ItestTopology.xml resource located by getTopologyItestFile.
     */
    public static Map<String, ItestTopology> load() {
        return load(getTopologyItestFile());
    }

    /**
     * Returns topologies keyed by id; if two topology elements share an id, the later one in the
     * file replaces the earlier. Parse and I/O errors are rethrown unchecked.
     */
    public static Map<String, ItestTopology> load(File file) {
        Map<String, ItestTopology> topologies = Maps.newHashMap();
        SAXBuilder sb = new SAXBuilder(XMLReaders.NONVALIDATING);
        // Do not resolve external entities or DTDs
        sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document topologyXml = null;
        try {
            topologyXml = sb.build(file);
        } catch (JDOMException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Children named toplogy take precedence. Children named topology are read only when there
        // is no toplogy child, so the two spellings are never combined from one file.
        List<Element> topElements = topologyXml.getRootElement().getChildren("toplogy");
        if (topElements.isEmpty()) {
            // Takes care of spelling mistake...
            topElements = topologyXml.getRootElement().getChildren("topology");
        }
        for (Element topElement : topElements) {
            ItestTopology t = new ItestTopology(topElement);
            topologies.put(t.id, t);
        }
        return topologies;
    }

    /**
     * Looks the resource up through the context class loader and fails with a NullPointerException
     * when it is absent. The URL must denote a plain file for the File conversion to succeed.
     */
    private static File getTopologyItestFile() {
        URL url = Thread.currentThread().getContextClassLoader().getResource("ItestTopology.xml");
        Objects.requireNonNull(url);
        try {
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    private void init(Element topologyElement) {
        // The id attribute is mandatory.
        id = Objects.requireNonNull(topologyElement.getAttributeValue("id"));

        String enabledString = topologyElement.getAttributeValue("enableByDefault");
        // Only the exact text "true" enables the topology; any other value, or a missing
        // attribute, leaves it disabled.
        enabledByDefault = enabledString != null && enabledString.equals("true");

        String tagsString = topologyElement.getAttributeValue("tags");
        if (Strings.isNotBlank(tagsString)) {
            // Tags are comma-separated and trimmed, so "was, smoke" gives the tags was and smoke.
            tags = Sets.newHashSet(Splitter.on(',').trimResults().split(tagsString));
        }

        Element configurationItemsElement = topologyElement.getChild("configurationItems");
        Checks.checkNotNull(configurationItemsElement, "configurationItems element required.");

        // Two passes over the same elements: every item is created first, so that property values
        // can reference items declared later in the file.
        List<Element> ciElements = configurationItemsElement.getChildren();
        for (Element ciElement : ciElements) {
            registerCi(ciElement);
        }
        for (Element ciElement : ciElements) {
            registerCiProperties(ciElement);
        }

        // Targets refer by id to items that already exist, so they must be registered after both
        // item passes.
        Element targetsElement = topologyElement.getChild("targets");
        if (targetsElement != null) {
            List<Element> targetElements = targetsElement.getChildren();
            for (Element targetElement : targetElements) {
                registerTarget(targetElement);
            }
        }

        Element placeholdersElement = topologyElement.getChild("placeholders");
        if (placeholdersElement != null) {
            List<Element> placeholderElements = placeholdersElement.getChildren();
            for (Element pElement : placeholderElements) {
                // Each child element's name is the placeholder name, and its trimmed text is the
                // value.
                placeholders.put(pElement.getName(), Objects.requireNonNull(pElement.getValue()).trim());
            }
        }
        // Runs last, after all properties are set, because it overwrites containment parent
        // references and appends children to the parents' collections.
        resolveParentChildRelationships();
    }

    private void resolveParentChildRelationships() {
        for (ConfigurationItem item : items.values()) {
            resolveParentChildRelationship(item);
        }
    }

    /**
     * The target element's id attribute names an existing item; the element's own name is used
     * only in the error message. The item's descriptor must be assignable to udm.Container. Each
     * child element becomes a string property of that target, keyed by element name, with its text
     * trimmed.
     */
    private void registerTarget(Element targetElement) {
        ConfigurationItem target = resolveCiReference(Objects.requireNonNull(targetElement.getAttributeValue("id"), "id is required for target element"), targetElement.getName());
        Descriptor d = DescriptorRegistry.getDescriptor(target.getType());
        Checks.checkArgument(d.isAssignableTo(Container.class), "Type [%s] is not assignable to udm.Container", d.getType());
        targets.add((Container) target);

        for (Element p : targetElement.getChildren()) {
            // The property map is created lazily, so a target with no child elements gets no entry
            // in targetProperties.
            if (!targetProperties.containsKey(target.getId())) {
                targetProperties.put(target.getId(), new HashMap<String, String>());
            }
            Map<String, String> props = targetProperties.get(target.getId());

            props.put(p.getName(), Objects.requireNonNull(p.getValue()).trim());
        }
    }

    /**
     * The element name selects the configuration item type, and its required id attribute becomes
     * the item id. No properties are set in this pass.
     */
    private void registerCi(Element ciElement) {
        Descriptor d = DescriptorRegistry.getDescriptor(ciElement.getName());
        String id = Checks.checkNotNull(ciElement.getAttributeValue("id"), "Element [%s] has no id attribute", ciElement.getName());
        ConfigurationItem item = d.newInstance(id);

        items.put(item.getId(), item);
    }

    /**
     * registerCi has already checked the id, so items holds an item for it. Each child element
     * must name a property known to the type's descriptor, and the property's kind decides how its
     * content is read.
     */
    private void registerCiProperties(Element ciElement) {
        Descriptor d = DescriptorRegistry.getDescriptor(ciElement.getName());
        String id = ciElement.getAttributeValue("id");

        ConfigurationItem item = items.get(id);
        for (Element p : ciElement.getChildren()) {
            PropertyDescriptor pd = Checks.checkNotNull(d.getPropertyDescriptor(p.getName()), "Property [%s.%s] does not exist", d.getType(), p.getName());

            switch (pd.getKind()) {
                case CI:
                    // The element's text, trimmed, is the id of another item in this topology.
                    pd.set(item, resolveCiReference(p));
                    break;
                case MAP_STRING_STRING:
                    Map<String, String> map = Maps.newHashMap();
                    // Each entry child supplies a required key attribute, and its text becomes the
                    // value.
                    for (Element e : p.getChildren("entry")) {
                        map.put(Objects.requireNonNull(e.getAttributeValue("key")), Objects.requireNonNull(e.getValue()));
                    }
                    pd.set(item, map);
                    break;
                case SET_OF_STRING:
                    Set<String> setOfString = Sets.newHashSet();
                    pd.set(item, extractElementValuesIntoCollection(p, setOfString));
                    break;
                case LIST_OF_STRING:
                    List<String> listOfString = Lists.newArrayList();
                    pd.set(item, extractElementValuesIntoCollection(p, listOfString));
                    break;
                case SET_OF_CI:
                    Set<ConfigurationItem> setOfCi = Sets.newHashSet();
                    pd.set(item, extractElementRefValuesIntoCollection(p, setOfCi));
                    break;
                case LIST_OF_CI:
                    List<ConfigurationItem> listOfCi = Lists.newArrayList();
                    pd.set(item, extractElementRefValuesIntoCollection(p, listOfCi));
                    break;
                default:
                    // Any other kind is passed to the descriptor as the element's text. A null
                    // attribute, whatever its value, sets the property to null instead.
                    pd.set(item, (p.getAttributeValue("null") != null) ? null : p.getValue());
                    break;
            }
        }
    }

    /**
     * Each value child holds the id of a referenced item; an unknown id fails in
     * resolveCiReference.
     */
    private Collection<ConfigurationItem> extractElementRefValuesIntoCollection(Element p, Collection<ConfigurationItem> col) {
        for (Element v : p.getChildren("value")) {
            col.add(resolveCiReference(v));
        }
        return col;
    }

    /**
     * Collects the untrimmed text of each value child in document order; a set drops duplicates.
     */
    private Collection<String> extractElementValuesIntoCollection(Element p, Collection<String> col) {
        for (Element v : p.getChildren("value")) {
            col.add(v.getValue());
        }
        return col;
    }

    private ConfigurationItem resolveCiReference(Element p) {
        return resolveCiReference(p.getValue(), p.getName());
    }

    /**
     * Whitespace around the id is ignored. When no item has that id, the call fails with a message
     * naming both the id and the element.
     */
    private ConfigurationItem resolveCiReference(String id, String elementName) {
        String ciRefId = id.trim();
        ConfigurationItem ciRef = items.get(ciRefId);
        return Checks.checkNotNull(ciRef, "Cannot resolve ci ref [%s] for element [%s]", ciRefId, elementName);
    }

    /**
     * For each CI property marked as containment, the parent is derived from the item's id and
     * written into that property. The item is then added to every containment set or list of the
     * parent whose referenced type the item's type is assignable to. For example, an item
     * "infra/host/server" with a containment host property gets the item "infra/host" as its host
     * and is added to that host's matching containment collection.
     */
    private void resolveParentChildRelationship(ConfigurationItem item) {
        Descriptor d = DescriptorRegistry.getDescriptor(item.getType());
        for (PropertyDescriptor pd : d.getPropertyDescriptors()) {
            boolean isReferenceToParent = pd.getKind() == PropertyKind.CI && pd.isAsContainment();
            if (isReferenceToParent) {
                ConfigurationItem parent = getParent(item, pd);

                // Set parent reference on item
                pd.set(item, parent);

                // Add item to parent ref container
                for (PropertyDescriptor ppd : parent.getType().getDescriptor().getPropertyDescriptors()) {
                    boolean isReferenceToChild = (ppd.getKind() == PropertyKind.SET_OF_CI || ppd.getKind() == PropertyKind.LIST_OF_CI)
                            && ppd.isAsContainment()
                            && d.isAssignableTo(ppd.getReferencedType());
                    if (isReferenceToChild) {
                        // The parent's existing collection is reused, and after the item is added
                        // it is written back through the descriptor.
                        Collection<ConfigurationItem> refs = ((Collection<ConfigurationItem>) ppd.get(parent));
                        refs.add(item);
                        ppd.set(parent, refs);
                    }
                }
            }

        }
    }

    /**
     * Fails when the computed parent id names no item in the topology.
     */
    private ConfigurationItem getParent(ConfigurationItem item, PropertyDescriptor pd) {
        String parentId = getParentId(item.getId());

        ConfigurationItem parent;
        if (parentId.equals(item.getId())) {
            // If the parent id equals the child id, then the parent is the item itself.
            parent = item;
        } else {
            parent = items.get(parentId);
            Checks.checkArgument(parent != null, "Cannot resolve parent reference from item [%s] for property [%s]", item.getId(), pd);
        }
        return parent;
    }

    /**
     * Drops the last path segment: "infra/host/server" gives "infra/host". An id with no slash
     * fails.
     */
    private String getParentId(String id) {
        int indexOfLastSlash = id.lastIndexOf('/');
        Checks.checkArgument(indexOfLastSlash != -1, "[%s] has no parent", id);
        return id.substring(0, indexOfLastSlash);
    }
}
