/*
 * Writes a repository entity onto an existing JCR node. The steps run in order: type name,
 * archetype reference, artifact binary, each property from the entity type's descriptor, and last
 * the metadata. Entity values are checked by runtime type: scalars must be Strings and
 * multi-valued properties Collections. Other values raise IllegalArgumentException, which can
 * leave earlier steps already applied to the node. The layout matches what EntityNodeReader reads
 * back, including the transposed storage of lists of objects and the JCR references for items.
 */
package com.torrotro.deployit.repository;

import com.google.common.collect.Lists;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyType;
import com.torrotro.deployit.typedescriptor.ConfigurationItemDescriptorRepositoryHolder;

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

class EntityNodeWriter<T extends RepositoryObjectEntity> {
	
    private final Session session;
    private final T entity;
    private final Node node;

    public EntityNodeWriter(final Session session, final T entity, final Node node) {
        this.session = session;
        this.entity = entity;
        this.node = node;
    }

    public void write() throws RepositoryException {
		copyConfigurationItemTypeName();
		setArchetypeReferenceProperty();
        copyData();
        copyValuesIntoNode();
		copyMetadata();
	}

	private void copyConfigurationItemTypeName() throws RepositoryException {
        node.setProperty("$configuration.item.type", entity.getConfigurationItemTypeName());
	}

    /**
     * Passing a Node to setProperty stores a JCR reference. The archetype node must already exist
     * at the path derived from its id, or session.getNode throws. When the entity has no
     * archetype, any stale $archetype property is removed.
     */
    private void setArchetypeReferenceProperty() throws RepositoryException {
        final ArchetypeEntity archetype = entity.getConfigurationItemArchetype();
        if (archetype != null) {
            String archetypeId = archetype.getId();
            Node archetypeNode = session.getNode(JcrPathHelper.getAbsolutePathFromId(archetypeId));
            node.setProperty("$archetype", archetypeNode);
        }
        else if (node.hasProperty("$archetype")) {
            node.getProperty("$archetype").remove();
        }

    }

    /**
     * An artifact without data leaves any stored $data untouched. An entity read without its
     * binary can therefore be written back without losing the binary.
     */
    private void copyData() throws RepositoryException {
		if (entity instanceof ArtifactEntity) {
			ArtifactEntity artifact = (ArtifactEntity) entity;
			if (artifact.containsData()) {
				// createBinary consumes the entity's stream.
				Binary binary = session.getValueFactory().createBinary(artifact.getData());
				node.setProperty("$data", binary);
			}
		}
	}

    private void copyValuesIntoNode() throws RepositoryException {
        ConfigurationItemDescriptor ciDescriptor = ConfigurationItemDescriptorRepositoryHolder.getDescriptor(entity);
        for (ConfigurationItemPropertyDescriptor pd : ciDescriptor.getPropertyDescriptors()) {
            // A null value deletes the stored property instead of writing anything.
            if (entity.getValue(pd.getName()) == null) {
                removePropertyFromNode(pd);
            }
            else {
                switch (pd.getType()) {
                    case BOOLEAN:
                    case INTEGER:
                    case STRING:
                        // Only BOOLEAN, INTEGER and STRING honour the password flag, and ENUM
                        // values are always written as given.
                        if (pd.isPassword()) copyPasswordIntoNode(pd);
                        else copyPrimitivePropertyIntoNode(pd);
                        break;
                    case ENUM:
                        copyPrimitivePropertyIntoNode(pd);
                        break;
                    case LIST_OF_OBJECTS:
                        copyListOfObjectsPropertyIntoNode(pd);
                        break;
                    case SET_OF_STRINGS:
                        copySetOfStringsPropertyIntoNode(pd);
                        break;
                    case CI:
                        copyConfigurationItemPropertyIntoNode(pd);
                        break;
                    case SET_OF_CIS:
                        copySetOfConfigurationItemsPropertyIntoNode(pd);
                        break;
                    default:
                        throw new IllegalArgumentException("Cannot convert property " + pd.getName() + " because it is of unsupported type " + pd.getType());
                }
            }
        }
	}

