/*
 * Builds integration-test input from a changeset XML file: the root element supplies the test
 * actions and deploy mode, and each child group of deployeds becomes configuration items for a
 * given container. init parses the file and routes every deployed element into one of four
 * insertion-ordered maps (create, verify-create, modify, verify-modify), keyed by the element's
 * name. Each deployed is built twice from the same element, once with DEPLOY-scoped properties and
 * once with INSPECT-scoped ones. A final pass prefixes every stored deployed's id with its
 * container id. Instances should be obtained through loadChangeSet, since the constructor alone
 * leaves all maps empty.
 */
package com.torrotro.deployit.test.support;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployable;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.overthere.util.OverthereUtils;
import com.torrotro.platform.test.TestUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.junit.rules.TemporaryFolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.torrotro.deployit.booter.local.utils.Strings.isNotBlank;
import static com.torrotro.deployit.test.support.DeployedItestChangeSet.PropertyScope.DEPLOY;
import static java.lang.String.format;

public class DeployedItestChangeSet {


    /**
     * Parsed from the root element's tests list and deployMode attribute by case-insensitive
     * valueOf, so "verifyCreate" maps to VERIFYCREATE.
     */
    public static enum TestAction {
        VERIFYABSENCE, CREATE, VERIFYCREATE, MODIFY, VERIFYMODIFY, DESTROY, VERIFYDESTROY, NOOP
    }

    /**
     * Decides which build of a deployed a property element is applied to; getScope reads it from
     * the property's "on" attribute.
     */
    public static enum PropertyScope {
        DEPLOY, INSPECT
    }

    /**
     * Filled from the root "tests" attribute in document order; stays empty when the attribute is
     * absent or blank.
     */
    private List<TestAction> tests = Lists.newArrayList();

    /**
     * Left as CREATE unless the root element carries a non-blank deployMode attribute.
     */
    private TestAction deployMode = TestAction.CREATE;

    /**
     * All four maps keep insertion order and are keyed by the element's plain name, which stays
     * the key even after associateDeployedIdsWithContainer rewrites the deployed's own id; a
     * second element with the same name replaces the earlier entry.
     */
    private Map<String, Deployed> create = Maps.newLinkedHashMap();
    private Map<String, Deployed> modify = Maps.newLinkedHashMap();
    private Map<String, Deployed> verifyCreate = Maps.newLinkedHashMap();
    private Map<String, Deployed> verifyModify = Maps.newLinkedHashMap();

    private List<Type> additionalTypesToDiscover = Lists.newArrayList();
    /**
     * Shared across every element parsed; cloneForInspection copies these properties in addition
     * to those whose descriptor is already marked as inspection properties.
     */
    private Set<PropertyDescriptor> requiredForInspection = Sets.newHashSet();

    private File changesetXmlFile;
    private Container container;
    private ItestTopology topology;
    private TemporaryFolder folder;

    /**
     * Only stores its arguments; parsing happens in init, which loadChangeSet calls right after
     * construction.
     */
    protected DeployedItestChangeSet(File changesetXmlFile, Container container, ItestTopology topology, TemporaryFolder folder) {
        this.changesetXmlFile = changesetXmlFile;
        this.container = container;
        this.topology = topology;
        this.folder = folder;

    }

    public static DeployedItestChangeSet loadChangeSet(File changesetXmlFile, Container container, ItestTopology topology, TemporaryFolder folder) throws JDOMException, IOException {
        DeployedItestChangeSet cs = new DeployedItestChangeSet(changesetXmlFile, container, topology, folder);
        cs.init();
        return cs;
    }

