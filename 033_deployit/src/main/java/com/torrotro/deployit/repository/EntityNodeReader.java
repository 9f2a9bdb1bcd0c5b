/*
 * Rebuilds a repository entity from one JCR node. It picks the entity class from the node's mixin
 * types, then copies metadata, then the artifact binary if asked, then each property listed by the
 * entity type's descriptor. Versioned (frozen) nodes are handled in two ways: mixins are read from
 * jcr:frozenMixinTypes, and a reference whose live target is gone is resolved against frozen
 * copies. A referenced archetype is read by a nested reader on the archetype node, which never
 * loads binary data. Each getEntity call builds a new entity from the same session and node.
 */
package com.torrotro.deployit.repository;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.jcr.RuntimeRepositoryException;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;
import com.torrotro.deployit.typedescriptor.ConfigurationItemDescriptorRepositoryHolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Binary;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.nodetype.NodeType;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.spi.commons.value.QValueValue;

class EntityNodeReader {
	
	private Session session;
	private Node node;
	/**
	 * When false, an artifact's $data binary is not loaded, so its stream stays null.
	 */
	private boolean readFully;

	public EntityNodeReader(Session session, Node node, boolean readFully) {
		this.session = session;
		this.node = node;
		this.readFully = readFully;
	}

	/**
	 * The cast is unchecked, so the caller's T must match the class that instantiateEntity picks
	 * from the mixins. Metadata is copied before the values because containment sets of items
	 * search by the entity's id.
	 */
	public <T extends RepositoryObjectEntity> T getEntity() throws RepositoryException, IOException {
		RepositoryObjectEntity entity = instantiateEntity();

        copyEntityMetadata(entity);
		
		if (readFully) {
			copyData(entity);
		}

		copyValuesIntoEntity(entity);

		return (T) entity;
	}

    /**
     * $id and $lastModified must exist, or getProperty throws PathNotFoundException.
     * $creatingTaskId is optional and is left unset when absent.
     */
    private void copyEntityMetadata(RepositoryObjectEntity entity) throws RepositoryException {
        entity.setId(node.getProperty("$id").getString());
        entity.setLastModified(node.getProperty("$lastModified").getDate());
        if (node.hasProperty("$creatingTaskId")) entity.setCreatingTaskId(node.getProperty("$creatingTaskId").getString());
    }

    /**
     * Has no effect for anything but artifacts. Requires a $data property on the node.
     */
    private void copyData(RepositoryObjectEntity entity) throws RepositoryException, IOException {
		if (entity instanceof ArtifactEntity) {
			ArtifactEntity artifact = (ArtifactEntity) entity;
            final Binary binary = node.getProperty("$data").getBinary();
            final byte[] binaryData;
            // The whole binary is copied into memory, and the JCR stream and Binary are released
            // in finally blocks. The entity's stream therefore no longer depends on the JCR Binary
            // once this method returns.
            try {
                final InputStream binaryStream = binary.getStream();
                try {
                    binaryData = IOUtils.toByteArray(binaryStream);
                } finally {
                    binaryStream.close();
                }
            } finally {
                binary.dispose();
            }
            final ByteArrayInputStream copiedBinaryStream = new ByteArrayInputStream(binaryData);
            artifact.setData(copiedBinaryStream);
		}
	}

	private void copyValuesIntoEntity(RepositoryObjectEntity entity) throws RepositoryException {
		ConfigurationItemDescriptor ciDescriptor = ConfigurationItemDescriptorRepositoryHolder.getDescriptor(entity);
		for(ConfigurationItemPropertyDescriptor pd : ciDescriptor.getPropertyDescriptors()) {
			// Containment properties have no stored property of their own, because their value
			// comes from the parent path or from a search. They are let through even when the node
			// lacks the property.
			if (node.hasProperty(pd.getName()) || pd.asContainment()) {
				switch (pd.getType()) {
                    case BOOLEAN:
                    case INTEGER:
                    case STRING:
                    case ENUM:
						// All four kinds are stored and returned as plain strings.
						copyPrimitivePropertyFromNode(entity, pd);
						break;
					case LIST_OF_OBJECTS:
						copyListOfObjectsPropertyFromNode(entity, pd);
						break;
					case SET_OF_STRINGS:
						copySetOfStringsPropertyFromNode(entity, pd);
						break;
					case CI:
						copyConfigurationItemPropertyFromNode(entity, pd);
						break;
					case SET_OF_CIS:
						copySetOfConfigurationItemsPropertyFromNode(entity, pd);
						break;
					default:
						throw new IllegalArgumentException("Cannot convert property " + pd.getName() + " because it is of unsupported type " + pd.getType());
				}
			}
		}
	}

