/*
 * Rebuilds a repository entity from a JCR node, which may be a live node or a frozen version copy.
 * getEntity picks ArtifactEntity or ConfigurationItemEntity from the node's mixins, then copies
 * the $-prefixed metadata, the artifact filename and optionally a lazy data supplier, and finally
 * each descriptor property according to its kind. References to other CIs are read as node
 * identifiers and resolved back to ids through the session, falling back to a query over frozen
 * nodes when the reader's node is itself frozen. Containment properties are not read from the node
 * but derived from the parent path or from a child search.
 */
package com.torrotro.deployit.repository;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.InputSupplier;
import com.torrotro.deployit.jcr.RuntimeRepositoryException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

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

import org.apache.jackrabbit.spi.commons.value.QValueValue;

/**
 * Copies properties from a JCR <code>Node</code> (and contained resources) into a new <code>{@link RepositoryObjectEntity}</code> instance.
 */
class EntityNodeReader {

	/**
	 * The session resolves references and runs the containment and frozen-node queries, and node
	 * is the node being read.
	 */
	private Session session;
	private Node node;
	/**
	 * When false, artifacts get their filename but no data supplier, so the binary property is
	 * never touched.
	 */
	private boolean readFully;

	public EntityNodeReader(Session session, Node node, boolean readFully) {
		this.session = session;
		this.node = node;
		this.readFully = readFully;
	}

	/**
	 * The unchecked cast means a caller asking for ArtifactEntity from a plain CI node gets a
	 * ClassCastException at its own assignment, not here.
	 */
	public <T extends RepositoryObjectEntity> T getEntity() throws RepositoryException, IOException {
		// the order of these statements is significant
		final RepositoryObjectEntity entity = instantiateEntity();
		// instantiateEntity must run first because the node decides the concrete class, and the id
		// set here is needed afterwards by copyData's error message and as the parent in
		// containment searches.
		copyEntityMetadata(entity);
		copyData(entity);
		copyValuesIntoEntity(entity);
		@SuppressWarnings("unchecked")
		T castEntity = (T) entity;
		return castEntity;
	}

	private void copyEntityMetadata(RepositoryObjectEntity entity) throws RepositoryException {
		// $id and $lastModified are required, and getProperty throws PathNotFoundException if
		// either is missing, while $creatingTaskId is optional.
		entity.setId(node.getProperty("$id").getString());
		entity.setLastModified(node.getProperty("$lastModified").getDate());
		if (node.hasProperty("$creatingTaskId")) {
			entity.setCreatingTaskId(node.getProperty("$creatingTaskId").getString());
		}
	}

	private void copyData(final RepositoryObjectEntity entity) throws RepositoryException, IOException {
		// Only artifacts carry data, and $filename is read unconditionally for them, so an
		// artifact node without it fails here.
		if (entity instanceof ArtifactEntity) {
			final ArtifactEntity artifact = (ArtifactEntity) entity;
			((ArtifactEntity) entity).setFilename(node.getProperty("$filename").getString());
			if (readFully) {
				// The supplier reads $data lazily, opening a fresh stream from the node on every
				// getInput call, so the node and its session must still be usable when the data is
				// consumed; repository errors surface as IOException naming the entity id.
				artifact.setData(new InputSupplier<InputStream>() {
					@Override
					public InputStream getInput() throws IOException {
						try {
							return node.getProperty("$data").getBinary().getStream();
						} catch (RepositoryException exc) {
							throw new IOException("Cannot read artifact data from " + entity.getId(), exc);
						}
					}
				});
			}
		}
	}