    /**
     * Reads the root attributes first, so tests and deployMode are set even when the topology
     * later disables the changeset.
     */
    protected void init() throws JDOMException, IOException {
        SAXBuilder sb = new SAXBuilder(XMLReaders.NONVALIDATING);
        // do not resolve external entities or DTDs
        sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document deployedProperties = sb.build(changesetXmlFile);
        Element rootElement = deployedProperties.getRootElement();
        // Parsed before the disable check so that a disabled changeset still reports its tests and
        // deploy mode.
        setTests(rootElement.getAttributeValue("tests"));
        setDeployMode(rootElement.getAttributeValue("deployMode"));
        String disableInTopology = rootElement.getAttributeValue("disableInTopology");
        // Tags are compared by exact string match after trimming; for example "a, b" against
        // topology tags {b} returns early, leaving every deployed map empty.
        if (isNotBlank(disableInTopology)) {
            Iterable<String> searchTags = Splitter.on(',').trimResults().split(disableInTopology);
            if (!topology.getTags().isEmpty()) {
                for (String searchTag : searchTags) {
                    if (topology.getTags().contains(searchTag)) {
                        return;
                    }
                }
            }
        }

        // Each group is processed independently, getting its own target container and its own
        // freshly created temporary folder for artifact files.
        List<Element> deployedGroupElements = rootElement.getChildren("deployeds");
        for (Element deployedGroupElement : deployedGroupElements) {
            String additionalTypes = deployedGroupElement.getAttributeValue("additionalTypesToDiscover");
            if (isNotBlank(additionalTypes)) {
                // Types are split on bare commas and trimmed in addAdditionalTypeToDiscover, so
                // "x.A, x.B" yields two types.
                for (String t : additionalTypes.split(",")) {
                    addAdditionalTypeToDiscover(t);
                }
            }

            String target = deployedGroupElement.getAttributeValue("target");
            Container targetContainer = container;
            // A group without a target attribute deploys to the container passed to loadChangeSet.
            if (target != null) {
                Type containerType = Type.valueOf(target);
                // If the container is not of the target type, the group is skipped unless
                // alwaysDeployToTarget is "true", in which case the topology supplies the first
                // matching container instead.
                if (!container.getType().instanceOf(containerType)) {
                    boolean alwaysDeployToTarget = "true".equals(deployedGroupElement.getAttributeValue("alwaysDeployToTarget"));
                    if (alwaysDeployToTarget) {
                        targetContainer = topology.findFirstMatchingTarget(containerType);
                    } else {
                        continue;
                    }
                }
            }

            List<Element> deployedElements = deployedGroupElement.getChildren();
            File deployedFolder = folder.newFolder();
            for (Element each : deployedElements) {
                convertDeployedElementToDeployed(each, targetContainer, deployedFolder);
            }
        }
        // Must run after all groups are loaded and only once, because each call prepends the
        // container id again.
        associateDeployedIdsWithContainer();
    }


    protected void setTests(String testsString) {
        if (testsString == null || testsString.trim().isEmpty()) {
            return;
        }

        // Tokens are separated by any run of commas and spaces, so "create, verifyCreate" and
        // "create verifyCreate" both give [CREATE, VERIFYCREATE].
        for (String s : testsString.split("[, ]+")) {
            try {
                tests.add(TestAction.valueOf(s.toUpperCase()));
            } catch (IllegalArgumentException exc) {
                // The unknown token is reported together with every accepted TestAction name
                // joined by "|".
                throw new IllegalArgumentException(String.format("Unsupported tests value [%s] on itest tag, expected one of [%s]", s, Joiner.on("|").join(Lists.newArrayList(TestAction.values()))));
            }
        }
    }

    protected void setDeployMode(String deployModeAttribute) {
        if (deployModeAttribute == null || deployModeAttribute.trim().isEmpty()) {
            return;
        }

        try {
            deployMode = TestAction.valueOf(deployModeAttribute.toUpperCase());
        } catch (IllegalArgumentException exc) {
            throw new IllegalArgumentException(String.format("Unsupported deployMode value [%s] on itest tag expected [%s]", deployModeAttribute, Joiner.on("|").join(Lists.newArrayList(TestAction.values()))));
        }
    }

