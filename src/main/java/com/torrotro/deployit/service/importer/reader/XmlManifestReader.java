/*
 * Reads the XML manifest of a deployment package and hands its data to the importer. The
 * constructor opens "deployit-manifest.xml" inside the package file through TrueZIP, parses it
 * with external entities refused, and keeps the root element. readPackageData checks and copies
 * the application name and version. versionReader wraps the same root in an XmlManifestCiReader,
 * which treats an element's name as the CI type, its attributes as identity and its child elements
 * as properties, and wraps child elements in new readers for nested CIs. Missing attributes and
 * duplicate property elements are reported as ImporterException.
 */
package com.torrotro.deployit.service.importer.reader;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.server.api.importer.ImportingContext;
import com.torrotro.deployit.server.api.importer.PackageInfo;
import com.torrotro.deployit.service.importer.ImporterException;
import com.torrotro.deployit.util.TFiles;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlManifestReader implements ManifestReader {

    /**
     * Root element of the parsed manifest. Only the ImportSource constructor assigns it, so after
     * the no-argument constructor it stays null.
     */
    private Element element;

    @VisibleForTesting
    public XmlManifestReader() {
    }

    public XmlManifestReader(ImportSource source)  {
        File packageFile = source.getFile();
        element = readXmlManifest(packageFile);
    }

    private Element readXmlManifest(File packageFile) {
        // The manifest is looked up under a fixed name at the top level of the package, which
        // TrueZIP opens as an archive or a directory.
        final TFile manifest = new TFile(packageFile, "deployit-manifest.xml");
        try (TFileInputStream is = new TFileInputStream(manifest)) {
            return buildManifestRoot(is);
        } catch (IOException e) {
            throw new ImporterException(e, "Could not read manifest");
        } finally {
            // Both the manifest entry and the package are unmounted in finally, after success or
            // failure, so TrueZIP lets go of the archive once reading ends.
            TFiles.umountQuietly(manifest);
            TFiles.umountQuietly(new TFile(packageFile));
        }
    }

    Element buildManifestRoot(final InputStream is) throws IOException {
        try{
            SAXBuilder saxBuilder = new SAXBuilder();
            // Resolving any external entity throws, so parsing stops instead of loading the
            // entity's content.
            saxBuilder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                    throw new IllegalArgumentException("External Entity is not allowed in the manifest file");
                }
            });
            // Malformed XML arrives as JDOMException and is rethrown as ImporterException;
            // IOException propagates to readXmlManifest, which wraps it the same way.
            return saxBuilder.build(is).getRootElement();
        }catch(JDOMException e){
            throw new ImporterException(e, "Could not read manifest file, invalid xml.");
        }
    }

    @Override
    public void readPackageData(PackageInfo packageInfo, ImportingContext context) {
        // An absent attribute and a blank one are rejected alike. The message names the package
        // file so the user can tell which import failed.
        check(!Strings.isBlank(element.getAttributeValue("application")), "Missing or empty required attribute 'application' in XML Manifest for [%s]", packageInfo.getSource().getFile().getName());
        check(!Strings.isBlank(element.getAttributeValue("version")), "Missing or empty required attribute 'version' in XML Manifest for [%s]", packageInfo.getSource().getFile().getName());
        packageInfo.setApplicationName(element.getAttributeValue("application"));
        packageInfo.setApplicationVersion(element.getAttributeValue("version"));
        // The root is derived in three steps: the root element's name gives the version type, that
        // type's first CI containment property gives the distribution type, and that type's
        // descriptor supplies the root name.
        packageInfo.setApplicationRoot(versionReader().distributionType().getDescriptor().getRootName());
    }

    private static void check(boolean condition, String template, Object... args) {
        if(!condition)
            throw new ImporterException(template, args);
    }

    @Override
    public ManifestCiReader versionReader() {
        return new XmlManifestCiReader(element);
    }

    public static class XmlManifestCiReader implements ManifestReader.ManifestCiReader {
        private Element element;

        public XmlManifestCiReader(Element element) {
            this.element = element;
        }

        @Override
        public Type type() {
            // The element name must be a registered type name; an element named x.Y resolves
            // through Type.valueOf("x.Y").
            return Type.valueOf(element.getName());
        }

        @Override
        public Type distributionType() {
            return getDistributionPropertyDescriptor().getReferencedType();
        }

        private PropertyDescriptor getDistributionPropertyDescriptor() {
            final Descriptor versionDescriptor = type().getDescriptor();

            // If several CI properties are containments, descriptor order decides which one is
            // taken as the link to the distribution.
            Optional<PropertyDescriptor> parentHolder = versionDescriptor.getPropertyDescriptors().stream()
                    .filter(pd -> pd.getKind() == PropertyKind.CI && pd.isAsContainment())
                    .findFirst();
            return parentHolder.orElseThrow(() -> new IllegalStateException("Cannot find distribution type"));
        }

        @Override
        public String name() {
            if (Strings.isBlank(element.getAttributeValue("name"))) {
                throw new ImporterException("Missing or empty required attribute 'name' for CI '%s' in XML Manifest", element.getName());
            }
            return element.getAttributeValue("name");
        }

        @Override
        public String file() {
            return element.getAttributeValue("file");
        }

        @Override
        public boolean hasProperty(String name) {
            // Only checks that the element is present, so an empty child still counts as a set
            // property.
            return element.getChild(name) != null;
        }

        @Override
        public List<String> allProperties() {
            // Copied into a new list because Lists.transform returns a lazy view. Repeated child
            // elements produce repeated names.
            return Lists.newArrayList(Lists.transform(element.getChildren(), new Function<Element, String>() {
                @Override
                public String apply(Element child) {
                    return child.getName();
                }
            }));
        }

        @Override
        public String propertyAsString(String name) {
            // Requires exactly one child with this name, so a missing child also fails here.
            checkOneElement(name);

            return element.getChildTextTrim(name);
        }

        private void checkOneElement(String name) {
            check(element.getChildren(name).size() == 1, "More than 1 element named '%s' found for CI '%s[%s]' in XML Manifest", name, element.getAttributeValue("name"), element.getName());
        }

        @Override
        public String propertyAsCiRef(String name) {
            checkOneElement(name);

            // Yields null when the child has no ref attribute.
            return element.getChild(name).getAttributeValue("ref");
        }

        @Override
        public List<String> propertyAsStringCollection(String name) {
            checkOneElement(name);

            List<String> strings = Lists.newArrayList();
            for(Element value : element.getChild(name).getChildren("value")) {
                strings.add(value.getTextTrim());
            }
            // Direct text is used only when there are no value children. For example,
            // <p><value>a</value><value>b</value></p> gives [a, b], <p>a</p> gives [a], and <p/>
            // gives an empty list.
            String textValue = element.getChild(name).getTextTrim();
            if(strings.isEmpty() && !textValue.isEmpty()) {
                strings.add(textValue);
            }
            return strings;
        }

        @Override
        public List<String> propertyAsCiRefCollection(String name) {
            checkOneElement(name);

            List<String> refs = Lists.newArrayList();
            for(Element ci : element.getChild(name).getChildren("ci")) {
                // A ci child with no ref attribute adds a null entry.
                refs.add(ci.getAttributeValue("ref"));
            }
            return refs;
        }

        @Override
        public Map<String, String> propertyAsMapStringString(String name) {
            checkOneElement(name);

            HashMap<String, String> map = Maps.newHashMap();
            for(Element entry : element.getChild(name).getChildren("entry")) {
                // Entries with the same key overwrite earlier ones, and the HashMap does not keep
                // document order.
                map.put(entry.getAttributeValue("key"), entry.getTextTrim());
            }
            return map;
        }

        @Override
        public List<ManifestCiReader> propertyAsNestedCis(String name) {
            checkOneElement(name);

            // Every child element becomes a nested CI reader, whatever its name.
            List<Element> children = element.getChild(name).getChildren();
            return Lists.newArrayList(Lists.transform(children, new Function<Element, ManifestReader.ManifestCiReader>() {
                @Override
                public ManifestReader.ManifestCiReader apply(Element child) {
                    return new XmlManifestCiReader(child);
                }
            }));
        }
    }
}