	/**
	 * The mixins are checked in a fixed order (archetype, then artifact, then configurationItem),
	 * so a node carrying several of them gets the first match. The type name is read in every
	 * case, so a node without $configuration.item.type fails even when it has $archetype.
	 */
	private RepositoryObjectEntity instantiateEntity() throws RepositoryException, IOException {
		RepositoryObjectEntity entity;

		String configurationItemTypeName = node.getProperty("$configuration.item.type").getString();
		Collection<String> mixinNodeTypeNames = getMixinNodeTypeNames();
		if (mixinNodeTypeNames.contains("deployit:archetype")) {
			if (node.hasProperty("$archetype")) entity = new ArchetypeEntity(readArchetype());
			else entity = new ArchetypeEntity(configurationItemTypeName);
		}
		else if (mixinNodeTypeNames.contains("deployit:artifact")) {
			if (node.hasProperty("$archetype")) entity = new ArtifactEntity(readArchetype());
			else entity = new ArtifactEntity(configurationItemTypeName);
		}
		else if (mixinNodeTypeNames.contains("deployit:configurationItem")) {
			if (node.hasProperty("$archetype")) entity = new ConfigurationItemEntity(readArchetype());
			else entity = new ConfigurationItemEntity(configurationItemTypeName);
		}
		else {
			throw new IllegalArgumentException("Cannot determine whether JCR node " + JcrPathHelper.getIdFromAbsolutePath(node.getPath()) + " is a configuration item or an archetype");
		}
		return entity;
	}

	/**
	 * In JCR versioning a frozen copy does not carry the original mixins as its own, so they have
	 * to be read from a property instead.
	 */
	protected Collection<String> getMixinNodeTypeNames() throws RepositoryException {
		if (nodeIsFrozen()) return getMixinNodeTypeNamesFromFrozenNode();
		
		return getMixinNodeTypeNamesFromRegularNode();
	}

	protected Collection<String> getMixinNodeTypeNamesFromFrozenNode() throws RepositoryException {
		Property property = node.getProperty("jcr:frozenMixinTypes");
		// jcr:frozenMixinTypes is multi-valued; each Value is turned into its type name.
		ArrayList<Value> frozenMixinTypes = Lists.newArrayList(property.getValues());

		// The transformed collection is a lazy view, so getString runs on each lookup. A
		// RepositoryException is wrapped because Function cannot throw checked exceptions.
		return Collections2.transform(frozenMixinTypes, new Function<Value, String>() {
				@Override
				public String apply(Value from) {
					try {
						return from.getString();
					} catch (RepositoryException e) {
						throw new RuntimeRepositoryException("Cannot convert Value into String", e);
					}
				}
			});
	}

	protected Collection<String> getMixinNodeTypeNamesFromRegularNode() throws RepositoryException {
		ArrayList<NodeType> mixinNodeTypes = Lists.newArrayList(node.getMixinNodeTypes());
		return Collections2.transform(mixinNodeTypes, new Function<NodeType, String>() {
				@Override
				public String apply(NodeType from) {
					return from.getName();
				}
			});
	}



	/**
	 * The nested reader may follow the archetype's own $archetype in turn. With readFully false it
	 * skips binary data.
	 */
	private ArchetypeEntity readArchetype() throws RepositoryException, IOException {
		Node archetypeNode = node.getProperty("$archetype").getNode();
		return new EntityNodeReader(session, archetypeNode, false).getEntity();
	}

	private void copyPrimitivePropertyFromNode(RepositoryObjectEntity entity, ConfigurationItemPropertyDescriptor pd) throws RepositoryException {
		entity.addValue(pd.getName(), node.getProperty(pd.getName()).getString());
	}

	/**
	 * The lists are stored transposed, as one multi-valued property per nested field. The first
	 * nested property fixes how many maps there are, so later ones must not hold more values. For
	 * example, host=[a,b] and port=[1,2] become [{host=a,port=1},{host=b,port=2}]. If the
	 * descriptor has no nested descriptors, null is stored.
	 */
	private void copyListOfObjectsPropertyFromNode(RepositoryObjectEntity entity, ConfigurationItemPropertyDescriptor pd) throws RepositoryException {
		List<Map<String, String>> listOfObjects = null;
		for (ConfigurationItemPropertyDescriptor eachNestedPd : pd.getPropertyDescriptors()) {
			Value[] values = node.getProperty(JcrRepositoryService.generateJcrPropertyNameForNestedProperty(eachNestedPd)).getValues();
			if (listOfObjects == null) {
				listOfObjects = new ArrayList<Map<String, String>>();
				for (int i=0; i<values.length; i++) {
					listOfObjects.add(new HashMap<String, String>());
				}
			}
			for (int i=0; i<values.length; i++) {
				listOfObjects.get(i).put(eachNestedPd.getName(), values[i].getString());
			}
		}
		entity.addValue(pd.getName(), listOfObjects);
	}