    private void convertDeployedElementToDeployed(Element elt, Container container, File deployedFolder) throws IOException {
        // Any other attribute on a deployed element is rejected outright, before name resolution.
        Set<String> allowedAttributes = Sets.newHashSet("name", "id", "modification", "replace");
        for (Attribute a : elt.getAttributes()) {
            if (!allowedAttributes.contains(a.getName())) {
                throw new IllegalArgumentException(format("Unknown attribute %s", a.getName()));
            }
        }
        String name = elt.getAttributeValue("name");
        if (name == null) {
            // The deprecated id attribute is used only when name is missing; if both are missing
            // checkNotNull fails naming the element.
            name = checkNotNull(elt.getAttributeValue("id"), "Element [%s] has no [name] attribute", elt.getName());
            logger.warn("Using deprecated 'id' in [{}], instead of 'name' for element [{}].", changesetXmlFile, elt.getName());
        }
        // if modification equals true then treat it as a property set action,
        // if not treat it as a create action
        boolean isModification = "true".equals(elt.getAttributeValue("modification"));
        boolean isReplace = "true".equals(elt.getAttributeValue("replace"));
        // replace is checked before modification, so an element with both set is treated as a
        // replacement: it is built afresh from its own properties instead of starting from the
        // created deployed.
        if (isReplace) {
            // The original must come from an earlier element, since only elements already
            // processed are in the create map.
            checkArgument(deployedToBeCreatedExists(name), "Element [%s] has replace='true' but the original deployed with id [%s] could not be found.", elt.getName(), name);
            addDeployedToModify(createDeployed(elt, container, deployedFolder, name, PropertyScope.DEPLOY));
            addDeployedToVerifyModify(createDeployed(elt, container, deployedFolder, name, PropertyScope.INSPECT));
        } else if (isModification) {
            checkArgument(deployedToBeCreatedExists(name), "Element [%s] has modification='true' but the original deployed with id [%s] could not be found.", elt.getName(), name);
            // Modification starts from a copy of the created deployed and applies only
            // DEPLOY-scoped properties. The result is used for modify and a copy of it for
            // verify-modify.
            Deployed<?, Container> deployed = cloneDeployed(getDeployedToCreate(name));
            convertPropertyElementsToProperties(elt, deployed, DEPLOY);
            addDeployedToModify(deployed);
            addDeployedToVerifyModify(cloneDeployed(deployed));
        } else {
            // A plain element yields two independent objects with the same name, one holding
            // DEPLOY-scoped properties for creation and one holding INSPECT-scoped properties for
            // verification.
            addDeployedToCreate(createDeployed(elt, container, deployedFolder, name, PropertyScope.DEPLOY));
            addDeployedToVerifyCreate(createDeployed(elt, container, deployedFolder, name, PropertyScope.INSPECT));
        }
    }

    private Deployed<?, Container> createDeployed(Element elt, Container container, File deployedFolder, String name, PropertyScope scope) throws IOException {
        // The element's tag name is the type name looked up in the descriptor registry.
        Descriptor d = DescriptorRegistry.getDescriptor(elt.getName());
        checkArgument(d.isAssignableTo(Deployed.class), "Type [%s] is not assignable to udm.Deployed", d.getType());
        @SuppressWarnings("unchecked")
        Deployed<Deployable, Container> deployed = (Deployed<Deployable, Container>) d.newInstance(name);
        deployed.setContainer(container);
        if (deployed instanceof Artifact) {
            Element fileNameElm = elt.getChild("fileName");
            checkArgument(fileNameElm != null, "Type [%s] is an artifact and must specify fileName that can be resolved from the classpath", d.getType());
            // The file keeps only the last name segment of the classpath path and is written into
            // the group's folder, so two artifacts with the same file name in one group share a
            // target path.
            File artifact = new File(deployedFolder, OverthereUtils.getName(fileNameElm.getValue()));
            URL aURL = getClass().getClassLoader().getResource(fileNameElm.getValue());
            Resources.asByteSource(aURL).copyTo(Files.asByteSink(artifact));
            ((Artifact) deployed).setFile(LocalFile.valueOf(artifact));
        }

        // Properties are applied after the container and artifact file are set, and the deployable
        // is derived last from the finished deployed.
        convertPropertyElementsToProperties(elt, deployed, scope);

        Deployable deployable = createDeployableFromDeployed(deployed);
        deployed.setDeployable(deployable);

        return deployed;
    }

