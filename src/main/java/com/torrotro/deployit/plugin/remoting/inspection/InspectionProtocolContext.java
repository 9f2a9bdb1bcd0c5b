/*
 * Wraps an ExecutionContext so that output lines written during an inspection are scanned for a
 * small text protocol before they are logged. logOutput and logMsgOutput pass each line to
 * handleOutputLine, which dispatches on the prefix. A discovered-item line creates a new item and
 * links it to its parent, an inspected-property line sets one property value, and an
 * inspected-item line promotes a discovered item to inspected, all through the wrapped context's
 * InspectionContext. Lines that match no prefix, or that a handler declines, go unchanged to the
 * wrapped context, and a runtime failure on any line is logged and latched in a flag. Order
 * matters: an item must be discovered before its properties (other than on "this") can be set or
 * it can be marked inspected, and CI references resolve only to items already inspected.
 */
package com.torrotro.deployit.plugin.remoting.inspection;

import com.torrotro.deployit.local.message.ProductName;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.ITask;
import com.torrotro.deployit.plugin.api.inspection.InspectionContext;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry.exists;
import static com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry.getDescriptor;
import static com.torrotro.deployit.plugin.api.reflect.PropertyKind.LIST_OF_CI;
import static com.torrotro.deployit.plugin.api.reflect.PropertyKind.SET_OF_CI;
import static java.lang.String.format;
import static java.lang.System.arraycopy;

public class InspectionProtocolContext implements ExecutionContext {

    /**
     * Wrapped context that receives forwarded output, errors and every delegated call, and whose
     * InspectionContext holds the discovered and inspected maps used below.
     */
    private final ExecutionContext context;
    /**
     * Charset for every URL decode; segments are decoded only after splitting, so an encoded colon
     * (%3A) inside an id or value does not create an extra segment.
     */
    private static final String defaultEncoding = "UTF-8";
    public static final String DISCOVERED_ITEM_PRELUDE = "DISCOVERED-ITEM:";
    public static final String INSPECTED_PROPERTY_PRELUDE = "INSPECTED-PROPERTY:";
    /**
     * Unlike the other two preludes this one has no trailing colon, so "INSPECTED-ITEM:id" splits
     * into exactly two segments, the prelude and the id.
     */
    public static final String INSPECTED_ITEM_PRELUDE = "INSPECTED-ITEM";
    /**
     * The id "this" in property lines, and a parent id equal to this item's id, both resolve to
     * this item.
     */
    protected ConfigurationItem currentInspectedItem;
    /**
     * Volatile so a reader on another thread sees the latch; nothing in this class resets it once
     * a line has failed.
     */
    private volatile boolean inspectionFailed;

    public InspectionProtocolContext(ConfigurationItem inspectedItem, ExecutionContext context) {
        this.context = context;
        this.currentInspectedItem = inspectedItem;
    }

    /**
     * Lets the caller learn after the run whether any protocol line failed, since logOutput
     * swallows the exception itself.
     */
    public boolean isInspectionFailed() {
        return inspectionFailed;
    }

    @Override
    public void logOutput(String output) {
        try {
            // True means the line was protocol and is consumed; false covers both ordinary output
            // and protocol lines a handler declined (unknown type, hidden property and so on),
            // which then appear in the normal log.
            if (handleOutputLine(output, context)) {
                logger.trace("Handled inspection protocol line {}", output);
            } else {
                context.logOutput(output);
            }
        } catch (RuntimeException exc) {
            // if an exception was thrown during inspection, it needs to be persisted on the state
            context.logError("Inspection failed", exc);
            // Only this line is abandoned; later lines are still processed. Failures include the
            // IllegalArgumentException from checkArgument on a malformed line or an unresolved
            // reference.
            inspectionFailed = true;
        }
    }

