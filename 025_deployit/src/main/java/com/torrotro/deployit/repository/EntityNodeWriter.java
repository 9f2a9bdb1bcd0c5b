/*
 * Writes a repository entity into a JCR node as pending session changes, without saving them.
 * writeBasics stores only the type name; write stores it too unless writeBasics already ran, then
 * the artifact filename and binary data, then each descriptor property by kind, and finally the
 * $id, $lastModified and optional $creatingTaskId metadata. CI references become JCR reference
 * values to the nodes found at the referenced ids' paths, while containment references are skipped
 * because EntityNodeReader rebuilds them from the repository structure. Callers save the session
 * themselves.
 */
package com.torrotro.deployit.repository;

import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.jackrabbit.value.ReferenceValue;

/**
 * Copies properties from a <code>{@link RepositoryObjectEntity}</code> into a JCR <code>Node</code> (and contained resources).
 */
class EntityNodeWriter {

	/**
	 * The session supplies value factories and resolves referenced CI paths, and entity and node
	 * stay fixed for the writer's lifetime.
	 */
	private final Session session;
	private final RepositoryObjectEntity entity;
	private final Node node;

	/**
	 * Set by writeBasics so that write does not set the type property a second time.
	 */
	private boolean basicsWritten = false;

	public EntityNodeWriter(Session session, RepositoryObjectEntity entity, Node node) {
		this.session = session;
		this.entity = entity;
		this.node = node;
	}

	/**
	 * Writes the basics of this entity into the assigned JCR node without actually writing the content of the entity.
	 *
	 * No changes are saved to the repository, only pending changes in the session are updated.
	 *
	 * @throws javax.jcr.RepositoryException if the basics couldn't be written to the repository
	 */
	public void writeBasics() throws RepositoryException {
		copyConfigurationItemTypeName();
		basicsWritten = true;
	}

	/**
	 * Writes the assigned entity to the JCR node.
	 *
	 * No changes are saved to the repository, only pending changes in the session are updated.
	 *
	 * @throws javax.jcr.RepositoryException if the entity couldn't be written to the repository
	 */
	public void write() throws RepositoryException {
		if (!basicsWritten) {
			writeBasics();
		}
		copyData();
		copyValuesIntoNode();
		// Metadata is written last, and $lastModified is stamped with the current time unless the
		// entity overrides it.
		copyMetadata();
	}

	private void copyConfigurationItemTypeName() throws RepositoryException {
		node.setProperty("$configuration.item.type", entity.getType().toString());
	}

	private void copyData() throws RepositoryException {
		if (entity instanceof ArtifactEntity) {
			ArtifactEntity artifact = (ArtifactEntity) entity;
			// A null filename leaves any existing $filename untouched rather than removing it.
			if (artifact.getFilename() != null) {
				node.setProperty("$filename", artifact.getFilename());
			}
			// When containsData is false, the existing $data property is left as it is.
			if (artifact.containsData()) {
				try {
					InputStream dataInput = artifact.getData().getInput();
					try {
						// createBinary consumes the stream, which the finally block closes even if
						// the binary or property step fails, swallowing close errors; an
						// IOException from the supplier is rethrown as RepositoryException.
						Binary binary = session.getValueFactory().createBinary(dataInput);
						node.setProperty("$data", binary);
					} finally {
						Closeables.closeQuietly(dataInput);
					}
				} catch (IOException exc) {
					throw new RepositoryException("Cannot read artifact data for " + artifact, exc);
				}
			}
		}
	}

	private void copyValuesIntoNode() throws RepositoryException {
		final Descriptor ciDescriptor = DescriptorRegistry.getDescriptor(entity.getType());
		for (PropertyDescriptor pd : ciDescriptor.getPropertyDescriptors()) {
			// A null entity value removes the property from the node, so unsetting a value clears
			// it; a hidden property with a value is neither written nor removed, so its stored
			// value stays intact.
			if (entity.getValue(pd.getName()) == null) {
				removePropertyFromNode(pd);
			} else if (!pd.isHidden()) {
				switch (pd.getKind()) {
					case BOOLEAN:
					case INTEGER:
					case STRING:
					case ENUM:
						copyPrimitivePropertyIntoNode(pd);
						break;
					case SET_OF_STRING:
						copySetOfStringsPropertyIntoNode(pd);
						break;
					case CI:
						copyConfigurationItemPropertyIntoNode(pd);
						break;
					case SET_OF_CI:
						copySetOfConfigurationItemsPropertyIntoNode(pd);
						break;
					case MAP_STRING_STRING:
						copyMapPropertyIntoNode(pd);
						break;
					default:
						throw new IllegalArgumentException("Cannot convert property " + pd.getName() + " because it is of unsupported kind " + pd.getKind());
				}
			}
		}
	}

