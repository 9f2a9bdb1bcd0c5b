package com.torrotro.deployit.util;

import com.google.common.collect.Lists;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.ci.artifact.EjbJar;
import com.torrotro.deployit.ci.mapping.MdbListenerPortBinding;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class gets all relevant information from the descriptor file inside the ejb zip file
 *
 */
public class EjbJarFileInfoExtractor {

    /**
     * Parse the ejb-jar-file and create a list of to be created mapping elements that are related to a MDB.
     *
     * @param ejbJar the ejb artifact to find the MDBs for.
     * @return a list of bindings that will be created on the DEployed level
     */
    public static List<MdbListenerPortBinding> getMdbListenerPortBindings(EjbJar ejbJar) {
        // A jar without META-INF/ejb-jar.xml gives an empty list. A jar or descriptor that cannot
        // be read or parsed throws ResolutionException.
        Document doc = parseDescriptorFile(ejbJar);
        List<MdbListenerPortBinding> mdbNames = Lists.newArrayList();
        if (doc == null) {
            return mdbNames;
        }

        // Matches message-driven elements anywhere in the descriptor. Every binding gets the
        // module's display name and an empty third argument.
        NodeList nodeList = doc.getElementsByTagName("message-driven");
        for (int i = 0; nodeList != null && i < nodeList.getLength(); i++) {
            Element refNameElement = (Element) nodeList.item(i);
            // Null when the element has no ejb-name descendant or more than one.
            String mdbName = findName(refNameElement, "ejb-name");
            mdbNames.add(new MdbListenerPortBinding(getEjbModuleName(doc), mdbName, ""));
        }

        return mdbNames;
    }

    private static String getEjbModuleName(Document doc) {
        // Returns the text of the first display-name in document order, wherever it sits in the
        // descriptor. Returns null when there is none.
        NodeList nodeList = doc.getElementsByTagName("display-name");
        for (int i = 0; nodeList != null && i < nodeList.getLength(); i++) {
            Node refNameElement = nodeList.item(0);
            return refNameElement.getFirstChild().getNodeValue();
        }
        return null;
    }

    private static Document parseDescriptorFile(EjbJar ejbJarFile) {
        InputStream is = null;
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(new File(ejbJarFile.getLocation()));
            JarEntry jarEntry = jarFile.getJarEntry("META-INF/ejb-jar.xml");
            if (jarEntry == null) {
                return null;
            }

            is = jarFile.getInputStream(jarEntry);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Must be set before parse so that DTD references in the descriptor are never fetched.
            disableDtdValidation(db);

            return db.parse(is);
        } catch (Exception e) {
            throw new ResolutionException("Problems occurred while trying to parse ejb descriptor file for ejb named " + ejbJarFile.getName(), e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (jarFile != null) {
                    jarFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes the parser resolve every external entity, such as the DTD, to an empty document instead of loading it.
     */
    private static void disableDtdValidation(DocumentBuilder db) {
        db.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId)
                    throws SAXException, IOException {
                System.out.println("Ignoring " + publicId + ", " + systemId);
                return new InputSource(new StringReader(""));
            }
        });
    }

    // @todo: doesn't handle current node due to non-standardness of getElementsByTagName
    private static String findName(Element element, String tagnameOfChild) {
        // getElementsByTagName matches all descendants, not only direct children.
        NodeList refNameElements = element.getElementsByTagName(tagnameOfChild);
        if (refNameElements.getLength() == 1) {
            Node refNameElement = refNameElements.item(0);
            // Takes the first child node's value. An empty element has no child, so this throws
            // NullPointerException.
            return refNameElement.getFirstChild().getNodeValue();
        }
        return null;
    }
}