	private void copySetOfStringsPropertyFromNode(RepositoryObjectEntity entity, ConfigurationItemPropertyDescriptor pd) throws RepositoryException {
		// Duplicate stored values collapse into one, and their order is not kept.
		Set<String> setOfStrings = Sets.newHashSet();
		for (Value each : node.getProperty(pd.getName()).getValues()) {
			setOfStrings.add(each.getString());
		}
		entity.addValue(pd.getName(), setOfStrings);
	}

	private void copyConfigurationItemPropertyFromNode(RepositoryObjectEntity entity, ConfigurationItemPropertyDescriptor pd) throws RepositoryException {
		// A contained item points at its parent node, so its value is the parent's id.
		if (pd.asContainment()) {
			entity.addValue(pd.getName(), JcrPathHelper.getIdFromAbsolutePath(node.getParent().getPath()));
		}
		else {
			Value value = node.getProperty(pd.getName()).getValue();
			
			entity.addValue(pd.getName(), getReferencedCiId(value));
		}
	}


	/**
	 * Containment members are found by a search for items of the member type whose parent is this
	 * entity. This relies on the id that copyEntityMetadata set earlier.
	 */
	private void copySetOfConfigurationItemsPropertyFromNode(RepositoryObjectEntity entity, ConfigurationItemPropertyDescriptor pd) throws RepositoryException {
		Set<String> referencedCiIds = Sets.newHashSet();
		if (pd.asContainment()) {
			SearchParameters params = new SearchParameters()
				.setParent(entity.getId())
				.setConfigurationItemType(pd.getCollectionMemberClassname());
			SearchQueryBuilder builder = new SearchQueryBuilder(ConfigurationItemDescriptorRepositoryHolder.getDescriptorRepository(), params);
			Query query = builder.build(session);
			QueryResult queryResult = query.execute();
			NodeIterator iterator = queryResult.getNodes();
	        while (iterator.hasNext()) {
	        	referencedCiIds.add(JcrPathHelper.getIdFromAbsolutePath(iterator.nextNode().getPath()));
	        }
		}
		else {
			for (Value each : node.getProperty(pd.getName()).getValues()) {
				referencedCiIds.add(getReferencedCiId(each));
			}
		}
		entity.addValue(pd.getName(), referencedCiIds);
	}

	/**
	 * The raw stored identifier is read from the Jackrabbit QValue, which needs a
	 * Jackrabbit-backed Value. The identifier then goes through getNodeByUuid, so it can fall back
	 * to frozen copies.
	 */
	private String getReferencedCiId(Value value) throws RepositoryException {
		String referencedCiUuid = ((QValueValue) value).getQValue().getString();
		Node referencedCi = getNodeByUuid(referencedCiUuid);
		return JcrPathHelper.getIdFromAbsolutePath(referencedCi.getPath());
	}

	/**
	 * A target missing from the live workspace is looked up among frozen copies, but only when
	 * this reader's node is itself frozen. Otherwise, or when no copy exists, the original
	 * ItemNotFoundException is rethrown.
	 */
	protected Node getNodeByUuid(String referencedCiUuid) throws RepositoryException {
		try {
			return session.getNodeByIdentifier(referencedCiUuid);
		}
		catch (ItemNotFoundException exc) {
			if (nodeIsFrozen()) {
				Node frozenNode = getFrozenNodeByUuid(referencedCiUuid);
				if (frozenNode != null) return frozenNode;
			}
			throw exc;
		}
	}

	/**
	 * Looks up a frozen copy through the identifier of the node it was frozen from, using a bound
	 * JCR-SQL2 parameter. If several versions hold such a copy, the first row the query yields is
	 * used. Returns null when there is none.
	 */
	private Node getFrozenNodeByUuid(String referencedCiUuid)
			throws RepositoryException {
		QueryManager queryManager = session.getWorkspace().getQueryManager();
		ValueFactory valueFactory = session.getValueFactory();

		Query query = queryManager.createQuery("SELECT * FROM [{http://www.jcp.org/jcr/nt/1.0}frozenNode] WHERE [jcr:frozenUuid] = $uuid", "JCR-SQL2");   
		query.bindValue("uuid", valueFactory.createValue(referencedCiUuid));
		QueryResult result = query.execute();

		NodeIterator resultNodes = result.getNodes();
		if (resultNodes.hasNext()) return resultNodes.nextNode(); 

		return null;
	}


	private boolean nodeIsFrozen() throws RepositoryException {
		// The expanded-name form of nt:frozenNode.
		return node.isNodeType("{http://www.jcp.org/jcr/nt/1.0}frozenNode");
	}
	
}