	private void copyPasswordIntoNode(ConfigurationItemPropertyDescriptor pd) throws RepositoryException {
		String password = convertObjectValueToString(pd, entity.getValue(pd.getName()));
		// A masked password leaves the stored value unchanged
		if (!"********".equals(password)) node.setProperty(pd.getName(), password);
	}

    /**
     * $lastModified is always rewritten: with the override when one is set, otherwise with the
     * current time. $creatingTaskId is only added and never removed here.
     */
    private void copyMetadata() throws RepositoryException {
        node.setProperty("$id", entity.getId());
        if (entity.getOverrideLastModified() != null) {
            node.setProperty("$lastModified", entity.getOverrideLastModified());
        } else {
            node.setProperty("$lastModified", Calendar.getInstance());
        }
        if (entity.getCreatingTaskId() != null) {
            node.setProperty("$creatingTaskId", entity.getCreatingTaskId());
        }
    }

	/**
	 * A missing property is not an error, since it may never have been written. For lists of
	 * objects the per-field properties are removed as well.
	 */
	private void removePropertyFromNode(ConfigurationItemPropertyDescriptor pd) throws RepositoryException {
		try {
			node.getProperty(pd.getName()).remove();
		}
		catch (PathNotFoundException ignored) {}
		if (pd.getType() == ConfigurationItemPropertyType.LIST_OF_OBJECTS) {
			for (ConfigurationItemPropertyDescriptor eachNestedPd : pd.getPropertyDescriptors()) {
				try {
					node.getProperty(JcrRepositoryService.generateJcrPropertyNameForNestedProperty(eachNestedPd)).remove();
				}
				catch (PathNotFoundException ignored) {}
			}
		}
	}

    /**
     * The value must already be a String, so BOOLEAN and INTEGER values have to be held as
     * strings.
     */
    private void copyPrimitivePropertyIntoNode(ConfigurationItemPropertyDescriptor pd) throws RepositoryException {
        String valueAsString = convertObjectValueToString(pd, entity.getValue(pd.getName()));
        node.setProperty(pd.getName(), valueAsString);
    }

    /**
     * Transposes the list of maps into one multi-valued property per nested field, aligned by
     * index. A missing key becomes "" so the arrays stay the same length, which the reader needs
     * to pair values by position. For example, [{host=a,port=1},{host=b}] gives host=[a,b] and
     * port=[1,""].
     */
    private void copyListOfObjectsPropertyIntoNode(ConfigurationItemPropertyDescriptor pd) throws RepositoryException {
        ValueFactory valueFactory = session.getValueFactory();
        Collection<?> valueAsCollection = convertObjectValueToCollection(pd, entity.getValue(pd.getName()));
        for (ConfigurationItemPropertyDescriptor eachNestedPd : pd.getPropertyDescriptors()) {
            List<Value> jcrValueList = Lists.newArrayList();
            for (Object each : valueAsCollection) {
                if (each instanceof Map) {
                    Object objectValue = ((Map<?, ?>) each).get(eachNestedPd.getName());
                    String stringValue;
                    if (objectValue == null) {
                        stringValue = "";
                    } else if (objectValue instanceof String) {
                        stringValue = (String) objectValue;
                    } else {
                        throw new IllegalArgumentException("Property " + eachNestedPd.getName() + " in element in property " + pd.getName() + " of repository entity " + entity.getId() + " is not a String: " + objectValue);
                    }
                    jcrValueList.add(valueFactory.createValue(stringValue));
                } else {
                    throw new IllegalArgumentException("Element in property " + pd.getName() + " of repository entity " + entity.getId() + " is not a Map: " + each);
                }
            }
            Value[] jcrValues = jcrValueList.toArray(new Value[jcrValueList.size()]);
            node.setProperty(JcrRepositoryService.generateJcrPropertyNameForNestedProperty(eachNestedPd), jcrValues);
        }
        // Marker value under the property's own name, so the reader's hasProperty check finds the
        // list.
        node.setProperty(pd.getName(), "property-set");
    }