	/**
	 * Same handling as logOutput, applied to the text getMessage returns for the product name, key
	 * and arguments.
	 */
	public void logMsgOutput(ProductName productName, String key, Object... args) {
        try {
            String output = getMessage(productName, key, args);
            if (handleOutputLine(output, context)) {
                logger.trace("Handled inspection protocol line {}", output);
            } else {
                context.logOutput(output);
            }
        } catch (RuntimeException exc) {
            // if an exception was thrown during inspection, it needs to be persisted on the state
            context.logError("Inspection failed", exc);
            inspectionFailed = true;
        }
    }

    /**
     * Splits on ':' before decoding; Java's split drops trailing empty segments, which matters for
     * map properties given an empty value.
     */
    protected boolean handleOutputLine(String line, ExecutionContext ctx) {
        String[] lineSegments = line.split(":");
        try {
            // The segments are url encoded. Don't forget to decode them.
            if (line.startsWith(DISCOVERED_ITEM_PRELUDE)) {
                // Example: "DISCOVERED-ITEM:Infrastructure%2Fhost%2Fdir:some.Type" gives three
                // segments and the id "Infrastructure/host/dir".
                checkArgument(lineSegments.length == 3, "%s is incorrectly encoded. Expected format '%sid:type' but was %s", DISCOVERED_ITEM_PRELUDE, DISCOVERED_ITEM_PRELUDE, line);
                String id = URLDecoder.decode(lineSegments[1], defaultEncoding);
                // The type name is still encoded here; handleDiscoveredItem decodes it.
                String typeName = lineSegments[2];
                
                return handleDiscoveredItem(id, typeName, ctx);
            }
            else if (line.startsWith(INSPECTED_PROPERTY_PRELUDE)) {
                // More than two segments guarantees only an id and a name; a line with no values
                // passes this check and is declined later in handleInspectedProperty.
                checkArgument(lineSegments.length > 2, "%s is incorrectly encoded. Expected format '%sid:name:value1:value2:..' but was %s", INSPECTED_PROPERTY_PRELUDE, INSPECTED_PROPERTY_PRELUDE, line);
                String id = URLDecoder.decode(lineSegments[1], defaultEncoding);
                String name = URLDecoder.decode(lineSegments[2], defaultEncoding);
                String[] values = new String[lineSegments.length - 3];
                // Everything after the name is a value, e.g. "INSPECTED-PROPERTY:this:env:KEY:VAL"
                // yields values [KEY, VAL].
                arraycopy(lineSegments, 3, values, 0, values.length);
                for (int i = 0; i < values.length; i++) {
                    values[i] = URLDecoder.decode(values[i], defaultEncoding);
                }
                return handleInspectedProperty(id, name, values, ctx);
            }
            else if (line.startsWith(INSPECTED_ITEM_PRELUDE)) {
                checkArgument(lineSegments.length == 2, "%s is incorrectly encoded. Expected format '%sid' but was %s", INSPECTED_ITEM_PRELUDE, INSPECTED_ITEM_PRELUDE, line);
                String id = URLDecoder.decode(lineSegments[1], defaultEncoding);

                return handleInspectedItem(id, ctx);
            }
            // Not a protocol line, so logOutput forwards it as ordinary output.
            return false;
        } catch (UnsupportedEncodingException encodingException) {
            logger.debug("Unsupported encoding exception was encountered while parsing inspected and / or discovered items");
            // Declining means the raw line is logged as ordinary output rather than failing the
            // inspection.
            return false;
        }
    }

    /**
     * Creates an item of the decoded type with the given id, links containment references in both
     * directions, then registers it as discovered. When the type is not registered it logs an
     * error and declines the line.
     */
    private boolean handleDiscoveredItem(String id, String typeName, ExecutionContext ctx)
            throws UnsupportedEncodingException {
        Type type = Type.valueOf(URLDecoder.decode(typeName, defaultEncoding));
        if (!exists(type)) {
            ctx.logError("Discovered item " + id + " of unknown type " + type);
            return false;
        }
        Descriptor d = getDescriptor(type);
        ConfigurationItem discoveredItem = d.newInstance(id);
        setReferenceFromChildToParent(discoveredItem, d, ctx);
        ctx.getInspectionContext().discovered(discoveredItem);
        logger.debug("Discovered item {} with type {}", id, type);
        return true;
    }