	/**
	 * Stores the map as a multi-valued string property of key=value entries, so {port=8080} gives
	 * "port=8080", which EntityNodeReader splits at the first '='; entry order follows the map's
	 * iteration and an empty map yields an empty array.
	 */
	private void copyMapPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
		@SuppressWarnings("unchecked") Map<String,String> value = (Map<String, String>) entity.getValue(pd.getName());
		List<Value> valueList = Lists.newArrayList();
		for(String s : value.keySet()) {
			Value v = session.getValueFactory().createValue(s + "=" + value.get(s));
			valueList.add(v);
		}
		Value[] jcrValues = valueList.toArray(new Value[valueList.size()]);
		node.setProperty(pd.getName(), jcrValues);
	}

	private void copyMetadata() throws RepositoryException {
		node.setProperty("$id", entity.getId());
		// Because the fallback is the current time, every write without an override refreshes the
		// timestamp.
		if (entity.getOverrideLastModified() != null) {
			node.setProperty("$lastModified", entity.getOverrideLastModified());
		} else {
			node.setProperty("$lastModified", Calendar.getInstance());
		}
		// A null creating task id leaves any existing $creatingTaskId in place.
		if (entity.getCreatingTaskId() != null) {
			node.setProperty("$creatingTaskId", entity.getCreatingTaskId());
		}
	}

	/**
	 * getProperty throws PathNotFoundException when the property is absent, and ignoring it makes
	 * removal a no-op for properties that were never written.
	 */
	private void removePropertyFromNode(PropertyDescriptor pd) throws RepositoryException {
		try {
			node.getProperty(pd.getName()).remove();
		} catch (PathNotFoundException ignored) {
		}
	}

	/**
	 * All primitive kinds, including BOOLEAN, INTEGER and ENUM, must be held as a String on the
	 * entity and are stored as string properties.
	 */
	private void copyPrimitivePropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
		String valueAsString = convertObjectValueToString(pd, entity.getValue(pd.getName()));
		node.setProperty(pd.getName(), valueAsString);
	}

	/**
	 * Each element must be a String, and one bad element aborts before setProperty, so the node
	 * keeps its previous value.
	 */
	private void copySetOfStringsPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
		final ValueFactory valueFactory = session.getValueFactory();
		Collection<?> valueAsCollection = convertObjectValueToCollection(pd, entity.getValue(pd.getName()));
		List<Value> jcrValueList = Lists.newArrayList();
		for (Object each : valueAsCollection) {
			if (!(each instanceof String)) {
				throw new IllegalArgumentException("Element in property " + pd.getName() + " of repository entity " + entity.getId() + " is not a String: " + each);
			}
			String stringValue = (String) each;
			jcrValueList.add(valueFactory.createValue(stringValue));
		}
		Value[] jcrValues = jcrValueList.toArray(new Value[jcrValueList.size()]);
		node.setProperty(pd.getName(), jcrValues);
	}

	private void copyConfigurationItemPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
		// Containment CIs are not stored, since EntityNodeReader derives them from the parent
		// node.
		if (pd.isAsContainment()) {
			return;
		}

		String referencedCiId = convertObjectValueToString(pd, entity.getValue(pd.getName()));
		// The referenced CI must already exist at the path for its id, otherwise getNode throws;
		// setProperty with a Node stores a JCR reference to it.
		Node referencedCi = session.getNode(JcrPathHelper.getAbsolutePathFromId(referencedCiId));
		node.setProperty(pd.getName(), referencedCi);
	}

	private void copySetOfConfigurationItemsPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
		if (pd.isAsContainment()) {
			return;
		}

		// Each id is resolved to its node and wrapped in a ReferenceValue; a non-String element or
		// a missing node throws before anything is set on this node.
		Collection<?> valueAsCollection = convertObjectValueToCollection(pd, entity.getValue(pd.getName()));
		List<Value> jcrReferenceList = Lists.newArrayList();
		for (Object each : valueAsCollection) {
			if (!(each instanceof String)) {
				throw new IllegalArgumentException("Element in property " + pd.getName() + " of repository entity " + entity.getId() + " is not a String: " + each);
			}
			String referencedCiId = (String) each;
			Node referencedCi = session.getNode(JcrPathHelper.getAbsolutePathFromId(referencedCiId));
			jcrReferenceList.add(new ReferenceValue(referencedCi));
		}
		Value[] jcrReferenceValues = jcrReferenceList.toArray(new Value[jcrReferenceList.size()]);
		node.setProperty(pd.getName(), jcrReferenceValues);
	}

	/**
	 * Also rejects null, though copyValuesIntoNode only reaches here with non-null values; the
	 * same holds for the collection check below.
	 */
	private String convertObjectValueToString(PropertyDescriptor pd, Object value) {
		if (!(value instanceof String)) {
			throw new IllegalArgumentException("Property " + pd.getName() + " of repository entity " + entity.getId() + " is not a String: " + value);
		}
		return (String) value;
	}

	private Collection<?> convertObjectValueToCollection(PropertyDescriptor pd, Object value) {
		if (!(value instanceof Collection)) {
			throw new IllegalArgumentException("Property " + pd.getName() + " of repository entity " + entity.getId() + " is not a Collection: " + value);
		}
		return (Collection<?>) value;
	}


}
