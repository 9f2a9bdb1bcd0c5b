/*
 * Reads an itest XML change set and turns it into deployed configuration items kept in four
 * insertion-ordered maps: to create, to modify, to verify after create and to verify after modify.
 * It also records the test actions, deploy mode, extra types to discover and properties required
 * for inspection. loadChangeSet builds the object and then runs init. init reads the root
 * attributes and may stop early for a disabled topology. Otherwise it walks each deployeds group,
 * converts every child through createDeployed or cloneDeployed and the property converters, and
 * finally prefixes every deployed id with its container id.
 */
package com.torrotro.deployit.test.support;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.torrotro.deployit.booter.local.utils.Strings;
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

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.overthere.util.OverthereUtils.getName;
import static com.torrotro.platform.test.TestUtils.newInstance;
import static java.util.Objects.requireNonNull;

/**
 * A test change set loaded from an Itest xml.
 */
public class DeployedItestChangeSet {

    /**
     * The action to be performed during the phase of applying the itest changes.
     */
    public enum TestAction {
        /**
         * Each value is matched case-insensitively against the tests and deployMode attributes,
         * because the parsers upper-case the input first.
         */
        VERIFYABSENCE, CREATE, VERIFYCREATE, MODIFY, VERIFYMODIFY, DESTROY, VERIFYDESTROY, NOOP
    }

    /**
     * DEPLOY properties go on the deployeds that are created or modified, and INSPECT properties
     * go on the copies that are verified. A property with no "on" attribute gets both.
     */
    public enum PropertyScope {
        DEPLOY, INSPECT
    }

    /**
     * Which verification tests should run for this deployed change set.
     */
    private List<TestAction> tests = Lists.newArrayList();

    /**
     * Test deployment options.
     */
    private TestAction deployMode = TestAction.CREATE;

    /**
     * The deployeds to create.
     */
    private Map<String, Deployed> create = Maps.newLinkedHashMap();

    /**
     * The deployeds to modify.
     */
    private Map<String, Deployed> modify = Maps.newLinkedHashMap();

    /**
     * The deployeds to verify after creation.
     */
    private Map<String, Deployed> verifyCreate = Maps.newLinkedHashMap();
    /**
     * The deployeds to verify after modification.
     */
    private Map<String, Deployed> verifyModify = Maps.newLinkedHashMap();

    /**
     * The additional types to discover on inspection.
     */
    private List<Type> additionalTypesToDiscover = Lists.newArrayList();

    /**
     * CI properties required for inspection.
     */
    private Set<PropertyDescriptor> requiredForInspection = Sets.newHashSet();

    /**
     * Source XML file; it is read by init and named in the deprecated 'id' warning.
     */
    private File changesetXmlFile;

    /**
     * Default target for every group; a group whose target type does not match it is skipped
     * unless it is redirected to a topology target.
     */
    private Container container;

    /**
     * Supplies the tags checked against disableInTopology, the fallback target containers,
     * placeholder replacement and existing CIs for references.
     */
    private ItestTopology topology;

    /**
     * Provides one fresh folder per deployeds group, into which artifact files are copied.
     */
    private TemporaryFolder folder;

    /**
     * Only stores the arguments; nothing is parsed until init runs, so the maps stay empty until
     * then.
     */
    protected DeployedItestChangeSet(File changesetXmlFile, Container container, ItestTopology topology, TemporaryFolder folder) {
        super();
        this.changesetXmlFile = changesetXmlFile;
        this.container = container;
        this.topology = topology;
        this.folder = folder;
    }

    /**
     * Factory that runs init straight after construction, so callers always receive a parsed
     * change set or an exception.
     */
    public static DeployedItestChangeSet loadChangeSet(File changesetXmlFile, Container container, ItestTopology topology, TemporaryFolder folder) throws JDOMException, IOException {
        final DeployedItestChangeSet changeSet = new DeployedItestChangeSet(changesetXmlFile, container, topology, folder);
        changeSet.init();
        return changeSet;
    }

