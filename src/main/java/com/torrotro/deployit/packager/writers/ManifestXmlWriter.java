/*
 * Builds the manifest as a JDOM tree while the ManifestWriter calls arrive, and renders it only in
 * toString. Every CI writer shares the one openProperties stack of the outer writer: property()
 * pushes, endProperty() pops, and writeCi nests the new CI under whichever property is on top.
 * Calls must therefore nest properly: writeVersion comes first, and each property() must be closed
 * by endProperty() before a sibling property starts, or later content lands in the wrong element.
 */
package com.torrotro.deployit.packager.writers;

import com.torrotro.deployit.packager.ManifestWriter;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Writes deployit-manifest.xml: the root element is the version's type with application and version
 * attributes; each property is a child element holding text, &lt;value&gt;s, a ref attribute, &lt;ci ref&gt;s,
 * &lt;entry key&gt;s or the nested CIs, each named after its type with name (and file) attributes.
 */
public class ManifestXmlWriter implements ManifestWriter {
    public static final String MANIFEST_FILE_NAME = "deployit-manifest.xml";

    /**
     * Set by writeVersion, which must run before toString because toString dereferences it.
     */
    private Element root;
    /** The property elements being written, innermost first; nested CIs go into the first. */
    private final Deque<Element> openProperties = new ArrayDeque<>();

    @Override
    public String getManifestFileName() {
        return MANIFEST_FILE_NAME;
    }

    @Override
    public ManifestCiWriter writeVersion(Type type, String versionName, String applicationName) {
        // Replaces any earlier root; the string form of the type becomes the element name.
        root = new Element(type.toString()).setAttribute("application", applicationName).setAttribute("version", versionName);
        return new XmlCiWriter(root);
    }

    @Override
    public ManifestCiWriter writeCi(String name, Type type) {
        Element ci = new Element(type.toString()).setAttribute("name", name);
        // Needs an open property: e.g. property("x") then writeCi("a", t) gives <x><t
        // name="a"/></x>, while with an empty stack peek returns null and addContent throws.
        openProperties.peek().addContent(ci);
        return new XmlCiWriter(ci);
    }

    @Override
    public ManifestCiWriter writeCi(String name, Type type, String file) {
        // The cast holds because writeCi(name, type) always returns an XmlCiWriter.
        XmlCiWriter writer = (XmlCiWriter) writeCi(name, type);
        writer.ci.setAttribute("file", file);
        return writer;
    }

    /**
     * Nothing to finish: the tree is complete once the calls end, and toString does the output.
     */
    @Override
    public void endManifest() {
    }

    @Override
    public String toString() {
        // Only the clone goes into the Document, so root itself never gets a document and toString
        // can be called again after more writes.
        return new XMLOutputter(Format.getPrettyFormat()).outputString(new Document(root.clone()));
    }

    private class XmlCiWriter implements ManifestCiWriter {
        /**
         * The element that receives this CI's property elements; values go to whatever property is
         * on the shared stack.
         */
        private final Element ci;

        XmlCiWriter(Element ci) {
            this.ci = ci;
        }

        /**
         * Values go to the innermost open property, which belongs to a nested CI while one of that
         * CI's properties is still open.
         */
        private Element current() {
            return openProperties.peek();
        }

        @Override
        public void property(String name) {
            Element property = new Element(name);
            ci.addContent(property);
            // Pushed, so the value calls and nested CIs that follow target this element until
            // endProperty.
            openProperties.push(property);
        }

        @Override
        public void writeAsStringValue(String value) {
            // setText replaces any text the property already holds.
            current().setText(value);
        }

        @Override
        public void writeStringCollectionProperty(List<String> values) {
            values.forEach(v -> current().addContent(new Element("value").setText(v)));
        }

        @Override
        public void writeCiReferenceProperty(String ref) {
            // A single reference becomes an attribute of the property element, e.g. <x ref="a"/>.
            current().setAttribute("ref", ref);
        }

        @Override
        public void writeCiReferenceCollectionProperty(List<String> refs) {
            refs.forEach(r -> current().addContent(new Element("ci").setAttribute("ref", r)));
        }

        @Override
        public void writeMapStringStringProperty(Map<String, String> map) {
            map.forEach((k, v) -> current().addContent(new Element("entry").setAttribute("key", k).setText(v)));
        }

        @Override
        public void endProperty() {
            // Pops the innermost property, whichever CI writer makes the call.
            openProperties.pop();
        }

        /**
         * Nothing to do, because the CI element was already attached when its writer was made.
         */
        @Override
        public void endCi() {
        }
    }
}