    /**
     * For each single-CI containment property of the child, resolves the parent from the id prefix
     * and sets it. It then appends the child to every set- or list-of-CI containment property of
     * the parent whose referenced type the child's type is assignable to. A failed parent lookup
     * throws, which logOutput records as a failed inspection.
     */
    protected void setReferenceFromChildToParent(ConfigurationItem discoveredItem,
            Descriptor d, ExecutionContext ctx) {
        for (PropertyDescriptor pd : d.getPropertyDescriptors()) {
            boolean isReferenceToParent = pd.getKind() == PropertyKind.CI && pd.isAsContainment();
            if (isReferenceToParent) {
                ConfigurationItem parent = getParent(discoveredItem.getId(), pd, ctx);
                pd.set(discoveredItem, parent);
                // Set the reference to the child in the parent as well, so both ends of the relation are filled.
                for (PropertyDescriptor ppd: parent.getType().getDescriptor().getPropertyDescriptors()) {
                    boolean isReferenceToChild = ( ppd.getKind() == SET_OF_CI || ppd.getKind() == LIST_OF_CI ) 
                    							&& ppd.isAsContainment()
                    							&& d.isAssignableTo(ppd.getReferencedType());
                    if (isReferenceToChild) {
                        @SuppressWarnings("unchecked")
						Collection<ConfigurationItem> refs = (Collection<ConfigurationItem>) ppd.get(parent);
                        refs.add(discoveredItem);
                        ppd.set(parent, refs);
                    }
                }
            }
        }
    }

    /**
     * Search order is the current inspected item, then items already inspected, then discovered
     * ones. If none match it throws IllegalArgumentException naming the child and the property.
     */
    private ConfigurationItem getParent(String id, PropertyDescriptor pd, ExecutionContext ctx) {
        String parentId = getParentId(id);
        ConfigurationItem parent;
        if (parentId.equals(currentInspectedItem.getId())) {
            parent = currentInspectedItem;
        } else {
            // parent might have been inspected
            parent = ctx.getInspectionContext().getInspected().get(parentId);
            if (parent == null) {
                // or it could be a discovered, not yet inspected item
                parent = ctx.getInspectionContext().getDiscovered().get(parentId);
                checkArgument(parent != null, "Cannot resolve parent reference from item [%s] for property [%s]", id, pd);
            }
        }
        return parent;
    }

    /**
     * Parent id is everything before the last slash, e.g. "Infrastructure/host/dir" gives
     * "Infrastructure/host"; an id with no slash has no parent and throws.
     */
    private static String getParentId(String id) {
        int indexOfLastSlash = id.lastIndexOf('/');
        checkArgument(indexOfLastSlash != -1, "[%s] has no parent", id);
        return id.substring(0, indexOfLastSlash);
    }