    /**
     * An empty collection writes an empty multi-valued property instead of removing it.
     */
    private void copySetOfStringsPropertyIntoNode(ConfigurationItemPropertyDescriptor pd) throws RepositoryException {
        ValueFactory valueFactory = session.getValueFactory();
        Collection<?> valueAsCollection = convertObjectValueToCollection(pd, entity.getValue(pd.getName()));
		List<Value> jcrValueList = Lists.newArrayList();
		for (Object each : valueAsCollection) {
			if (each instanceof String) {
				String stringValue = (String) each;
				jcrValueList.add(valueFactory.createValue(stringValue));
			}
			else {
				throw new IllegalArgumentException("Element in property " + pd.getName() + " of repository entity " + entity.getId() + " is not a String: " + each);
			}
		}
		Value[] jcrValues = jcrValueList.toArray(new Value[jcrValueList.size()]);
		node.setProperty(pd.getName(), jcrValues);
	}

	/**
	 * A non-containment item is stored as a reference to the node at the path derived from its id.
	 * session.getNode throws if that node does not exist.
	 */
	private void copyConfigurationItemPropertyIntoNode(ConfigurationItemPropertyDescriptor pd) throws RepositoryException {
		if (pd.asContainment()) {
            // Containment follows from the node hierarchy, so no property is written.
            return;
        }

        String referencedCiId = convertObjectValueToString(pd, entity.getValue(pd.getName()));
        Node referencedCi = session.getNode(JcrPathHelper.getAbsolutePathFromId(referencedCiId));
        node.setProperty(pd.getName(), referencedCi);
	}

    /**
     * Each element is an id turned into a JCR reference value. Any id without a node makes
     * session.getNode throw before the property is written.
     */
    private void copySetOfConfigurationItemsPropertyIntoNode(ConfigurationItemPropertyDescriptor pd) throws RepositoryException {
        if (pd.asContainment()) {
            // Containment follows from the node hierarchy, so no property is written.
            return;
        }

        Collection<?> valueAsCollection = convertObjectValueToCollection(pd, entity.getValue(pd.getName()));
		List<Value> jcrReferenceList = Lists.newArrayList();
		for (Object each : valueAsCollection) {
			if (each instanceof String) {
				String referencedCiId = (String) each;
				Node referencedCi = session.getNode(JcrPathHelper.getAbsolutePathFromId(referencedCiId));
				jcrReferenceList.add(new ReferenceValue(referencedCi));
			}
			else {
				throw new IllegalArgumentException("Element in property " + pd.getName() + " of repository entity " + entity.getId() + " is not a String: " + each);
			}
		}
		Value[] jcrReferenceValues = jcrReferenceList.toArray(new Value[jcrReferenceList.size()]);
		node.setProperty(pd.getName(), jcrReferenceValues);
	}

	/**
	 * Rejects anything but a String, null included. The value is included in the exception
	 * message.
	 */
	private String convertObjectValueToString(ConfigurationItemPropertyDescriptor pd, Object value) {
		if (value instanceof String) {
			return (String) value;
		}
		else {
			throw new IllegalArgumentException("Property " + pd.getName() + " of repository entity " + entity.getId() + " is not a String: " + value);
		}
	}
	
	/**
	 * Accepts any Collection. The element types are checked by the callers.
	 */
	private Collection<?> convertObjectValueToCollection(ConfigurationItemPropertyDescriptor pd, Object value) {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		else {
			throw new IllegalArgumentException("Property " + pd.getName() + " of repository entity " + entity.getId() + " is not a Collection: " + value);
		}
	}
}
