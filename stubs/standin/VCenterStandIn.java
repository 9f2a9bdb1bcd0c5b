package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for a vCenter's vim25 SOAP web services (url() ends in /sdk) on 127.0.0.1 at a free port, for the calls
 * that yavijava makes for the vSphere plugin's steps: RetrieveServiceContent, Login (a wrong user name or password
 * gets InvalidLogin), FindByInventoryPath (empty where nothing is), RetrieveProperties of a compute resource's
 * resourcePool, a task's info and a virtual machine's guest, and CloneVM_Task, PowerOffVM_Task and Destroy_Task, which
 * finish at once: in success, or in error when their machine or folder is gone. A clone appears in its folder with the
 * next guest IP address of 192.0.2.0/24; a destroyed machine leaves the inventory. It answers from the inventory given
 * to it by path (datacenter/vm/..., datacenter/host/...); any other call gets a NotSupported fault.
 */
public class VCenterStandIn implements AutoCloseable {
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
            + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>";

    /** An inventory item: its managed-object type and id, its path and, for a clone, its guest IP address. */
    private static class Item {
        final String type, id, path;
        String ip;

        Item(String type, String id, String path) {
            this.type = type;
            this.id = id;
            this.path = path;
        }
    }

    private final HttpServer server;
    private final String username, password;
    private final Map<String, Item> byPath = new HashMap<>(), byId = new HashMap<>();
    private final Map<String, String> taskInfos = new HashMap<>();
    private int ids, ips;

    public VCenterStandIn(String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sdk", this::handle);
        server.start();
    }

    /** A host (a compute resource with its root resource pool) at a path such as dc1/host/esx1. */
    public VCenterStandIn host(String path) {
        add("ComputeResource", path);
        return this;
    }

    /** A virtual machine (or template) at a path such as dc1/vm/templates/centos. */
    public VCenterStandIn vm(String path) {
        add("VirtualMachine", path);
        return this;
    }

    /** A folder at a path such as dc1/vm/web. */
    public VCenterStandIn folder(String path) {
        add("Folder", path);
        return this;
    }

    /** Whether anything is at the inventory path. */
    public synchronized boolean has(String path) {
        return byPath.containsKey(path);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sdk";
    }

    public void close() {
        server.stop(0);
    }

