/*
 * Upgrades a repository's Puppet configuration items in one pass: it renames old types in a fixed
 * order, folds each puppet.Standalone node into its parent container, points environment members
 * at that parent instead, and then deletes the standalone nodes. The steps share a map from each
 * standalone's identifier to its parent node, built while children are moved and read when
 * environments are rewritten. So containers must be updated before environments, and removal comes
 * last. A repository error in any of these steps stops the upgrade as a RuntimeException.
 */
package com.torrotro.deployit.plugin.puppet.upgrade;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.JcrUpgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.upgrade.RawRepositoryImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CITypeUpgrader extends JcrUpgrade {

	private static final Logger logger = LoggerFactory.getLogger(CITypeUpgrader.class);
	private static final String PUPPET_PATH_PROPERTY = "puppetPath";
	public static final String MEMBERS="members";
	public static final String ENVIRONMENT_CI_TYPE="udm.Environment";


	public boolean doUpgrade(RawRepository repository) throws UpgradeException {
		logger.info("*** Starting Puppet CI type upgrades ***");
		Map<String, String> renamedCis = getRenamedCis();
		// Renames run in insertion order, so existing puppet.Manifest items move to
		// puppet.AppliedManifest before puppet.ManifestSpec items take the name puppet.Manifest.
		renamedCis.entrySet().stream().forEach(entry -> repository.renameType(entry.getKey(), entry.getValue()));


		// The cast expects the RawRepositoryImpl, whose JCR session is needed for moves, removals
		// and new reference values.
		Session session = ((RawRepositoryImpl) repository).getSession();

		Map<String, Node> puppetParents =updateContainers(repository, session);
		updateEnvironments(repository, session, puppetParents);

		removePuppetStandaloneNodes(repository, session);

		logger.info("*** Puppet CI type upgrades done ***");
		// Always reports success; failures surface only as exceptions.
		return true;
	}

	/**
	 * Removes the old ci type from repo
	 */
	private void removePuppetStandaloneNodes(RawRepository repository, Session session) {
		// Runs after updateContainers has moved every child out, so each removal takes the
		// standalone node and its own properties.
		List<Node> standaloneNodes = repository.findNodesByType(Type.valueOf("puppet.Standalone"));
		for (Node node  : standaloneNodes) {
			try {
				session.removeItem(node.getPath());
			} catch (RepositoryException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Moves the puppet path and the children of each puppet standalone node to its parent container.
	 * @return the parent container of each standalone node, keyed by the standalone node's identifier
	 */
	private Map<String, Node> updateContainers(RawRepository repository, Session session) {
		List<Node> standaloneNodes = repository.findNodesByType(Type.valueOf("puppet.Standalone"));
		Map<String, Node> puppetParents = new HashMap<>();
		Iterator<Node> itr = standaloneNodes.iterator();
		while (itr.hasNext()) {
			try {
				Node node = itr.next();
				Node overthereSSHHostNode = node.getParent();
				// Recorded before the children move, so updateEnvironments can map a member
				// reference to the standalone onto its parent.
				puppetParents.put(node.getIdentifier(), overthereSSHHostNode);
				if(node.hasProperty(PUPPET_PATH_PROPERTY) && node.getProperty(PUPPET_PATH_PROPERTY)!=null) {
					// Overwrites any puppetPath the parent already had.
					overthereSSHHostNode.setProperty(PUPPET_PATH_PROPERTY, node.getProperty(PUPPET_PATH_PROPERTY).getValue());
				}
				NodeIterator childNodes = node.getNodes();
				while (childNodes.hasNext()) {
					Node nextNode = childNodes.nextNode();
					// The child keeps its name under the parent, e.g. host/standalone/manifest
					// becomes host/manifest.
					session.move(nextNode.getPath(), overthereSSHHostNode.getPath() + "/" + nextNode.getName());
				}
			} catch (RepositoryException e) {
				throw new RuntimeException(e);
			}
		}
		return puppetParents;
	}

	/**
	 * Replaces the old puppet standalone with its parent container in the environment members.
	 */
	private void updateEnvironments(RawRepository repository, Session session, Map<String, Node> puppetParents) {
		List<Node> nodes = repository.findNodesByType(Type.valueOf(ENVIRONMENT_CI_TYPE));
		for(Node node  : nodes) {
			try {
				// An environment without members has nothing to replace.
				if (!node.hasProperty(MEMBERS)) {
					continue;
				}
				// Each member value's string form is the referenced node's identifier, which is
				// what the map is keyed by.
				Value[] members = node.getProperty(MEMBERS).getValues();
				for(int i=0;i<members.length;i++){
					// A match becomes a reference to the parent container, and other members are
					// left as they are.
					if(puppetParents.get(members[i].getString()) != null)
							members[i]=session.getValueFactory().createValue(puppetParents.get(members[i].getString()));
				}
				// Written back even when no member changed.
				node.setProperty(MEMBERS,members);
			} catch (RepositoryException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Maps each old type name to its new one. Because some new names are old names further down
	 * the map, callers must apply the entries in this order.
	 */
	private Map<String, String> getRenamedCis() {
		Map<String, String> cis = new LinkedHashMap<>();
		cis.put("puppet.Manifest", "puppet.AppliedManifest");
		cis.put("puppet.ManifestSpec", "puppet.Manifest");
		cis.put("puppet.ManifestFolder",    "puppet.AppliedManifestFolder");
		cis.put("puppet.ManifestFolderSpec",   "puppet.ManifestFolder");
		cis.put("puppet.Module",     "puppet.InstalledModule");
		cis.put("puppet.ModuleSpec",     "puppet.Module");
		cis.put("puppet.TarBallModule",     "puppet.InstalledTarBallModule");
		cis.put("puppet.TarBallModuleSpec",     "puppet.TarBallModule");
		cis.put("puppet.provisioner.Module",     "puppet.provisioner.InstalledModule");
		cis.put("puppet.provisioner.ModuleSpec",     "puppet.provisioner.Module");
		cis.put("puppet.provisioner.AppliedTarBallModule",     "puppet.provisioner.InstalledTarBallModule");
		return cis;
	}

	/**
	 * Ties this upgrade to version 6.0.0 of xld-puppet-plugin.
	 */
	public Version upgradeVersion() {
		return Version.valueOf("xld-puppet-plugin", "6.0.0");
	}
}