    /**
     * Walks every child element of a deployed or embedded deployed and sets the matching property,
     * failing when the type has no such property.
     */
    private void convertPropertyElementsToProperties(Element elt, ConfigurationItem deployed, PropertyScope scope) throws IOException {
        Descriptor d = deployed.getType().getDescriptor();
        for (Element p : elt.getChildren()) {
            if (p.getName().equals("fileName")) {
                // handled elsewhere
                continue;
            }
            PropertyDescriptor pd = checkNotNull(d.getPropertyDescriptor(p.getName()), "Property [%s] does not exist on type [%s]", p.getName(), deployed.getType());
            // The inspection flag is recorded before the scope check, so a property is marked for
            // inspection even when this pass skips it.
            if (p.getAttributeValue("inspectionProperty") != null && p.getAttributeValue("inspectionProperty").equals("true")) {
                requiredForInspection.add(pd);
            }
            if (!getScope(p).contains(scope)) {
                continue;
            }
            // Collection kinds read their items from child "entry" or "value" elements; CI kinds
            // resolve references, and all remaining kinds receive the element text, or null when a
            // "null" attribute is present.
            switch (pd.getKind()) {
                case CI:
                    pd.set(deployed, resolveCiReference(p, pd));
                    break;
                case MAP_STRING_STRING:
                    Map<String, String> map = Maps.newHashMap();
                    for (Element e : p.getChildren("entry")) {
                        // Each entry needs a key attribute; a repeated key keeps the last value.
                        map.put(checkNotNull(e.getAttributeValue("key")), checkNotNull(e.getValue()));
                    }
                    pd.set(deployed, map);
                    break;
                case SET_OF_STRING:
                    Set<String> setOfString = Sets.newHashSet();
                    for (Element v : p.getChildren("value")) {
                        setOfString.add(v.getValue());
                    }
                    pd.set(deployed, setOfString);
                    break;
                case LIST_OF_STRING:
                    List<String> listOfString = Lists.newArrayList();
                    for (Element v : p.getChildren("value")) {
                        listOfString.add(v.getValue());
                    }
                    pd.set(deployed, listOfString);
                    break;
                case LIST_OF_CI:
                    List<ConfigurationItem> listOfCi = Lists.newArrayList();
                    convertCiCollection(deployed, p, pd, listOfCi, scope);
                    break;
                case SET_OF_CI:
                    Set<ConfigurationItem> setOfCi = Sets.newHashSet();
                    convertCiCollection(deployed, p, pd, setOfCi, scope);
                    break;
                default:
                    pd.set(deployed, p.getAttributeValue("null") != null ? null : p.getValue());
            }
        }
    }

    /**
     * Returns both scopes when the "on" attribute is missing or blank; "deploy" alone gives
     * [DEPLOY], so that property is left unset on the verification build.
     */
    protected List<PropertyScope> getScope(Element property) {
        if (property == null) {
            return null;
        }

        String scope = property.getAttributeValue("on");
        if (scope == null || scope.trim().isEmpty()) {
            return Arrays.asList(PropertyScope.DEPLOY, PropertyScope.INSPECT);
        }

        List<PropertyScope> values = new ArrayList<DeployedItestChangeSet.PropertyScope>(2);
        for (String s : scope.split("[, ]+")) {
            try {
                values.add(PropertyScope.valueOf(s.toUpperCase()));
            } catch (IllegalArgumentException exc) {
                throw new IllegalArgumentException(String.format("Unsupported value [%s] on scope tag, expected one of [%s]", s, Joiner.on("|").join(Lists.newArrayList(PropertyScope.values()))));
            }
        }
        return values;
    }

    /**
     * Contained CIs are built as embedded deployeds from nested elements, while non-contained ones
     * are references listed in "value" children; either way the filled collection is set on the
     * property at the end.
     */
    private void convertCiCollection(ConfigurationItem deployed, Element p, PropertyDescriptor pd, Collection<ConfigurationItem> cis, PropertyScope scope) throws IOException {
        if (pd.isAsContainment()) {
            List<Element> embeddeds = p.getChildren();
            for (Element ee : embeddeds) {
                String name = checkNotNull(ee.getAttributeValue("name"), "Element [%s] has no [name] attribute", ee.getName());
                Descriptor ed = DescriptorRegistry.getDescriptor(ee.getName());
                checkArgument(ed.isAssignableTo(EmbeddedDeployed.class), "Type [%s] is not assignable to udm.EmbeddedDeployed", ed.getType());
                @SuppressWarnings("unchecked")
                EmbeddedDeployed<EmbeddedDeployable, EmbeddedDeployedContainer<?, ?>> embeddedDeployed = (EmbeddedDeployed<EmbeddedDeployable, EmbeddedDeployedContainer<?, ?>>) ed.newInstance(deployed.getId() + "/" + name);
                // Nested properties use the same scope as the parent, so an embedded item in the
                // verification build only receives INSPECT-scoped values.
                convertPropertyElementsToProperties(ee, embeddedDeployed, scope);
                embeddedDeployed.setContainer((EmbeddedDeployedContainer<?, ?>) deployed);
                cis.add(embeddedDeployed);
            }
        } else {
            for (Element v : p.getChildren("value")) {
                cis.add(resolveCiReference(v, pd));
            }
        }
        pd.set(deployed, cis);
    }