	/**
	 * Copies each descriptor property that is present on the node, plus containment properties,
	 * which are rebuilt from the repository structure; absent non-containment properties are
	 * simply left unset on the entity.
	 */
	private void copyValuesIntoEntity(RepositoryObjectEntity entity) throws RepositoryException {
		Descriptor descriptor = DescriptorRegistry.getDescriptor(entity.getType());
		// An unknown type is a hard failure rather than an entity with no properties.
		if (descriptor == null) {
			DescriptorRegistry.getDescriptor(entity.getType());
			throw new RuntimeException("Cannot find descriptor for " + entity.getType());
		}

		for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
			if (node.hasProperty(pd.getName()) || pd.isAsContainment()) {
				switch (pd.getKind()) {
					case BOOLEAN:
					case INTEGER:
					case STRING:
					case ENUM:
						copyPrimitivePropertyFromNode(entity, pd);
						break;
					case SET_OF_STRING:
						copySetOfStringsPropertyFromNode(entity, pd);
						break;
					case CI:
						copyConfigurationItemPropertyFromNode(entity, pd);
						break;
					case SET_OF_CI:
						copySetOfConfigurationItemsPropertyFromNode(entity, pd);
						break;
					case MAP_STRING_STRING:
						copyMapPropertyFromNode(entity, pd);
						break;
					default:
						throw new IllegalArgumentException("Cannot convert property " + pd.getName() + " because it is of unsupported kind " + pd.getKind());
				}
			}
		}
	}

	/**
	 * The artifact mixin is checked before the configurationItem one, so a node carrying both
	 * becomes an ArtifactEntity, and a node with neither is rejected.
	 */
	private RepositoryObjectEntity instantiateEntity() throws RepositoryException, IOException {
		Type type = Type.valueOf(node.getProperty("$configuration.item.type").getString());
		Collection<String> mixinNodeTypeNames = getMixinNodeTypeNames();
		if (mixinNodeTypeNames.contains("deployit:artifact")) {
			return new ArtifactEntity(type);
		} else if (mixinNodeTypeNames.contains("deployit:configurationItem")) {
			return new ConfigurationItemEntity(type);
		}
		throw new IllegalArgumentException("Cannot determine whether JCR node " + JcrPathHelper.getIdFromAbsolutePath(node.getPath()) + " is a configuration item");
	}

	/**
	 * Returns the mixin type names of the node, taken from <code>jcr:frozenMixinTypes</code> when the node is frozen
	 * and from <code>jcr:mixinTypes</code> otherwise.
	 */
	protected Collection<String> getMixinNodeTypeNames() throws RepositoryException {
		// Frozen nodes are version copies, and JCR records the original mixins in
		// jcr:frozenMixinTypes instead of applying them to the node.
		if (nodeIsFrozen()) {
			return getMixinNodeTypeNamesFromFrozenNode();
		} else {
			return getMixinNodeTypeNamesFromRegularNode();
		}
	}

	/**
	 * Returns a lazy Guava view, so each Value is converted to a String again on every iteration,
	 * such as each contains call in instantiateEntity.
	 */
	protected Collection<String> getMixinNodeTypeNamesFromFrozenNode() throws RepositoryException {
		Property property = node.getProperty("jcr:frozenMixinTypes");
		@SuppressWarnings("RedundantTypeArguments")
		ArrayList<Value> frozenMixinTypes = Lists.<Value>newArrayList(property.getValues());
		return Collections2.transform(frozenMixinTypes, new Function<Value, String>() {
			@Override
			public String apply(Value from) {
				// Function.apply cannot throw checked exceptions, so a RepositoryException is
				// rethrown unchecked as RuntimeRepositoryException.
				try {
					return from.getString();
				} catch (RepositoryException e) {
					throw new RuntimeRepositoryException("Cannot convert Value into String", e);
				}
			}
		});
	}

	/**
	 * Also a lazy view, mapping each mixin NodeType to its name, such as deployit:artifact.
	 */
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
	 * Each stored value is a key=value string split at the first '=', so "opts=a=b" gives key
	 * "opts" and value "a=b"; a repeated key keeps the last value read.
	 */
	private void copyMapPropertyFromNode(RepositoryObjectEntity entity, PropertyDescriptor pd) throws RepositoryException {
		Map<String, String> map = Maps.newHashMap();
		for (Value value : node.getProperty(pd.getName()).getValues()) {
			String v = value.getString();
			final int i = v.indexOf("=");
			map.put(v.substring(0, i), v.substring(i + 1));
		}
		entity.addValue(pd.getName(), map);
	}

	/**
	 * BOOLEAN, INTEGER, STRING and ENUM values all arrive on the entity as strings.
	 */
	private void copyPrimitivePropertyFromNode(RepositoryObjectEntity entity, PropertyDescriptor pd) throws RepositoryException {
		entity.addValue(pd.getName(), node.getProperty(pd.getName()).getString());
	}

	/**
	 * The HashSet collapses duplicate values and does not keep the stored order.
	 */
	private void copySetOfStringsPropertyFromNode(RepositoryObjectEntity entity, PropertyDescriptor pd) throws RepositoryException {
		Set<String> setOfStrings = Sets.newHashSet();
		for (Value each : node.getProperty(pd.getName()).getValues()) {
			setOfStrings.add(each.getString());
		}
		entity.addValue(pd.getName(), setOfStrings);
	}

	private void copyConfigurationItemPropertyFromNode(RepositoryObjectEntity entity, PropertyDescriptor pd) throws RepositoryException {
		// A containment CI points at the containing item, so its value is the id of this node's
		// parent rather than anything stored on the node.
		if (pd.isAsContainment()) {
			entity.addValue(pd.getName(), JcrPathHelper.getIdFromAbsolutePath(node.getParent().getPath()));
		} else {
			// Otherwise the property holds a reference, and its target is resolved to an id.
			Value value = node.getProperty(pd.getName()).getValue();
			entity.addValue(pd.getName(), getReferencedCiId(value));
		}
	}

	private void copySetOfConfigurationItemsPropertyFromNode(RepositoryObjectEntity entity, PropertyDescriptor pd) throws RepositoryException {
		Set<String> referencedCiIds = Sets.newHashSet();
		// Containment children are found by searching for items of the referenced type whose
		// parent is this entity's id, which is why the id must already be set; each hit's path is
		// turned back into an id.
		if (pd.isAsContainment()) {
			SearchParameters params = new SearchParameters().setParent(entity.getId()).setType(pd.getReferencedType());
			SearchQueryBuilder builder = new SearchQueryBuilder(params);
			Query query = builder.build(session);
			QueryResult queryResult = query.execute();
			NodeIterator iterator = queryResult.getNodes();
			while (iterator.hasNext()) {
				referencedCiIds.add(JcrPathHelper.getIdFromAbsolutePath(iterator.nextNode().getPath()));
			}
		} else {
			// Non-containment sets hold one reference per element.
			for (Value each : node.getProperty(pd.getName()).getValues()) {
				referencedCiIds.add(getReferencedCiId(each));
			}
		}
		entity.addValue(pd.getName(), referencedCiIds);
	}

	private String getReferencedCiId(Value value) throws RepositoryException {
		// The raw identifier is taken from the Jackrabbit QValue behind the reference, so the
		// value must be a QValueValue; it is then resolved to a node whose path gives the id.
		String referencedCiUuid = ((QValueValue) value).getQValue().getString();
		Node referencedCi = getNodeByUuid(referencedCiUuid);
		return JcrPathHelper.getIdFromAbsolutePath(referencedCi.getPath());
	}

	/**
	 * Get a node by UUID. If no node is found and this node is frozen, look for a frozen copy of the referenced CI.
	 * @param referencedCiUuid uuid of the CI to search.
	 * @return the node matching the UUID.
	 * @throws ItemNotFoundException if node did not exist.
	 * @throws RepositoryException if internal repository failure.
	 */
	protected Node getNodeByUuid(String referencedCiUuid) throws RepositoryException {
		try {
			return session.getNodeByIdentifier(referencedCiUuid);
		} catch (ItemNotFoundException exc) {
			// The fallback runs only when this reader's node is frozen, and when it finds nothing
			// the original ItemNotFoundException is rethrown unchanged.
			if (nodeIsFrozen()) {
				Node frozenNode = getFrozenNodeByUuid(referencedCiUuid);
				if (frozenNode != null) {
					return frozenNode;
				}
			}
			throw exc;
		}
	}

	private Node getFrozenNodeByUuid(String referencedCiUuid) throws RepositoryException {
		QueryManager queryManager = session.getWorkspace().getQueryManager();
		ValueFactory valueFactory = session.getValueFactory();

		// The identifier is bound as the variable $uuid rather than concatenated into the query
		// text.
		Query query = queryManager.createQuery("SELECT * FROM [{http://www.jcp.org/jcr/nt/1.0}frozenNode] WHERE [jcr:frozenUuid] = $uuid", "JCR-SQL2");
		query.bindValue("uuid", valueFactory.createValue(referencedCiUuid));
		QueryResult result = query.execute();
		NodeIterator resultNodes = result.getNodes();
		// The query has no ORDER BY, so if several frozen copies share the identifier the first
		// one the query yields is used, and no match gives null.
		if (resultNodes.hasNext()) {
			return resultNodes.nextNode();
		} else {
			return null;
		}
	}

	/**
	 * The expanded name of nt:frozenNode does not depend on the session's namespace prefix
	 * mappings.
	 */
	private boolean nodeIsFrozen() throws RepositoryException {
		return node.isNodeType("{http://www.jcp.org/jcr/nt/1.0}frozenNode");
	}

}
