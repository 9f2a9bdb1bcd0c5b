/*
 * Reads a Tomcat context XML file from a host, edits it in memory with dom4j, and writes the whole
 * document back. Each public edit follows the same order: getDocument parses the file or starts an
 * empty document, a find-and-remove helper drops any matching entry, getOrCreateContext supplies
 * the Context element for additions, and saveDocumentInContextFile serializes and uploads the
 * result. Nothing is cached between calls, so every operation rereads the file and sees the
 * previous call's output. Resources are matched by type attribute plus JNDI name, resource links
 * by name alone, and the document base is a docBase attribute on Context.
 */
package com.torrotro.deployit.plugin.tomcat;

import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostFileUtils;
import com.torrotro.deployit.plugin.tomcat.ci.ResourceLink;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatActiveMQConnectionFactory;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatDataSource;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatResource;
import com.torrotro.deployit.plugin.tomcat.utils.CiToXML;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Utility class for parsing and updating a tomcat context file.
 */
public class TomcatContextFileUtils {
    /**
     * Host-side file that every operation rereads and overwrites; it is set once by the
     * constructor.
     */
    private HostFile contextFile;

    public TomcatContextFileUtils(HostFile contextFile) {
        this.contextFile = contextFile;
    }

    public boolean exists() {
        return contextFile.exists();
    }

    /**
     * Deletes the context file itself, not an entry inside it.
     */
    public boolean delete() {
        return contextFile.delete();
    }

    /**
     * Replaces the document base: a docBase attribute found under a Context is removed first, then
     * the new value is set on the Context from getOrCreateContext, which creates that element when
     * the file is missing or empty.
     */
    public void addOrUpdateContextPath(String docBase) {
        Document doc = getDocument();

        findAndRemoveExistingDocBase(doc);

        Element contextElement = getOrCreateContext(doc);

        contextElement.addAttribute("docBase", docBase);

        saveDocumentInContextFile(doc);
    }

    /**
     * Adds a data source to the context.xml, overwriting any previous data sources with the same JNDI name.
     *
     * @param ds the data source
     */
    public void addOrUpdateDataSource(TomcatDataSource ds) {
        Document doc = getDocument();

        // Removing first means a second call with the same JNDI name replaces the entry instead of
        // adding a duplicate Resource element.
        findAndRemoveExistingDatasource(ds, doc);


        Element context = getOrCreateContext(doc);

        Element newResourceDSElement = context.addElement("Resource");

        // The fixed type value must equal the string used in findAndRemoveExistingDatasource,
        // otherwise later updates and deletes would not find this element.
        CiToXML<TomcatDataSource> toXml = new CiToXML(ds, newResourceDSElement);
        toXml.addTranslation("jndiName", "name");
        toXml.addTranslation("connectionUrl", "url");
        toXml.addTranslation("driverClass", "driverClassName");
        toXml.addAttribute("auth", "Container");
        toXml.addAttribute("type", "javax.sql.DataSource");
        toXml.process();


        saveDocumentInContextFile(doc);
    }

    /**
     * Adds an ActiveMQ connection factory to the context.xml, overwriting any previous ActiveMQConnectionFactory with the same JNDI name.
     *
     * @param amqcf the ActiveMQConnectionFactory
     */
    public void addOrUpdateTomcatActiveMQConnectionFactory(TomcatActiveMQConnectionFactory amqcf) {
        Document doc = getDocument();

        findAndRemoveExistingAMQCF(amqcf, doc);

        Element context = getOrCreateContext(doc);

        // Attributes are written directly here; the type string must match the one in
        // findAndRemoveExistingAMQCF so later updates and deletes remove this element.
        Element newResourceDSElement = context.addElement("Resource");
        newResourceDSElement.addAttribute("name", amqcf.getJndiName());
        newResourceDSElement.addAttribute("auth", "Container");
        newResourceDSElement.addAttribute("type", "org.apache.activemq.ActiveMQConnectionFactory");

        newResourceDSElement.addAttribute("factory", amqcf.getFactory());
        newResourceDSElement.addAttribute("brokerName", amqcf.getBrokerName());
        newResourceDSElement.addAttribute("brokerURL", amqcf.getBrokerURL());

        saveDocumentInContextFile(doc);
    }


    /**
     * Reads and writes the file once for the whole list; for each link any ResourceLink with the
     * same name is detached and a fresh one appended, so two list entries with the same name leave
     * only the later one. An empty list still rewrites the file.
     */
    public void addOrUpdateResources(List<ResourceLink> resources) {

        Document doc = getDocument();
        for (ResourceLink r : resources) {
            findAndRemoveExistingResourceLink(r, doc);
            Element context = getOrCreateContext(doc);
            Element newResourceDSElement = context.addElement("ResourceLink");
            CiToXML<ResourceLink> toXml = new CiToXML(r, newResourceDSElement);
            // The type attribute is the fixed prefix java.lang. followed by r.getType(); for
            // example a type of Integer yields java.lang.Integer.
            toXml.addAttribute("type", "java.lang." + r.getType());
            toXml.process();
        }
        saveDocumentInContextFile(doc);
    }

    /**
     * Removes each named ResourceLink and writes the file once; names with no match leave the
     * document unchanged.
     */
    public void deleteResources(List<ResourceLink> resources) {
        Document doc = getDocument();
        for (ResourceLink r : resources) {
            findAndRemoveExistingResourceLink(r, doc);
        }
        saveDocumentInContextFile(doc);
    }