    protected void init() throws JDOMException, IOException {
        final SAXBuilder sb = new SAXBuilder(XMLReaders.NONVALIDATING);
        // do not resolve external entities from the change set file
        sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // Together with the line above, this turns off both general and parameter external entity
        // resolution before the file is parsed.
        sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Throws JDOMException on malformed XML and IOException if the file cannot be read.
        final Document deployedProperties = sb.build(changesetXmlFile);
        Element rootElement = deployedProperties.getRootElement();
        setTests(rootElement.getAttributeValue("tests"));
        setDeployMode(rootElement.getAttributeValue("deployMode"));
        // Comma-separated tags, trimmed. If any of them is among the topology tags, init returns
        // before reading any group. For example, disableInTopology="a, b" with topology tags {b}
        // leaves the change set with only its tests and deploy mode, and no ids are prefixed.
        final String disableInTopology = rootElement.getAttributeValue("disableInTopology");
        if ( Strings.isNotBlank(disableInTopology) ) {
            final Iterable<String> searchTags = Splitter.on(',').trimResults().split(disableInTopology);
            if ( !topology.getTags().isEmpty() ) {
                for (String searchTag : searchTags) {
                    if ( topology.getTags().contains(searchTag) ) {
                        return;
                    }
                }
            }
        }
        List<Element> deployedGroupElements = rootElement.getChildren("deployeds");
        for (Element deployedGroupElement : deployedGroupElements) {
            // Each comma-separated name is trimmed and turned into a Type by
            // addAdditionalTypeToDiscover. The types from every group that is read go into the
            // same list.
            final String additionalTypes = deployedGroupElement.getAttributeValue("additionalTypesToDiscover");
            if ( Strings.isNotBlank(additionalTypes) ) {
                for (String t : additionalTypes.split(",") ) {
                    addAdditionalTypeToDiscover(t);
                }
            }
            String target = deployedGroupElement.getAttributeValue("target");
            // Without a target attribute the group uses the given container. With one, the given
            // container is kept if its type is an instance of the target type. Otherwise the group
            // is skipped, unless alwaysDeployToTarget="true", in which case the first matching
            // topology target is used.
            Container targetContainer = container;
            if (target != null) {
                final Type containerType = Type.valueOf(target);
                if (!container.getType().instanceOf(containerType)) {
                    final boolean alwaysDeployToTarget = "true".equals(deployedGroupElement.getAttributeValue("alwaysDeployToTarget"));
                    if (!alwaysDeployToTarget) {
                        continue; // skip this group, it does not match the current container
                    }
                    targetContainer = topology.findFirstMatchingTarget(containerType);
                }
            }
            List<Element> deployedElements = deployedGroupElement.getChildren();
            // Every group gets its own new folder, so artifact files from different groups cannot
            // collide.
            final File deployedFolder = folder.newFolder();
            for (Element each : deployedElements) {
                convertDeployedElementToDeployed(each, targetContainer, deployedFolder);
            }
        }
        // Must run after all groups are read, because references and modifications look deployeds
        // up by their plain names.
        associateDeployedIdsWithContainer();
    }

    protected void setTests(String testsString) {
            if (testsString == null || testsString.trim().isEmpty()) {
                return;
            }
            // Values are split on any run of commas and spaces, so "create, verifyCreate" gives
            // CREATE then VERIFYCREATE. Duplicates are kept in the order given.
            for (String s: testsString.split("[, ]+")) {
                try {
                    tests.add(TestAction.valueOf(s.toUpperCase()));
                } catch (IllegalArgumentException exc) {
                    // Replaces the enum's own error with one that lists the accepted values.
                    throw new IllegalArgumentException(String.format("Unsupported tests value [%s] on itest tag, expected one of [%s]", s, Joiner.on("|").join( Lists.newArrayList(TestAction.values()))));
                }
            }
    }

    protected void setDeployMode(String deployModeAttribute) {
        // A missing or blank attribute keeps the default CREATE.
        if (deployModeAttribute == null || deployModeAttribute.trim().isEmpty()) {
            return;
        }
        try {
            deployMode = TestAction.valueOf(deployModeAttribute.toUpperCase());
        } catch (IllegalArgumentException exc) {
            throw new IllegalArgumentException(String.format("Unsupported deployMode value [%s] on itest tag expected [%s]", deployModeAttribute, Joiner.on("|").join( Lists.newArrayList(TestAction.values()) ) ) );
        }
    }

