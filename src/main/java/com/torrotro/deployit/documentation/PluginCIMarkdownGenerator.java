/*
 * Scans a package for classes annotated with ConfigurationItem, wraps each in a
 * ConfigurationItemDescriptor, and renders them all as Markdown into one shared buffer. main
 * builds the descriptors and sorts them by simple name. printHelp then writes one section per
 * descriptor, using sortProperties to order the properties and getType for each type label.
 * appendToFile writes the finished buffer once, either to standard output or to the end of a file,
 * so nothing is emitted until every section is built.
 */
package com.torrotro.deployit.documentation;

import com.google.common.collect.Maps;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates documentation in Markdown format for all ConfigurationItems.
 * With the <em>filename</em> argument, will modify an existing file by appending
 * new documentation.
 */
public class PluginCIMarkdownGenerator {

    /**
     * Usage: PluginCIMarkdownGenerator [filename for the ci documentation] [package to scan]
     * @param args filename, package
     */
	public static void main(String[] args) throws SecurityException, NoSuchFieldException, IOException {
        String filter = "com.torrotro.deployit.ci";
        String outputFilename = null;

        // Arguments are positional, so the package can only be overridden when a filename is also
        // given; with no arguments, output goes to standard output.
        if(args.length > 0) {
            outputFilename = args[0];
        }
        if(args.length > 1) {
            filter = args[1];
        }
        logger.info("Generating documentation for CIs matching " + filter + " and appending to file " + outputFilename);

        // Only type-level annotations are indexed, which is what the lookup below queries.
        Reflections reflections = new Reflections(filter, new Scanner[] {new TypeAnnotationsScanner()});
		Set<Class<?>> annotatedWith = reflections.getTypesAnnotatedWith(ConfigurationItem.class);
		
		List<ConfigurationItemDescriptor> toPrint = new ArrayList<>();
		for (Class<?> aClass : annotatedWith) {
            logger.info("Adding class {}", aClass);
			// Each descriptor gets its own new empty map; the raw casts bypass generic type
			// checks.
			toPrint.add(new ConfigurationItemDescriptor((Class) aClass, (Map) Maps.newHashMap()));
		}
		
		// Sorting gives a fixed output order regardless of the set's iteration order; two CIs with
		// equal simple names keep their arbitrary relative order.
		Collections.sort(toPrint, new Comparator<ConfigurationItemDescriptor>() {
			@Override
			public int compare(ConfigurationItemDescriptor o1, ConfigurationItemDescriptor o2) {
				return o1.getSimpleName().compareTo(o2.getSimpleName());
			}
		});
		
		StringBuilder sb = new StringBuilder();
		for(ConfigurationItemDescriptor ciDescriptor : toPrint) {
			printHelp(sb, ciDescriptor);
		}

        appendToFile(outputFilename, sb);

	}

    private static void appendToFile(String outputFilename, StringBuilder sb) throws IOException {
        if (outputFilename == null) {
            System.out.print(sb);
            return;
        }
        // The true flag opens the file in append mode, so existing content is kept and the new
        // sections land at its end.
        FileWriter fw = new FileWriter(new File(outputFilename), true);
        fw.append(sb);
        fw.close();
    }

    private static void printHelp(StringBuilder sb, ConfigurationItemDescriptor ciDescriptor) {
		sb.append("\n");
		// The Formatter writes straight into sb, so its output and the direct sb.append calls
		// appear in call order.
		Formatter fmt = new Formatter(sb);
		fmt.format("## %s ##\n\n", ciDescriptor.getSimpleName());
		fmt.format("%s\n\n", ciDescriptor.getDescription());
		fmt.format("_Type_: %s\n\n", ciDescriptor.getType());
		
		if(ciDescriptor.getPropertyDescriptors().length > 0) {
			fmt.format("_Properties:_\n\n");

			for(ConfigurationItemPropertyDescriptor property : sortProperties(ciDescriptor.getPropertyDescriptors())) {
                // Required names are wrapped in ** (bold) and optional ones in _ (italic); for
                // example, a required CI property host of class Host renders as "* **host(Host)**:
                // description".
                fmt.format("* %s%s(%s)%s: %s\n",
                        property.isRequired() ? "**" : "_",
                        property.getName(),
                        getType(property),
                        property.isRequired() ? "**" : "_",
                        property.getDescription());
                // Enum values go on a nested bullet in Arrays.toString form, such as "[A, B]".
                if (property.getType() == ConfigurationItemPropertyType.ENUM) {
                    fmt.format("    * Values: %s\n", Arrays.toString(property.getEnumValues()));
                }
			}
		}
		// These trailing newlines, plus the leading newline of the next section, keep a blank line
		// between sections.
		sb.append("\n");
		sb.append("\n");
	}
	
	
	private static Collection<ConfigurationItemPropertyDescriptor> sortProperties(ConfigurationItemPropertyDescriptor[] propertyDescriptors) {
		// Arrays.asList wraps the array without copying, so sorting reorders the array passed in.
		List<ConfigurationItemPropertyDescriptor> result = Arrays.asList(propertyDescriptors);
		Collections.sort(result, new Comparator<ConfigurationItemPropertyDescriptor>() {
			@Override
			public int compare(ConfigurationItemPropertyDescriptor o1, ConfigurationItemPropertyDescriptor o2) {
				// Required properties sort before optional ones, then by name within each group;
				// for example, required b precedes optional a.
				int result = o1.isRequired() == o2.isRequired() ? 0 : o1.isRequired() ? -1 : 1;
				if(result == 0) {
					result = o1.getName().compareTo(o2.getName());
				}
				return result;
			}
		});
		return result;
	}

	private static String getType(ConfigurationItemPropertyDescriptor property) {
		ConfigurationItemPropertyType type = property.getType();
		// CI properties show their class name and collections show their member class name; any
		// other type falls back to its enum constant name.
		if(type == ConfigurationItemPropertyType.CI) {
			return property.getPropertyClassname();
		} else if(type == ConfigurationItemPropertyType.SET_OF_CIS) {
			return String.format("Set<%s>", property.getCollectionMemberClassname());
		} else if(type == ConfigurationItemPropertyType.SET_OF_STRINGS) {
			return "Set<String>";
		} else if(type == ConfigurationItemPropertyType.LIST_OF_OBJECTS) {
			return String.format("List<%s>", property.getCollectionMemberClassname());			
		}else {
			return property.getType().name();
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(PluginCIMarkdownGenerator.class);
}