    /**
     * Matches on name only, whatever the link's type, and removes every match rather than just the
     * first.
     */
    private void findAndRemoveExistingResourceLink(ResourceLink r, Document doc) {

        // compare names in code rather than building an XPath expression from the name
        List<Node> resourceTypeList = doc.selectNodes("//Context/ResourceLink");
        for (Node n : resourceTypeList) {
            if (String.valueOf(r.getName()).equals(((Element) n).attributeValue("name"))) {
                n.detach();
            }
        }
    }

    /**
     * Always returns true; when no matching data source exists the document is unchanged but the
     * file is still rewritten.
     */
    public boolean deleteDataSource(TomcatDataSource ds) {
        Document doc = getDocument();

        findAndRemoveExistingDatasource(ds, doc);

        saveDocumentInContextFile(doc);

        return true;
    }

    /**
     * Always returns true, and rewrites the file even when no matching factory was found.
     */
    public boolean deleteTomcatActiveMQConnectionFactory(TomcatActiveMQConnectionFactory amqcf) {
        Document doc = getDocument();

        findAndRemoveExistingAMQCF(amqcf, doc);

        saveDocumentInContextFile(doc);

        return true;
    }

    /**
     * Attempts to remove any existing ActiveMQConnectionFactory to the supplied document.
     *
     * @param tomcatResource the ActiveMQConnectionFactory
     * @param doc                the document to remove the ActiveMQConnectionFactory from.
     */
    private void findAndRemoveExistingAMQCF(TomcatActiveMQConnectionFactory tomcatResource, Document doc) {
        findAndRemoveExistingTomcatResource(tomcatResource, doc, "org.apache.activemq.ActiveMQConnectionFactory");
    }

    /**
     * Attempts to remove any existing datasource to the supplied document.
     *
     * @param tomcatResource the data source
     * @param doc                the document to remove the data source from.
     */
    private void findAndRemoveExistingDatasource(TomcatDataSource tomcatResource, Document doc) {
        findAndRemoveExistingTomcatResource(tomcatResource, doc, "javax.sql.DataSource");
    }


    /**
     * Returns the parsed file, or a new empty document when the file does not exist; in that case
     * the parent directory is created first so the later save has somewhere to write.
     */
    private Document getDocument() {
        Document doc;
        if (contextFile.exists()) {
            SAXReader reader = new SAXReader();
            try {
                // External general and parameter entities and external DTD loading are switched
                // off, so parsing reads only the file's own content.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                doc = reader.read(contextFile.get());
            } catch (SAXException e) {
                throw new RuntimeIOException("Unable to parse existing context xml file " + contextFile.getName(), e);
            } catch (RuntimeIOException e) {
                throw new RuntimeIOException("Unable to parse existing context xml file " + contextFile.getName(), e);
            } catch (DocumentException e) {
                throw new RuntimeIOException("Unable to parse existing context xml file " + contextFile.getName(), e);
            }
        } else {
            doc = DocumentHelper.createDocument();
            HostFile parentFile = contextFile.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
        }
        return doc;
    }

    /**
     * Attempts to remove any existing resource to the supplied document.
     *
     * @param tomcatResource the resource
     * @param doc                the document to remove the resource from.
     * @param resourceType       the resource type
     */
    private void findAndRemoveExistingTomcatResource(TomcatResource tomcatResource, Document doc, String resourceType) {
        // The type comparison ignores case while the name comparison is exact; for example a
        // Resource with type JAVAX.SQL.DATASOURCE and name jdbc/x is removed for
        // javax.sql.DataSource and jdbc/x, but not for jdbc/X.
        List resourceTypeList = doc.selectNodes("//Context/Resource/@type");
        Iterator iter = resourceTypeList.iterator();
        while (iter.hasNext()) {
            Attribute type = (Attribute) iter.next();
            String value = type.getValue();
            if (value.equalsIgnoreCase(resourceType)) {
                Element resource = type.getParent();
                Attribute name = (Attribute) resource.selectSingleNode("@name");
                String nameValue = name.getValue();
                if (nameValue.equals(tomcatResource.getJndiName())) {
                    Element parent = resource.getParent();
                    parent.remove(resource);
                }
            }
        }
    }

    /**
     * Only the first docBase attribute found under any Context is removed.
     */
    private void findAndRemoveExistingDocBase(Document doc) {
        Attribute docBaseAttr = (Attribute) doc.selectSingleNode("//Context/@docBase");
        if (docBaseAttr != null) {
            docBaseAttr.getParent().remove(docBaseAttr);
        }
    }

    /**
     * The whole document is serialized into memory before uploading, so a failure while writing
     * XML leaves the host file as it was.
     */
    private void saveDocumentInContextFile(Document doc) {
        StringWriter stringWriter = new StringWriter();

        XMLWriter xmlWriter = new XMLWriter(stringWriter);
        try {
            xmlWriter.write(doc);
            xmlWriter.close();
        } catch (IOException e) {
            throw new RuntimeIOException("Unable to add or update Tomcat context xml file " + contextFile.getName(), e);
        }
        HostFileUtils.putStringToHostFile(stringWriter.toString(), contextFile);
    }

    /**
     * Ensures that the supplied document includes an element of type 'Context' as it's root. If the document does not
     * have the supplied root element, one is created.
     *
     * @param doc the document to be examined.
     */
    private Element getOrCreateContext(Document doc) {
        // A document with no Context element, such as one from a missing file, gets a new Context
        // root.
        Element contextElement;
        if (doc.selectSingleNode("//Context") == null) {
            contextElement = doc.addElement("Context");
        } else {
            // A relative path on the document selects the root element when that root is named
            // Context.
            contextElement = (Element) doc.selectSingleNode("Context");
        }
        return contextElement;
    }
}