    private void convertDeployedElementToDeployed(Element elt, Container container, File deployedFolder) throws IOException {
        // Any other attribute on a deployed element is rejected, which catches misspelled flags.
        Set<String> allowedAttributes = Sets.newHashSet("name", "id", "modification", "replace");
        for(Attribute attribute : elt.getAttributes()) {
            if(!allowedAttributes.contains(attribute.getName())) {
                throw new IllegalArgumentException(String.format("Unknown attribute %s", attribute.getName()));
            }
        }

        // Falls back to the deprecated 'id' attribute and logs a warning. It fails only if both
        // attributes are missing.
        String name = elt.getAttributeValue("name");
        if (name == null) {
            name = checkNotNull(elt.getAttributeValue("id"), "Element [%s] has no [name] attribute", elt.getName());
            logger.warn("Using deprecated 'id' in [{}], instead of 'name' for element [{}].", this.changesetXmlFile, elt.getName());
        }
        boolean isModification = "true".equals(elt.getAttributeValue("modification"));
        boolean isReplace = "true".equals(elt.getAttributeValue("replace"));
        // replace wins when both flags are true. Both replace and modification need an earlier
        // create entry with the same name in this file, so element order matters.
        if (isReplace) {
            checkArgument(deployedToBeCreatedExists(name), "Element [%s] has replace='true' but the original deployed with id [%s] could not be found.", elt.getName(), name);
            // A replacement is built fresh from this element; the original create entry is used
            // only to check that it exists.
            addDeployedToModify(createDeployed(elt, container, deployedFolder, name, PropertyScope.DEPLOY));
            addDeployedToVerifyModify(createDeployed(elt, container, deployedFolder, name, PropertyScope.INSPECT));
        } else if (isModification) {
            checkArgument(deployedToBeCreatedExists(name), "Element [%s] has modification='true' but the original deployed with id [%s] could not be found.", elt.getName(), name);
            // Starts from a copy of the create entry, so properties not mentioned in this element
            // keep their create values.
            final Deployed<?, Container> deployed = cloneDeployed(getDeployedToCreate(name));
            // Only DEPLOY-scoped properties are applied here. A copy of the result is then verified,
            // so INSPECT-only properties have no effect on a modification.
            convertPropertyElementsToProperties(elt, deployed, PropertyScope.DEPLOY);
            addDeployedToModify(deployed);
            // modification existing entries should be also verified after the change was applied
            addDeployedToVerifyModify(cloneDeployed(deployed));
        } else {
            // createDeployed runs twice, giving two separate instances: one with DEPLOY properties
            // for the deployment and one with INSPECT properties for verification. For an artifact
            // the file is copied twice to the same path.
            addDeployedToCreate(createDeployed(elt, container, deployedFolder, name, PropertyScope.DEPLOY));
            addDeployedToVerifyCreate(createDeployed(elt, container, deployedFolder, name, PropertyScope.INSPECT));
        }
    }

    /**
     * Looks the descriptor up by the element name, so the element name must be a registered type
     * name. The id is the plain name here, because container prefixes are added later.
     */
    private Deployed<?, Container> createDeployed(Element elt, Container container, File deployedFolder, String name, PropertyScope scope) throws IOException {
        Descriptor descriptor = DescriptorRegistry.getDescriptor(elt.getName());
        checkArgument(descriptor.isAssignableTo(Deployed.class), "Type [%s] is not assignable to udm.Deployed", descriptor.getType());
        Deployed<Deployable, Container> deployed = descriptor.newInstance(name);
        deployed.setContainer(container);

        if (deployed instanceof Artifact) {
            Element fileNameElm = elt.getChild("fileName");
            checkArgument(fileNameElm != null, "Type [%s] is an artifact and must specify fileName that can be resolved from the classpath", descriptor.getType());

            // The fileName text is a classpath resource path. Its content is copied into the group
            // folder under the name getName returns for that path.
            final File artifact = new File(deployedFolder, getName(fileNameElm.getValue()));
            URL aURL = getClass().getClassLoader().getResource(fileNameElm.getValue());
            Resources.asByteSource(aURL).copyTo(Files.asByteSink(artifact));
            ((Artifact) deployed).setFile(LocalFile.valueOf(artifact));
        }
        // Properties are set before the deployable is made, but the deployable depends only on the
        // type and the id.
        convertPropertyElementsToProperties(elt, deployed, scope);
        Deployable deployable = createDeployableFromDeployed(deployed);
        deployed.setDeployable(deployable);
        return deployed;
    }