    /**
     * Looks up the reference in three steps: a deployed already in the create map (by raw text),
     * then a topology item after placeholder substitution, and finally a new bare instance of the
     * property's referenced type with that id.
     */
    protected ConfigurationItem resolveCiReference(Element p, PropertyDescriptor pd) {
        String ciRefId = p.getValue().trim();
        // A match here returns the very object held in the create map, so verification builds
        // reference the DEPLOY-scoped instance.
        if (deployedToBeCreatedExists(ciRefId)) {
            return getDeployedToCreate(ciRefId);
        }

        ciRefId = topology.replacePlaceholders(ciRefId);
        ConfigurationItem ciRef = topology.getItems().get(ciRefId);
        if (ciRef == null) {
            ciRef = DescriptorRegistry.getDescriptor(pd.getReferencedType()).newInstance(ciRefId);
        }
        return ciRef;
    }

    /**
     * The deployable gets the same id as the deployed and no properties; only its type is derived
     * from the deployed's descriptor.
     */
    private Deployable createDeployableFromDeployed(Deployed<?, Container> deployed) {
        Descriptor deployedDesc = deployed.getType().getDescriptor();
        Descriptor deployableDesc = deployedDesc.getDeployableType().getDescriptor();

        if (deployableDesc.isVirtual()) {
            // For a virtual deployable type, the first non-virtual subtype in the registry's
            // iteration order is used; none found raises a NullPointerException with the given
            // message.
            Type instantiableDeployable = Iterables.find(DescriptorRegistry.getSubtypes(deployableDesc.getType()), new Predicate<Type>() {
                @Override
                public boolean apply(Type subType) {
                    return !subType.getDescriptor().isVirtual();
                }
            }, null);
            Preconditions.checkNotNull(instantiableDeployable, "Unable to find instantiable subtype of virtual type %s. Please check your CI definitions.", deployableDesc.getType().getName());
            deployableDesc = instantiableDeployable.getDescriptor();
        }

        return (Deployable) deployableDesc.newInstance(deployed.getId());
    }

    /**
     * Rewrites each deployed's id as container id plus "/" plus its current id, e.g. container
     * "Infra/host" and name "app" give "Infra/host/app". The map keys keep the plain name.
     */
    protected void associateDeployedIdsWithContainer() {
        Iterable<Deployed> deployeds = Iterables.concat(getDeployedsToCreate(), getDeployedsToModify(), getDeployedsToVerifyCreate(), getDeployedsToVerifyModify());
        for (Deployed deployed : deployeds) {
            checkNotNull(deployed.getContainer());
            deployed.setId(deployed.getContainer().getId() + "/" + deployed.getId());
        }
    }

    /**
     * Produces new deployeds holding only inspection properties, either those marked on the
     * descriptor or those flagged in the XML, while sharing the original's deployable and
     * container.
     */
    protected List<Deployed> cloneForInspection(List<Deployed> deployeds) {
        List<Deployed> clonedDeployeds = Lists.newArrayList();
        for (Deployed<?, ?> deployed : deployeds) {
            Descriptor descriptor = DescriptorRegistry.getDescriptor(deployed.getType());
            Deployed c = (Deployed) descriptor.newInstance(deployed.getId());
            Iterable<PropertyDescriptor> inspectProperties = Iterables.filter(descriptor.getPropertyDescriptors(), new Predicate<PropertyDescriptor>() {
                @Override
                public boolean apply(PropertyDescriptor input) {
                    return input.isInspectionProperty() || requiredForInspection.contains(input);
                }
            });
            c.setDeployable(deployed.getDeployable());
            c.setContainer(deployed.getContainer());
            for (PropertyDescriptor inspectProperty : inspectProperties) {
                inspectProperty.set(c, inspectProperty.get(deployed));
            }
            clonedDeployeds.add(c);
        }
        return clonedDeployeds;
    }


