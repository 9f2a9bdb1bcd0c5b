/*
 * Prints a configuration item and its visible, non-null properties to standard output as an
 * indented text tree. printCi prints the type and hands off to printProperties, which walks the
 * properties and calls printChild for nested CIs. printChild reads each nested CI from the
 * repository by id and recurses into printProperties, or prints a reference line if the id is
 * already known. All of this shares one instance's set of printed ids, so reference detection
 * covers one print run.
 */
package com.torrotro.deployit.cli.api.internal;

import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Prints CI trees as text. A CI met again in one print run shows as a REFERENCE, which also ends
 * cycles. Referenced CIs are read from the repository to be expanded.
 */
public class PrintHelper {
    /**
     * Ids already expanded by this instance, shared across all recursion levels; adding an id
     * twice is harmless.
     */
    private final Set<String> printed = new HashSet<>();

    private PrintHelper() {
    }

    /**
     * Each call returns a fresh instance with an empty set, so ids seen in an earlier run never
     * turn into references in the next one.
     */
    public static PrintHelper getInstance() {
        return new PrintHelper();
    }

    public void printCi(ConfigurationItem ci, RepositoryService repository) {
        System.out.println(ci.getType());
        printProperties(ci, "", repository);
    }

    /**
     * Marking every id first makes a CI that another CI in the batch points to show as a reference
     * there, while it is still printed in full at top level, because printCi does not check the
     * set.
     */
    public void printCis(Collection<ConfigurationItem> cis, RepositoryService repository) {
        for (ConfigurationItem ci : cis) {
            printed.add(ci.getId());
        }
        for (ConfigurationItem ci : cis) {
            printCi(ci, repository);
        }
    }

    private void printProperties(ConfigurationItem ci, String indent, RepositoryService repository) {
        // Recording the id before recursing stops cycles: if A points to B and B back to A, B's
        // property prints "REFERENCE => A".
        printed.add(ci.getId());
        println(indent, "id", ci.getId(), false);
        println(indent, "values", null, true);
        indent = indent + "    ";
        Descriptor descriptor = DescriptorRegistry.getDescriptor(ci.getType());
        List<PropertyDescriptor> properties = new ArrayList<>();
        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            // Filtering before the loop lets last be computed on the visible list, so the final
            // shown property gets the closing connector.
            if (!pd.isHidden() && pd.get(ci) != null) properties.add(pd);
        }
        for (int i = 0; i < properties.size(); i++) {
            PropertyDescriptor pd = properties.get(i);
            boolean last = i == properties.size() - 1;
            // A vertical bar continues below a sibling that has later siblings, and plain spaces
            // follow the last one; for indent "    " and not last this gives "    |   ".
            String childIndent = indent + (last ? "    " : "|   ");
            Object value = pd.get(ci);
            if (value instanceof ConfigurationItem) {
                printChild(indent, pd.getName(), (ConfigurationItem) value, last, childIndent, repository);
            } else if (value instanceof Collection) {
                println(indent, pd.getName(), null, last);
                // Copying into a list allows index access, which the last-item check needs.
                List<?> items = new ArrayList<>((Collection<?>) value);
                for (int j = 0; j < items.size(); j++) {
                    Object item = items.get(j);
                    boolean lastItem = j == items.size() - 1;
                    if (item instanceof ConfigurationItem) {
                        // CIs inside a collection are labelled with their type, and their own
                        // properties go one more level deeper.
                        printChild(childIndent, ((ConfigurationItem) item).getType().toString(), (ConfigurationItem) item, lastItem, childIndent + (lastItem ? "    " : "|   "), repository);
                    } else {
                        println(childIndent, String.valueOf(item), null, lastItem);
                    }
                }
            } else if (value instanceof Map) {
                println(indent, pd.getName(), null, last);
                List<Map.Entry<?, ?>> entries = new ArrayList<>(((Map<?, ?>) value).entrySet());
                for (int j = 0; j < entries.size(); j++) {
                    // Keys are always shown, while values of a password property are masked.
                    println(childIndent, String.valueOf(entries.get(j).getKey()), pd.isPassword() ? "********" : String.valueOf(entries.get(j).getValue()), j == entries.size() - 1);
                }
            } else {
                println(indent, pd.getName(), pd.isPassword() ? "********" : String.valueOf(value), last);
            }
        }
    }

    private void printChild(String indent, String name, ConfigurationItem child, boolean last, String childIndent, RepositoryService repository) {
        // The id is compared rather than the object, so a copy of an already printed CI still
        // counts as printed.
        if (printed.contains(child.getId())) {
            println(indent, name, "REFERENCE => " + child.getId(), last);
        } else {
            // The nested value is used only for its id; what gets printed is the repository copy.
            ConfigurationItem read = repository.read(child.getId());
            println(indent, name, read.getType().toString(), last);
            printProperties(read, childIndent, repository);
        }
    }

    private static void println(String indent, String name, String value, boolean last) {
        // With indent "", last false, name "id" and value "x" this prints "+-- id: x"; a null
        // value leaves out the colon part.
        System.out.println(indent + (last ? "\\-- " : "+-- ") + name + (value != null ? ": " + value : ""));
    }
}