    /**
     * Handles each child element as a property of the same name and fails on names the type does
     * not declare. Properties of embedded deployeds are handled here too, through recursion from
     * convertCiCollection.
     */
    private void convertPropertyElementsToProperties(Element elt, ConfigurationItem deployed, PropertyScope scope) throws IOException {
        final Descriptor descriptor = deployed.getType().getDescriptor();
        for (Element p : elt.getChildren()) {
            // fileName is used by createDeployed for artifacts and is not a declared property.
            if (p.getName().equals("fileName")) {
                continue;
            }
            PropertyDescriptor pd = checkNotNull(descriptor.getPropertyDescriptor(p.getName()), "Property [%s] does not exist on type [%s]", p.getName(), deployed.getType() );
            // Recorded before the scope check, so a property marked inspectionProperty="true"
            // counts for cloneForInspection even when this pass skips it.
            if (p.getAttributeValue("inspectionProperty") != null && p.getAttributeValue("inspectionProperty").equals("true")) {
                // remember to include this manually defined CI properties
                // in the list of inspection properties
                requiredForInspection.add(pd);
            }
            // should property be added to deploy or inspect
            final List<PropertyScope> pScope = getScope(p);
            if (!pScope.contains(scope)) {
                continue;
            }
            switch (pd.getKind()) {
                case CI:
                    // A single reference: the text is resolved to a deployed from this file, a
                    // topology item or a new instance of the referenced type.
                    pd.set(deployed, resolveCiReference(p, pd));
                    break;
                case MAP_STRING_STRING:
                    Map<String, String> map = Maps.newHashMap();
                    for (Element e : p.getChildren("entry")) {
                        // Each entry needs a key attribute, or requireNonNull throws
                        // NullPointerException. A repeated key keeps the last value.
                        map.put(requireNonNull(e.getAttributeValue("key")), requireNonNull(e.getValue()));
                    }
                    pd.set(deployed, map);
                    break;
                case SET_OF_STRING:
                    // Repeated values collapse into one, whereas the list case below keeps every
                    // value in order.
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
                    // Any other kind gets the element text and leaves conversion to the property
                    // descriptor. Adding a null attribute with any value sets null instead.
                    pd.set(deployed, p.getAttributeValue("null") != null ? null : p.getValue());
                    break;
            }
        }
    }

    /**
     * A null element gives null rather than a scope list. With on="inspect", a property is set
     * only on the verification copies.
     */
    protected List<PropertyScope> getScope(Element property) {
        if (property == null) {
            return null;
        }
        String scope = property.getAttributeValue("on");
        if (scope == null || scope.trim().isEmpty()) {
            return Arrays.asList(PropertyScope.DEPLOY, PropertyScope.INSPECT);
        }
        List<PropertyScope> values = new ArrayList<>(2);
        // Uses the same splitting and upper-casing as setTests, so "deploy, INSPECT" gives both
        // scopes.
        for (String s: scope.split("[, ]+")) {
            try {
                values.add(PropertyScope.valueOf(s.toUpperCase()));
            } catch (IllegalArgumentException exc) {
                throw new IllegalArgumentException(String.format("Unsupported value [%s] on scope tag, expected one of [%s]", s, Joiner.on("|").join( Lists.newArrayList(PropertyScope.values()))));
            }
        }
        return values;
    }