    /**
     * Creates a new instance of the same type and id, copies every property value obtained through
     * the descriptors, and shares the deployable and container references.
     */
    protected Deployed cloneDeployed(Deployed<?, Container> deployed) {
        Deployed clonedDeployed = TestUtils.newInstance(deployed.getType(), deployed.getId());

        clonedDeployed.setDeployable(deployed.getDeployable());
        clonedDeployed.setContainer(deployed.getContainer());
        for (PropertyDescriptor inspectProperty : deployed.getType().getDescriptor().getPropertyDescriptors()) {
            inspectProperty.set(clonedDeployed, inspectProperty.get(deployed));
        }

        // The file is copied by reflection when both getFile and setFile(OverthereFile) exist; any
        // failure, such as a missing method, is swallowed and the clone keeps no file.
        try {
            Method getFile = deployed.getClass().getMethod("getFile");
            Method setFile = clonedDeployed.getClass().getMethod("setFile", OverthereFile.class);
            setFile.invoke(clonedDeployed, getFile.invoke(deployed));
        } catch (Exception e) {
            //not overthere-file compatible
        }
        return clonedDeployed;
    }


    /**
     * Returns the live list, so changes by a caller affect this changeset.
     */
    public List<TestAction> getTests() {
        return tests;
    }

    public TestAction getDeployMode() {
        return deployMode;
    }

    /**
     * Also the live list, filled from the additionalTypesToDiscover attributes of every group that
     * was loaded.
     */
    public List<Type> getAdditionalTypesToDiscover() {
        return additionalTypesToDiscover;
    }

    public boolean hasDeployedsToCreate() {
        return !create.isEmpty();
    }

    public boolean hasDeployedsToModify() {
        return !modify.isEmpty();
    }

    /**
     * Trims the name before converting it, so spaces left by the comma split are dropped.
     */
    public void addAdditionalTypeToDiscover(String type) {
        additionalTypesToDiscover.add(Type.valueOf(type.trim()));
    }

    /**
     * Keyed by the id at the time of the call, which during parsing is the element's plain name.
     */
    public void addDeployedToCreate(Deployed d) {
        create.put(d.getId(), d);
    }

    public void addDeployedToVerifyCreate(Deployed d) {
        verifyCreate.put(d.getId(), d);
    }

    public void addDeployedToModify(Deployed d) {
        modify.put(d.getId(), d);
    }

    public void addDeployedToVerifyModify(Deployed d) {
        verifyModify.put(d.getId(), d);
    }

    /**
     * Looks up by plain element name, not by the container-prefixed id the deployed carries after
     * init.
     */
    public Deployed getDeployedToCreate(String id) {
        return create.get(id);
    }
    
    public Deployed getDeployedToModify(String id) {
        return modify.get(id);
    }

    /**
     * Used to check that modify and replace elements refer to an earlier created deployed, and to
     * resolve CI references to deployeds in this changeset.
     */
    public boolean deployedToBeCreatedExists(String id) {
        return create.containsKey(id);
    }

    /**
     * Each of these list getters returns a new list of the map values in insertion order.
     */
    public List<Deployed> getDeployedsToCreate() {
        return Lists.newArrayList(create.values());
    }

    public List<Deployed> getDeployedsToVerifyCreate() {
        return Lists.newArrayList(verifyCreate.values());
    }

    public List<Deployed> getDeployedsToVerifyModify() {
        return Lists.newArrayList(verifyModify.values());
    }

    public List<Deployed> getDeployedsToModify() {
        return Lists.newArrayList(modify.values());
    }

    private final static Logger logger = LoggerFactory.getLogger(DeployedItestChangeSet.class);


}