    /**
     * Applies one value to a property of "this" or of a discovered item; items held only in the
     * inspected map are not looked up. Collections gain values[0], maps map values[0] to
     * values[1], CI kinds take a reference that must already be inspected, and other kinds are set
     * to values[0]. It declines the line for no values, an unknown item, an unknown property or a
     * hidden one.
     */
    @SuppressWarnings("unchecked")
	private boolean handleInspectedProperty(String id, String name,
            String[] values, ExecutionContext ctx) {
        logger.trace("Handling inspection for property {} on ci {} with values {}", new Object[]{name, id, Arrays.toString(values)});
        if (values.length == 0) {
            logger.debug("No inspected value specified for property {} on ci {}. Ignoring.", name, id);
            return false;
        }
        ConfigurationItem inspectedItem;
        if (id.equals("this")) {
            inspectedItem = currentInspectedItem;
        } else {
            inspectedItem = ctx.getInspectionContext().getDiscovered().get(id);
            if (inspectedItem == null) {
                ctx.logError(format("Cannot inspect property %s on unknown item %s", name, id));
                return false;
            }
        }
        Descriptor d = inspectedItem.getType().getDescriptor();
        PropertyDescriptor pd = d.getPropertyDescriptor(name);
        if (pd == null) {
            ctx.logOutput("Inspected unknown property " + name + ". Ignoring...");
            return false;
        }
        PropertyKind kind = pd.getKind();
        if (pd.isHidden()) {
            ctx.logOutput("Inspected property " + name + " is hidden. Ignoring...");
            return false;
        }
        switch (kind) {
            case SET_OF_CI:
            case LIST_OF_CI:
                // checkNotNull turns an uninitialised collection property into a
                // NullPointerException, which logOutput records as a failed inspection.
                Collection<ConfigurationItem> refs = checkNotNull((Collection) pd.get(inspectedItem));
                refs.add(resolveCiReference(values[0], pd, ctx));
                break;
            case SET_OF_STRING:
            case LIST_OF_STRING:
                Collection<String> stringProperties = checkNotNull((Collection<String>) pd.get(inspectedItem));
                stringProperties.add(values[0]);
                break;
            case MAP_STRING_STRING:
                Map<String, String> mapProperties = checkNotNull((Map<String, String>) pd.get(inspectedItem));
                // With "INSPECTED-PROPERTY:this:env:KEY:" split drops the trailing empty segment,
                // leaving values [KEY], so KEY maps to "".
                if(values.length == 1) {
                     //no value, but that's fine, still create the key!
                    mapProperties.put(values[0], "");
                } else {
                    mapProperties.put(values[0], values[1]);
                }
                break;
            case CI:
                pd.set(inspectedItem, resolveCiReference(values[0], pd, ctx));
                break;
            default:
                // Any other kind receives the decoded string as it stands.
                pd.set(inspectedItem, values[0]);
                break;
        }
        logger.debug("Inspected property {} on item {}", name, id);
        return true;
    }

    /**
     * Looks only in the inspected map, so referencing an item that is merely discovered throws
     * IllegalArgumentException.
     */
    private static ConfigurationItem resolveCiReference(String id, PropertyDescriptor pd, ExecutionContext ctx) {
        ConfigurationItem referencedCi = ctx.getInspectionContext().getInspected().get(id);
        checkArgument(referencedCi != null, "Cannot resolve CI reference to [%s] from [%s]", id, pd);
        return referencedCi;
    }

    /**
     * Moves a discovered item into the inspected set through the InspectionContext; an id that was
     * never discovered is logged as an error and the line is declined.
     */
    private static boolean handleInspectedItem(String id, ExecutionContext ctx) {
        ConfigurationItem inspectedItem = ctx.getInspectionContext().getDiscovered().get(id);
        if (inspectedItem == null) {
            ctx.logError(format("Cannot mark %s as inspected because it has not been discovered yet", id));
            return false;
        }
        logger.debug("Inspected item {}", inspectedItem);
        ctx.getInspectionContext().inspected(inspectedItem);
        return true;
    }

    /**
     * From here on, calls pass straight to the wrapped context; errors logged here skip the
     * protocol parsing that logOutput applies.
     */
    @Override
    public void logError(String error) {
        context.logError(error);
    }

    @Override
    public void logError(String error, Throwable t) {
        context.logError(error, t);
    }

    @Override
    public Object getAttribute(String name) {
        return context.getAttribute(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        context.setAttribute(name, value);
    }

    @Override
    public Repository getRepository() {
        return context.getRepository();
    }

    @Override
    public InspectionContext getInspectionContext() {
        return context.getInspectionContext();
    }

    @Override
    public ITask getTask() {
        return context.getTask();
    }

    /**
     * Static, so it is initialised when the class loads even though it is declared last.
     */
    private static Logger logger = LoggerFactory.getLogger(InspectionProtocolContext.class);
}
