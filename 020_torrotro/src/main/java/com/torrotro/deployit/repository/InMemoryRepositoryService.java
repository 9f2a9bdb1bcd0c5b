/*
 * Keeps configuration items in a HashMap keyed by id and hands out and stores serialized copies,
 * so changes a caller makes to an object after reading or writing it do not reach the stored
 * state. create, update, createOrUpdate, move and copy each store a copy made by defensiveCopy.
 * Every read overload delegates to read(String) and ignores the depth, work directory and cache
 * arguments. execute applies a change set by calling create, createOrUpdate, update and delete in
 * that order. Only searches by exact type are served; listEntities and the query-template methods
 * throw UnsupportedOperationException.
 */
package com.torrotro.deployit.repository;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.internal.Root;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

public class InMemoryRepositoryService implements RepositoryService {

	/**
	 * Maps each CI id to the stored instance; all state lives in this object and is lost with it.
	 */
	private Map<String, ConfigurationItem> store = Maps.newHashMap();
	
	/**
	 * Seeds the store with a Root item under the id "Applications", so exists("Applications") is
	 * true on a fresh instance.
	 */
	public InMemoryRepositoryService() {
		Descriptor applicationsDescriptor = Type.valueOf(Root.class).getDescriptor();
		store.put("Applications", applicationsDescriptor.newInstance("Applications"));
	}