    private void convertCiCollection(ConfigurationItem deployed, Element p, PropertyDescriptor pd, Collection<ConfigurationItem> cis, PropertyScope scope) throws IOException {
        // For a containment property, each child element is an embedded deployed. Its id is the
        // parent's current id, still without the container prefix, plus "/" and its name, and its
        // own properties are filled in with the same scope.
        if (pd.isAsContainment()) {
            List<Element> embeddeds = p.getChildren();
            for (Element embeddedElement : embeddeds) {
                String name = checkNotNull(embeddedElement.getAttributeValue("name"), "Element [%s] has no [name] attribute", embeddedElement.getName());
                Descriptor embeddedDescriptor = DescriptorRegistry.getDescriptor(embeddedElement.getName());
                checkArgument(embeddedDescriptor.isAssignableTo(EmbeddedDeployed.class), "Type [%s] is not assignable to udm.EmbeddedDeployed", embeddedDescriptor.getType());
                final EmbeddedDeployed<EmbeddedDeployable, EmbeddedDeployedContainer<?, ?>> embeddedDeployed = embeddedDescriptor.newInstance(deployed.getId() + "/" + name);
                convertPropertyElementsToProperties(embeddedElement, embeddedDeployed, scope);
                embeddedDeployed.setContainer((EmbeddedDeployedContainer) deployed);
                cis.add(embeddedDeployed);
            }
        } else {
            // For a non-containment property, each value child is resolved like a single CI
            // reference. The hash set in the SET_OF_CI case drops references that are equal.
            for (Element v : p.getChildren("value")) {
                cis.add(resolveCiReference(v,pd));
            }
        }
        // The whole collection is set at once after it is built, whichever branch filled it.
        pd.set(deployed, cis);
    }

    protected ConfigurationItem resolveCiReference(Element p, PropertyDescriptor pd) {
        // Deployeds from this file are matched by their plain, unprefixed name before any
        // placeholder replacement. A match returns that same object, which later also gets the
        // container prefix.
        String ciRefId = p.getValue().trim();
        if (deployedToBeCreatedExists(ciRefId)) {
            return getDeployedToCreate(ciRefId);
        }
        ciRefId = topology.replacePlaceholders(ciRefId);
        // After placeholder replacement, an existing topology item is preferred. Otherwise a new,
        // empty instance of the referenced type is made with that id.
        ConfigurationItem ciRef = topology.getItems().get(ciRefId);
        if (ciRef == null) {
            ciRef = DescriptorRegistry.getDescriptor(pd.getReferencedType()).newInstance(ciRefId);
        }
        return ciRef;
    }

    private Deployable createDeployableFromDeployed(Deployed<?, Container> deployed) {
        Descriptor deployedDesc = deployed.getType().getDescriptor();
        Descriptor deployableDesc = deployedDesc.getDeployableType().getDescriptor();
        // A virtual deployable type cannot be instantiated, so the first non-virtual subtype the
        // registry returns is used instead. It fails if there is none.
        if(deployableDesc.isVirtual()) {
            final Type instantiableDeployable = Iterables.find(DescriptorRegistry.getSubtypes(deployableDesc.getType()), new Predicate<Type>() {
                @Override
                public boolean apply(Type subType) {
                    return !subType.getDescriptor().isVirtual();
                }
            }, null);
            checkNotNull(instantiableDeployable, "Unable to find instantiable subtype of virtual type %s. Please check your CI definitions.", deployableDesc.getType().getName());
            deployableDesc = instantiableDeployable.getDescriptor();
        }
        // The deployable shares the deployed's id as it is at this point, so it does not get the
        // container prefix.
        return (Deployable) deployableDesc.newInstance(deployed.getId());
    }

    /**
     * Prefixes the id of each deployed with the id of its container.
     */
    protected void associateDeployedIdsWithContainer() {
        // Covers the four maps only; embedded deployeds and deployables keep their ids. Each
        // deployed must have a container, or requireNonNull throws NullPointerException.
        Iterable<Deployed> deployeds = Iterables.concat(getDeployedsToCreate(), getDeployedsToModify(), getDeployedsToVerifyCreate(), getDeployedsToVerifyModify());
        for (Deployed deployed : deployeds) {
            requireNonNull(deployed.getContainer());
            // For example, container id "Infrastructure/host" and name "app" give
            // "Infrastructure/host/app". The map keys stay "app", and running this a second time
            // would add the prefix again.
            deployed.setId(deployed.getContainer().getId() + "/" + deployed.getId());
        }
    }

