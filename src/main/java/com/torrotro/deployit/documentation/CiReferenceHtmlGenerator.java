/*
 * Writes an HTML reference page for configuration-item descriptors taken from DescriptorRegistry,
 * sending all output to the supplied PrintWriter. generate() selects the descriptors whose type
 * prefix is in the prefix list, or every descriptor when the list is empty, and sorts them by type
 * name. It then writes a table of contents grouped into six categories, followed by one details
 * block per descriptor listing hierarchy, interfaces, public and hidden properties and control
 * tasks. The same prefix list decides both which descriptors are documented and whether a
 * referenced type is rendered as an in-page link or as plain text.
 */
package com.torrotro.deployit.documentation;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.boot.PluginBooter;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.MethodDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiReferenceHtmlGenerator {

	/**
	 * Type prefixes to document, matched exactly against Type.getPrefix() with List.contains; an
	 * empty list selects every registered descriptor. It must be non-null, since generate calls
	 * isEmpty on it.
	 */
	private List<String> prefixes;
	/**
	 * Receives every HTML fragment in call order; nothing here flushes or closes it, so the caller
	 * must do so after generate returns.
	 */
	private PrintWriter writer;

	static {
		// Runs once when the class loads, before any instance exists, so the plugin boot has
		// happened before generate reads DescriptorRegistry.
		PluginBooter.bootWithoutGlobalContext();
	}

	/**
	 * The six descriptor predicates split on isVirtual and on assignability to Deployable or
	 * Deployed. Checked case by case, every descriptor matches at least one of them, and a
	 * descriptor assignable to both Deployable and Deployed matches two, so it is listed under
	 * both categories.
	 */
	private static final Predicate<Descriptor> DEPLOYABLE_PREDICATE = new Predicate<Descriptor>() {
		@Override
		public boolean apply(Descriptor input) {
			return !input.isVirtual() && input.isAssignableTo(Deployable.class);
		}
	};

	private static final Predicate<Descriptor> VIRTUAL_DEPLOYABLE_PREDICATE = new Predicate<Descriptor>() {
		@Override
		public boolean apply(Descriptor input) {
			return input.isVirtual() && input.isAssignableTo(Deployable.class);
		}
	};

	private static final Predicate<Descriptor> DEPLOYED_PREDICATE = new Predicate<Descriptor>() {
		@Override
		public boolean apply(Descriptor input) {
			return !input.isVirtual() && input.isAssignableTo(Deployed.class);
		}
	};

	private static final Predicate<Descriptor> VIRTUAL_DEPLOYED_PREDICATE = new Predicate<Descriptor>() {
		@Override
		public boolean apply(Descriptor input) {
			return input.isVirtual() && input.isAssignableTo(Deployed.class);
		}
	};

	/**
	 * Topology here means anything that is neither Deployable nor Deployed; the virtual variant
	 * below differs only in the isVirtual test.
	 */
	private static final Predicate<Descriptor> TOPOLOGY_PREDICATE = new Predicate<Descriptor>() {
		@Override
		public boolean apply(Descriptor input) {
			return !input.isVirtual() && !input.isAssignableTo(Deployable.class) && !input.isAssignableTo(Deployed.class);
		}
	};

	private static final Predicate<Descriptor> VIRTUAL_TOPOLOGY_PREDICATE = new Predicate<Descriptor>() {
		@Override
		public boolean apply(Descriptor input) {
			return input.isVirtual() && !input.isAssignableTo(Deployable.class) && !input.isAssignableTo(Deployed.class);
		}
	};

	/**
	 * Hidden and public are exact complements, so each property appears in exactly one of the two
	 * property tables of its descriptor.
	 */
	private static final Predicate<PropertyDescriptor> HIDDEN_PROPERTY_PREDICATE = new Predicate<PropertyDescriptor>() {
		@Override
		public boolean apply(PropertyDescriptor input) {
			return input.isHidden();
		}
	};
	private static final Predicate<PropertyDescriptor> PUBLIC_PROPERTY_PREDICATE = new Predicate<PropertyDescriptor>() {
		@Override
		public boolean apply(PropertyDescriptor input) {
			return !input.isHidden();
		}
	};

	private static final Logger logger = LoggerFactory.getLogger(CiReferenceHtmlGenerator.class);

	/**
	 * Both arguments are stored as given and used by every later call.
	 */
	public CiReferenceHtmlGenerator(List<String> prefixes, PrintWriter writer) {
		this.prefixes = prefixes;
		this.writer = writer;
	}

	/**
	 * The wrapping div is opened before the table of contents and closed after the details, so
	 * both sections share one positioned container.
	 */
	public void generate() {
		// Prints the prefix list through List.toString, for example "CIs with prefix '[udm,
		// file]'".
		logger.info("Generating documentation for " + (!prefixes.isEmpty() ? "CIs with prefix '" + prefixes + "'" : "all CIs"));
		List<Descriptor> descriptors = findDescriptorsToGenerateReferenceDocFor(prefixes);
		logger.info("Found " + descriptors.size() + " CI descriptors to generate documentation for.");
		writer.println("<div style='width:100%; position:relative'>");
		generateCiTableOfContentForAllCategories(descriptors);
		generateCiDetails(descriptors);
		writer.println("</div>");
	}

	/**
	 * Categories are written in a fixed order: the three non-virtual ones first, then the three
	 * virtual ones. A category with no matching descriptors produces no heading and no table.
	 */
	private void generateCiTableOfContentForAllCategories(Collection<Descriptor> sortedDescriptors) {
		writer.printf("<h1 class='ci-toc-category'>CI Reference</h1>");
		writer.printf("<h2>Configuration Item Overview</h2>");
		generateCiTableOfContentForCategory(sortedDescriptors, "Deployable Configuration Items", DEPLOYABLE_PREDICATE);
		generateCiTableOfContentForCategory(sortedDescriptors, "Deployed Configuration Items", DEPLOYED_PREDICATE);
		generateCiTableOfContentForCategory(sortedDescriptors, "Topology Configuration Items", TOPOLOGY_PREDICATE);
		generateCiTableOfContentForCategory(sortedDescriptors, "Virtual Deployable Configuration Items", VIRTUAL_DEPLOYABLE_PREDICATE);
		generateCiTableOfContentForCategory(sortedDescriptors, "Virtual Deployed Configuration Items", VIRTUAL_DEPLOYED_PREDICATE);
		generateCiTableOfContentForCategory(sortedDescriptors, "Virtual Topology Configuration Items", VIRTUAL_TOPOLOGY_PREDICATE);
	}

	private void generateCiDetails(Collection<Descriptor> sortedDescriptors) {
		this.writer.printf("<h2 class='ci-details-title'>Configuration Item Details</h2>");
		for (Descriptor descriptor : sortedDescriptors) {
			// The anchor name is the type's string form, which is exactly the href target used by
			// the table of contents and by writeTypeAnchor, so those links land here.
			writer.printf("<a name='%s'></a><h3 class='ci-detail-title'>%s</h3>", descriptor.getType(), descriptor.getType());
			// The relations table is written only when at least one of the two rows has content,
			// so a descriptor with no supertypes and no interfaces gets no empty table.
			if (!descriptor.getSuperClasses().isEmpty() || !descriptor.getInterfaces().isEmpty()) {
				writer.print("<div><table class='ci-relations-table'>");
				if (!descriptor.getSuperClasses().isEmpty()) {
					generateTypeRow(descriptor.getSuperClasses(), "Hierarchy", "<span> >> </span>");
				}
				if (!descriptor.getInterfaces().isEmpty()) {
					generateTypeRow(descriptor.getInterfaces(), "Interfaces", "<span>, </span>");
				}
				writer.print("</table></div>");
			}
			writer.printf("<p class='ci-description'>%s</p>\n", descriptor.getDescription());
			// Properties are sorted once, then filtered twice from the same sorted list, so both
			// tables keep the required-first, name-ordered sequence.
			Collection<PropertyDescriptor> props = sortProperties(descriptor.getPropertyDescriptors());
			generateCiPropertiesTable(props, "Public Properties", PUBLIC_PROPERTY_PREDICATE);
			generateCiPropertiesTable(props, "Hidden Properties", HIDDEN_PROPERTY_PREDICATE);
			Collection<MethodDescriptor> tasks = sortMethodDescriptors(descriptor.getControlTasks());
			generateCiControlTaskTable(tasks, "Control Tasks");
			writer.println("<hr class='ci-details-separator'/>");
		}
	}

	/**
	 * Writes a separator only between items, never after the last one. For three types A, B and C,
	 * count reaches 1 and 2 while still below size 3, giving "A sep B sep C".
	 */
	private void generateTypeRow(Collection<Type> superClasses, String title, String separator) {
		writer.printf("<tr><th>%s</th><td>", title);
		int count = 0;
		for (Type superClass : superClasses) {
			writeTypeAnchor(superClass);
			count++;
			if (count < superClasses.size()) {
				writer.print(separator);
			}
		}
		writer.print("</td></tr>");
	}

	private void writeTypeAnchor(Type type) {
		// Only types inside the documented prefix set have an anchor on this page, so any other
		// type is printed as plain text rather than as a link that would go nowhere.
		if (isTypePartOfReferencedDoc(type)) {
			writer.printf("<a href='#%s'>%s</a>", type, type);
		} else {
			writer.printf("<span>%s</span>", type);
		}
	}

	private void generateCiPropertiesTable(Collection<PropertyDescriptor> properties, String title, Predicate<PropertyDescriptor> predicate) {
		// Collections2.filter returns a filtered view of properties, and isEmpty skips the whole
		// table, including its title header, when no property matches.
		Collection<PropertyDescriptor> elems = Collections2.filter(properties, predicate);
		if (elems.isEmpty()) return;
		writer.printf("<table class='ci-properties nobreak'  cellspacing='0' cellpadding='3'><tr class='odd ci-prop-header'><th>%s</th></tr>", title);
		int row = 0;
		for (PropertyDescriptor prop : elems) {
			// Row striping starts at "even" for the first row and alternates on each later row.
			String rowClasses = row % 2 == 0 ? "even" : "odd";
			String required = "";
			if (prop.isRequired()) {
				required = "<span class='required'>&nbsp;</span>";
			}
			String icons = "";
			if (prop.isAsContainment()) {
				icons += "<img title='Containment relationship' class='containerImg' src='image/container.png'/>";
			}
			if (prop.isInspectionProperty()) {
				icons += "<img title='Inspection property.' class='inspectImg' src='image/inspect.png'/>";
			}
			// The kind text is extended per kind. An ENUM with values A and B becomes "ENUM [A,
			// B]", and a CI, SET_OF_CI or LIST_OF_CI property referencing type t becomes, for
			// example, "CI&lt;t&gt;", which the browser shows as CI<t>.
			String kind = prop.getKind().toString();
			if (prop.getKind() == PropertyKind.ENUM) {
				kind += " " + Arrays.toString(prop.getEnumValues().toArray());
			}
            if (prop.getKind() == PropertyKind.CI
                    || prop.getKind() == PropertyKind.SET_OF_CI
                    || prop.getKind() == PropertyKind.LIST_OF_CI) {
				kind += "&lt;" + prop.getReferencedType() + "&gt;";
			}
			String defaultVal = "";
			if (prop.getDefaultValue() != null) {
				defaultVal = "&nbsp;=&nbsp;<span class='ci-property-default'>" + prop.getDefaultValue() + "</span>";
			}
			// The anchor is named after the declaring descriptor's type plus "_" plus the property
			// name, so an inherited property gets its declaring type's anchor name even when it is
			// listed under a subtype.
			writer.printf("<tr class='%s'><td>%s<a name='%s_%s'></a><span class='ci-property-name'>%s</span>%s&nbsp;:&nbsp;<span class='ci-property-kind'>%s</span>%s<p class='ci-property-desc'>%s</p></td>\n", rowClasses,
					icons, prop.getDeclaringDescriptor().getType(), prop.getName(), prop.getName(), required, kind, defaultVal, prop.getDescription());
			row++;
		}
		writer.println("</table>");
	}

	/**
	 * Same layout as the property table, but without required markers, kinds or defaults; icons
	 * stays empty for every task.
	 */
	private void generateCiControlTaskTable(Collection<MethodDescriptor> elems, String title) {
		if (elems.isEmpty()) return;
		writer.printf("<table class='ci-properties nobreak'  cellspacing='0' cellpadding='3'><tr class='odd ci-prop-header'><th>%s</th></tr>", title);
		int row = 0;
		for (MethodDescriptor prop : elems) {
			String rowClasses = row % 2 == 0 ? "even" : "odd";
			String icons = "";
			writer.printf("<tr class='%s'><td>%s<a name='%s_%s'></a><span class='ci-property-name'>%s</span><p class='ci-property-desc'>%s</p></td>\n", rowClasses,
					icons, prop.getDeclaringDescriptor().getType(), prop.getName(), prop.getName(), prop.getDescription());
			row++;
		}
		writer.println("</table>");
	}

	private void generateCiTableOfContentForCategory(Collection<Descriptor> sortedDescriptors, String title, Predicate<Descriptor> predicate) {
		Collection<Descriptor> elems = Collections2.filter(sortedDescriptors, predicate);
		if (!elems.isEmpty()) {
			writer.printf("<h3 class='ci-toc-category'>%s</h3>", title);
			generateCiTableOfContent(elems, writer);
		}
	}

	/**
	 * The writer parameter shadows the field, and the only caller passes that same field.
	 */
	private void generateCiTableOfContent(Collection<Descriptor> descriptors, PrintWriter writer) {
		writer.println("<table class='ci-toc nobreak'  cellspacing='0' cellpadding='3'><tr class='odd ci-toc-header'><th>CI</th><th>Description</th></tr>");
		int row = 0;
		for (Descriptor descriptor : descriptors) {
			String rowClass = row % 2 == 0 ? "even" : "odd";
			writer.printf("<tr class='%s'><td><a href='#%s'>%s</a></td><td>%s</td>\n", rowClass, descriptor.getType(), descriptor.getType(), extractFirstSentence(descriptor.getDescription()));
			row++;
		}
		writer.println("</table>");
	}

	/**
	 * Returns the text before the first period, without the period itself. For "Deploys a file.
	 * Runs once" it returns "Deploys a file". Text without a period is returned whole, null yields
	 * "", and a description starting with "." yields "".
	 */
	private String extractFirstSentence(String description) {
		if (description == null)
			return "";
		else {
			if (description.indexOf(".") > -1) {
				return description.substring(0, description.indexOf("."));
			} else {
				return description;
			}
		}
	}

	/**
	 * The registry is filtered through isTypePartOfReferencedDoc, which reads the prefixes field
	 * rather than this parameter, and the result is copied into a new list so it can be sorted.
	 */
	private List<Descriptor> findDescriptorsToGenerateReferenceDocFor(List<String> prefixes) {
		@SuppressWarnings("unchecked") ArrayList<Descriptor> list = Lists.newArrayList(Collections2.filter(DescriptorRegistry.getDescriptors(), new Predicate<Descriptor>() {
			@Override
			public boolean apply(Descriptor input) {
				return isTypePartOfReferencedDoc(input.getType());
			}
		}));

		Collections.sort(list, new Comparator<Descriptor>() {
			@Override
			public int compare(Descriptor o1, Descriptor o2) {
				// Ordering is case-sensitive String.compareTo on the full type string, so
				// uppercase letters sort before lowercase ones.
				return o1.getType().toString().compareTo(o2.getType().toString());
			}
		});

		return list;
	}

	private boolean isTypePartOfReferencedDoc(Type type) {
		return prefixes.isEmpty() || prefixes.contains(type.getPrefix());
	}


	/**
	 * Copies the descriptors before sorting, so the collection the descriptor returned is left
	 * untouched.
	 */
	private Collection<PropertyDescriptor> sortProperties(Collection<PropertyDescriptor> propertyDescriptors) {
		ArrayList<PropertyDescriptor> list = Lists.newArrayList(propertyDescriptors);

		Collections.sort(list, new Comparator<PropertyDescriptor>() {
			@Override
			public int compare(PropertyDescriptor o1, PropertyDescriptor o2) {
				// Required properties come before optional ones, and ties are broken by name. For
				// example, required "url", optional "a" and required "host" sort as host, url, a.
				int result = o1.isRequired() == o2.isRequired() ? 0 : (o1.isRequired() ? -1 : 1);
				if (result == 0) {
					result = o1.getName().compareTo(o2.getName());
				}
				return result;
			}
		});
		return list;
	}

	/**
	 * Control tasks are copied and then ordered by name alone, with the same case-sensitive
	 * comparison used for properties.
	 */
	private Collection<MethodDescriptor> sortMethodDescriptors(Collection<MethodDescriptor> methodDescriptors) {
		ArrayList<MethodDescriptor> list = Lists.newArrayList(methodDescriptors);
		Collections.sort(list, new Comparator<MethodDescriptor>() {
			@Override
			public int compare(MethodDescriptor o1, MethodDescriptor o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		return list;
	}
}