	@Override
	public boolean exists(String id) {
		return store.containsKey(id);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends ConfigurationItem> T read(String id) {
		// An unknown id yields null here, and a serialization round trip of null returns null, so
		// read returns null rather than throwing.
		ConfigurationItem ci = store.get(id);
		return (T) defensiveCopy(ci);
	}

	@Override
	public <T extends ConfigurationItem> T read(String id, int depth) {
		// The depth argument has no effect; the whole stored object graph reachable by
		// serialization is copied.
		return read(id);
	}

	@Override
	public <T extends ConfigurationItem> T read(String id, WorkDir workDir) {
		return read(id);
	}

	@Override
	public <T extends ConfigurationItem> T read(String id, boolean useCache) {
		return read(id);
	}

	@Override
	public <T extends ConfigurationItem> T read(String id, WorkDir workDir, boolean useCache) {
		return read(id);
	}

	@Override
	public <T extends ConfigurationItem> T read(String id, int depth, WorkDir workDir, boolean useCache) {
		return read(id);
	}

	/**
	 * Makes a deep copy by a Java serialization round trip, so the item and every object it
	 * reaches must be Serializable; any failure is rethrown unchecked as a RuntimeException
	 * wrapping the cause.
	 */
	@SuppressWarnings("unchecked")
	private <T extends ConfigurationItem> T defensiveCopy(T ci) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new ObjectOutputStream(bytes).writeObject(ci);
			return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public <T extends ConfigurationItem> void create(T... entities) {
		// All ids are checked before any is stored, so one existing id aborts the call with
		// IllegalStateException and leaves the store unchanged; two entities sharing an id within
		// the same call are not checked against each other, and the later one is kept.
		checkThatEntitiesDoNotExist(entities);
		storeEntities(entities);
	}

	private void checkThatEntitiesDoNotExist(ConfigurationItem[] entities) {
		for (ConfigurationItem entity: entities) {
			if (store.containsKey(entity.getId())) {
				throw new IllegalStateException("Entity "+entity.getId()+" already exists and cannot be created twice.");
			}
		}
	}

	private void storeEntities(ConfigurationItem[] entities) {
		for (ConfigurationItem entity : entities) {
			store.put(entity.getId(), defensiveCopy(entity));
		}
	}

	@Override
	public <T extends ConfigurationItem> void update(T... entities) {
		// No existence check is made: an id not yet stored is added, so this behaves the same as
		// createOrUpdate.
		for (T entity: entities) {
			store.put(entity.getId(), defensiveCopy(entity));
		}
		
	}

	@Override
	public <T extends ConfigurationItem> void move(String id, String newId) {
		// The stored item is re-keyed and its id field is set to newId, so the map key and the
		// item's id stay equal.
		ConfigurationItem remove = store.remove(id);
		remove.setId(newId);
		store.put(newId, defensiveCopy(remove));
	}

	@Override
	public <T extends ConfigurationItem> void copy(String id, String newId) {
		ConfigurationItem itemToCopy = store.get(id);
		// Only the copy gets the new id; the item stored under the old id keeps its own id.
		ConfigurationItem copiedItem = defensiveCopy(itemToCopy);
		copiedItem.setId(newId);
		store.put(newId, copiedItem);
	}

	@Override
	public <T extends ConfigurationItem> void createOrUpdate(T... entities) {
		for (T entity : entities) {
            store.put(entity.getId(), defensiveCopy(entity));
        }
		
	}

	@Override
	public void rename(String id, String newName) {
		ConfigurationItem remove = store.remove(id);
		// Keeps the parent path up to and including the last slash: renaming "Applications/app1"
		// to "app2" gives "Applications/app2"; with no slash, lastIndexOf returns -1, the prefix
		// is empty and the new id is just newName.
		remove.setId(id.substring(0, id.lastIndexOf('/')+1) + newName);
		store.put(remove.getId(), remove);
	}

	@Override
	public void delete(String... ids) {
		for (String id : ids) {
			store.remove(id);
		}
	}

	@Override
	public void execute(ChangeSet batchUpdate) {
		// Phases run create, createOrUpdate, update, then delete, so an id that is both written
		// and deleted in one change set ends up absent; an existing id in the create list throws
		// before any later phase runs.
		if (!batchUpdate.getCreateCis().isEmpty()) {
            create(batchUpdate.getCreateCis().toArray(new ConfigurationItem[batchUpdate.getCreateCis().size()]));
        }

        if (!batchUpdate.getCreateOrUpdateCis().isEmpty()) {
            createOrUpdate(batchUpdate.getCreateOrUpdateCis().toArray(new ConfigurationItem[batchUpdate.getCreateOrUpdateCis().size()]));
        }

        if (!batchUpdate.getUpdateCis().isEmpty()) {
            update(batchUpdate.getUpdateCis().toArray(new ConfigurationItem[batchUpdate.getUpdateCis().size()]));
        }

        if (!batchUpdate.getDeleteCiIds().isEmpty()) {
        	delete(batchUpdate.getDeleteCiIds().toArray(new String[batchUpdate.getDeleteCiIds().size()]));
        }		
	}

	@Override
	public List<ConfigurationItemData> list(SearchParameters criteria) {
		List<ConfigurationItemData> ids = Lists.newArrayList();
		// Type must match exactly. A null criteria name matches every CI; otherwise the CI name
		// must equal the criteria name.
		if (criteria.getType() != null) {
			// Scans every stored item, so cost grows with store size; results carry only id and
			// type.
			for (ConfigurationItem configurationItem : this.store.values()) {
				if (configurationItem.getType().equals(criteria.getType())) {
					if (criteria.getName() == null || criteria.getName().equals(configurationItem.getName())) {
						ids.add(new ConfigurationItemData(configurationItem.getId(), configurationItem.getType()));
					}
				}
			}
		} else {
			// A search without a type is not supported.
			throw new UnsupportedOperationException("Ask Sam");
		}
		return ids;
	}

	/**
	 * Performs no checks and never throws ItemInUseException.
	 */
	@Override
	public void checkReferentialIntegrity(ChangeSet batchUpdate) throws ItemInUseException {
	}

	@Override
	public <T extends ConfigurationItem> List<T> listEntities(SearchParameters parameters) {
		throw new UnsupportedOperationException("InMemoryRepositoryService.listEntities() not implemented");
	}

	@Override
	public List<ConfigurationItemData> list(JcrQueryTemplate queryTemplate) {
		throw new UnsupportedOperationException("InMemoryRepositoryService.list() not implemented");
	}

	@Override
	public <T extends ConfigurationItem> List<T> listEntities(JcrQueryTemplate queryTemplate) {
		throw new UnsupportedOperationException("InMemoryRepositoryService.listEntities() not implemented");
	}
}