    /**
     * Copies the deployeds, keeping only the properties used for inspection.
     */
    protected List<Deployed> cloneForInspection(List<Deployed> deployeds) {
        List<Deployed> clonedDeployeds = Lists.newArrayList();
        for (Deployed<?,?> deployed : deployeds) {
            final Descriptor descriptor = DescriptorRegistry.getDescriptor(deployed.getType());
            Deployed c = descriptor.newInstance(deployed.getId());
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

    protected Deployed cloneDeployed(Deployed<?, Container> deployed) {

        // Copies every declared property as its descriptor returns it, along with the deployable
        // and container, so this is a copy of the whole deployed rather than an inspection subset.
        final Deployed clonedDeployed = newInstance(deployed.getType(), deployed.getId());
        clonedDeployed.setDeployable(deployed.getDeployable());
        clonedDeployed.setContainer(deployed.getContainer());
        for (PropertyDescriptor inspectProperty : deployed.getType().getDescriptor().getPropertyDescriptors()) {
            inspectProperty.set(clonedDeployed, inspectProperty.get(deployed));
        }
        // Types that have no public getFile or setFile(OverthereFile) throw here. Every exception
        // from the lookup or the invoke is ignored, and the copy is returned without the file.
        try {
            // copy the file of artifact deployeds, if there is one
            Method getFile = deployed.getClass().getMethod("getFile");
            Method setFile = clonedDeployed.getClass().getMethod("setFile", OverthereFile.class);
            setFile.invoke(clonedDeployed, getFile.invoke(deployed));
        } catch (Exception e) {
            // not an artifact, nothing to copy
        }
        return clonedDeployed;
    }

    /**
     * Returns the internal list itself, so changes made by callers affect this change set.
     */
    public List<TestAction> getTests() {
        return tests;
    }

    public TestAction getDeployMode() {
        return deployMode;
    }

    /**
     * Also the live internal list; addAdditionalTypeToDiscover appends to it.
     */
    public List<Type> getAdditionalTypesToDiscover() {
        return additionalTypesToDiscover;
    }

    /**
     * Looks only at the create map; the verification maps are not considered.
     */
    public boolean hasDeployedsToCreate() {
        return !create.isEmpty();
    }

    public boolean hasDeployedsToModify() {
        return !modify.isEmpty();
    }

    /**
     * Trims the name before Type.valueOf, so " a.B" and "a.B" give the same type.
     */
    public void addAdditionalTypeToDiscover(String type) {
        this.additionalTypesToDiscover.add(Type.valueOf(type.trim()));
    }

    public void addDeployedToCreate(Deployed d) {
        // Keyed by the current id, which is the plain name during parsing. A second entry with the
        // same id replaces the value but keeps the first entry's position.
        create.put(d.getId(), d);
    }

    public void addDeployedToVerifyCreate(Deployed d) {
        verifyCreate.put(d.getId(), d);
    }

    public void addDeployedToModify(Deployed d) {
        // The same keying as create, so a later modification or replace of a name replaces an
        // earlier one.
        modify.put(d.getId(), d);
    }

    public void addDeployedToVerifyModify(Deployed d) {
        verifyModify.put(d.getId(), d);
    }

    public Deployed getDeployedToCreate(String id) {
        // After init the keys are still the plain names even though the ids carry the container
        // prefix, so look up by name.
        return create.get(id);
    }

    public Deployed getDeployedToModify(String id) {
        return modify.get(id);
    }

    public boolean deployedToBeCreatedExists(String id) {
        // Used to check the order rule for replace and modification, and as the first step of
        // reference resolution.
        return create.containsKey(id);
    }

    public List<Deployed> getDeployedsToCreate() {
        // Returns a new list in insertion order; changing it does not change the map.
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

    /**
     * Used only for the warning about the deprecated 'id' attribute.
     */
    private static final Logger logger = LoggerFactory.getLogger(DeployedItestChangeSet.class);
}