    /** Adds an item at the path, and its missing parents: the first one a datacenter, the others folders. */
    private synchronized Item add(String type, String path) {
        int slash = path.lastIndexOf('/');
        if (slash > 0 && !byPath.containsKey(path.substring(0, slash))) {
            add(path.indexOf('/') == slash ? "Datacenter" : "Folder", path.substring(0, slash));
        }
        Item item = new Item(type, type.toLowerCase() + "-" + ++ids, path);
        byPath.put(path, item);
        byId.put(item.id, item);
        return item;
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String reply;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = child(factory.newDocumentBuilder().parse(x.getRequestBody()).getDocumentElement(), null);
            Element call = child(body, null);
            reply = "<" + call.getLocalName() + "Response xmlns=\"urn:vim25\">" + answer(call) + "</" + call.getLocalName() + "Response>";
        } catch (Fault f) {
            status = 500;
            reply = "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + esc(f.getMessage())
                    + "</faultstring><detail><" + f.type + "Fault xmlns=\"urn:vim25\" xsi:type=\"" + f.type + "\"/></detail></soapenv:Fault>";
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = (ENVELOPE + reply + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    /** The content of the call's response element. */
    private String answer(Element call) throws Fault {
        Item self = byId.get(text(call, "_this"));
        switch (call.getLocalName()) {
            case "RetrieveServiceContent":
                return "<returnval><rootFolder type=\"Folder\">group-d1</rootFolder>"
                        + "<propertyCollector type=\"PropertyCollector\">propertyCollector</propertyCollector>"
                        + "<about><name>vCenter stand-in</name><apiType>VirtualCenter</apiType><apiVersion>6.0</apiVersion></about>"
                        + "<sessionManager type=\"SessionManager\">SessionManager</sessionManager>"
                        + "<searchIndex type=\"SearchIndex\">SearchIndex</searchIndex></returnval>";
            case "Login":
                if (!username.equals(text(call, "userName")) || !password.equals(text(call, "password"))) {
                    throw new Fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
                }
                return "<returnval><key>session-1</key><userName>" + esc(username) + "</userName></returnval>";
            case "FindByInventoryPath":
                Item found = byPath.get(text(call, "inventoryPath"));
                return found == null ? "" : mor("returnval", found);
            case "RetrieveProperties":
                StringBuilder objects = new StringBuilder();
                for (Element spec : children(call, "specSet")) {
                    Element obj = child(child(spec, "objectSet"), "obj");
                    StringBuilder props = new StringBuilder();
                    for (Element name : children(child(spec, "propSet"), "pathSet")) {
                        props.append("<propSet><name>").append(name.getTextContent()).append("</name>")
                                .append(property(obj.getAttribute("type"), obj.getTextContent(), name.getTextContent())).append("</propSet>");
                    }
                    objects.append("<returnval><obj type=\"").append(obj.getAttribute("type")).append("\">")
                            .append(obj.getTextContent()).append("</obj>").append(props).append("</returnval>");
                }
                return objects.toString();
            case "CloneVM_Task":
                Item folder = byId.get(text(call, "folder"));
                if (self == null || folder == null) {
                    return task("VirtualMachine.clone", null);
                }
                Item clone = add("VirtualMachine", folder.path + "/" + text(call, "name"));
                clone.ip = "192.0.2." + ++ips;
                return task("VirtualMachine.clone", clone);
            case "PowerOffVM_Task":
                return task("VirtualMachine.powerOff", self);
            case "Destroy_Task":
                if (self != null) {
                    byPath.remove(self.path);
                    byId.remove(self.id);
                }
                return task("VirtualMachine.destroy", self);
            default:
                throw new Fault("NotSupported", "The vCenter stand-in does not answer " + call.getLocalName());
        }
    }

    /** The val of a property the steps read: a compute resource's resourcePool, a task's info or a machine's guest. */
    private String property(String type, String id, String name) throws Fault {
        if (type.equals("Task") && name.equals("info") && taskInfos.containsKey(id)) {
            return "<val xsi:type=\"TaskInfo\">" + taskInfos.get(id) + "</val>";
        }
        Item item = byId.get(id);
        if (item == null) {
            throw new Fault("ManagedObjectNotFound", "The object has already been deleted or has not been completely created");
        } else if (type.equals("ComputeResource") && name.equals("resourcePool")) {
            return "<val type=\"ResourcePool\" xsi:type=\"ManagedObjectReference\">resgroup-" + id.replaceAll("\\D", "") + "</val>";
        } else if (type.equals("VirtualMachine") && name.equals("guest")) {
            return "<val xsi:type=\"GuestInfo\">" + (item.ip == null ? "" : "<ipAddress>" + item.ip + "</ipAddress>") + "</val>";
        }
        throw new Fault("InvalidProperty", "The vCenter stand-in does not answer property " + name + " of " + type);
    }

    /** Starts a task, finished at once: in success with its machine as result, or in error when there is none. */
    private String task(String descriptionId, Item vm) {
        String id = "task-" + ++ids;
        taskInfos.put(id, "<key>" + id + "</key><task type=\"Task\">" + id + "</task><descriptionId>" + descriptionId + "</descriptionId>"
                + (vm == null ? "<state>error</state><cancelled>false</cancelled><cancelable>false</cancelable><error>"
                + "<fault xsi:type=\"ManagedObjectNotFound\"/><localizedMessage>The object has already been deleted or has not been"
                + " completely created</localizedMessage></error>"
                : "<state>success</state><cancelled>false</cancelled><cancelable>false</cancelable>" + mor("result", vm)
                .replace("\">", "\" xsi:type=\"ManagedObjectReference\">")));
        return "<returnval type=\"Task\">" + id + "</returnval>";
    }

    private static String mor(String tag, Item item) {
        return "<" + tag + " type=\"" + item.type + "\">" + item.id + "</" + tag + ">";
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent();
    }

    private static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The child elements of the local name, or all of them for null. */
    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                found.add((Element) n);
            }
        }
        return found;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A vim25 fault of the type with its fault string. */
    private static class Fault extends Exception {
        final String type;

        Fault(String type, String message) {
            super(message);
            this.type = type;
        }
    }
}
