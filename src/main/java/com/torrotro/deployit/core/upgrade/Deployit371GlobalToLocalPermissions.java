/*
 * Moves the skip-step and move-step task permissions from the global security configuration onto
 * local nodes during the 3.7.1 upgrade. doUpgrade reads the role-id map from the
 * securityPermissions property of /$configuration/security and passes it to convertPermissions.
 * That method appends the two task permissions onto the environments root node and onto each
 * Directory node. The global property is then overwritten with the remaining permissions, so
 * entries leave the global map only after the local writes. Any RepositoryException is rethrown as
 * an UpgradeException.
 */
package com.torrotro.deployit.core.upgrade;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.repository.PathHelper;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.JcrUpgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Deployit371GlobalToLocalPermissions extends JcrUpgrade {
	private static final Logger logger = LoggerFactory.getLogger(Deployit371GlobalToLocalPermissions.class);

	/**
	 * Used as the key filter in both convertPermissions and writeNewGlobalPermissions with
	 * opposite results, so together the two split the global map with no entry in both halves.
	 */
	private static final List<String> TO_BE_CONVERTED = Lists.newArrayList(DeployitPermissions.TASK_SKIPSTEP.getPermissionName(), DeployitPermissions.TASK_MOVESTEP.getPermissionName());

	@Override
	public boolean doUpgrade(RawRepository repository) throws UpgradeException {
		logger.info("*** Starting Deployit 3.7.1 upgrade -- Global to Local permissions ***");
		final Node securityNode = repository.read("/$configuration/security");

		try {
			final Map<String, String> permissionToRoleIds = readGlobalPermissions(securityNode);

			logger.debug("Found global permissions: {}", permissionToRoleIds);
			convertPermissions(repository, permissionToRoleIds);
			// Runs after convertPermissions so the converted entries are removed globally only
			// once they have been copied locally.
			writeNewGlobalPermissions(securityNode, permissionToRoleIds);

		} catch (RepositoryException e) {
			throw new UpgradeException("Could not convert global to local permissions", e);
		}

		logger.info("*** Done Deployit 3.7.1 upgrade -- Global to Local permissions ***");

		return true;
	}

	private void convertPermissions(RawRepository repository, Map<String, String> permissionToRoleIds) throws RepositoryException {
		// Maps.filterKeys yields a view of the global map holding only the listed task
		// permissions; a map with the skip-step name and one other permission gives just the
		// skip-step entry.
		final Map<String,String> toBeConverted = Maps.filterKeys(permissionToRoleIds, new Predicate<String>() {
			@Override
			public boolean apply(String input) {
				return TO_BE_CONVERTED.contains(input);
			}
		});
		logger.debug("Going to write these permissions under the local nodes: {}", toBeConverted);

		// The environments root node is updated first, then every node of Directory type that the
		// repository query returns.
		final Node environments = repository.read(PathHelper.getAbsolutePathFromId(Metadata.ConfigurationItemRoot.ENVIRONMENTS.getRootNodeName()));
		updateNode(environments, toBeConverted);

		final List<Node> directories = repository.findNodesByType(Type.valueOf(Directory.class));
		logger.debug("Found these directories {}", directories);

		for(final Node directory : directories) {
			updateNode(directory, toBeConverted);
		}
	}

	private void updateNode(final Node node, final Map<String, String> toBeConverted) throws RepositoryException {
		// Nodes without their own securityPermissions property are skipped, as are nodes whose id
		// the move-step permission does not apply to; this one check gates both converted
		// permissions.
		if(node.hasProperty("securityPermissions") && DeployitPermissions.TASK_MOVESTEP.isApplicableTo(PathHelper.getIdFromAbsolutePath(node.getPath()))) {
			logger.debug("Writing new local permissions on node [{}]", node.getPath());

			final Map<String, String> map = JcrUtils.readMap(node.getProperty("securityPermissions"));
			logger.debug("read permissions {}", map);

			for(final String k: toBeConverted.keySet()) {

				if(map.containsKey(k)) {
					// Existing local role ids are kept and the global ones appended after a comma,
					// e.g. local "r1" plus global "r2" gives "r1,r2"; repeated ids are not
					// removed.
					map.put(k, Joiner.on(",").join(map.get(k), toBeConverted.get(k)));
				} else {
					map.put(k, toBeConverted.get(k));
				}
			}
			logger.debug("Going to write permissions {}", map);
			JcrUtils.writeMap(node, "securityPermissions", map);
		}
	}

	private void writeNewGlobalPermissions(Node securityNode, Map<String, String> permissionToRoleIds) throws RepositoryException {
		final Map<String,String> keepGlobal = Maps.filterKeys(permissionToRoleIds, new Predicate<String>() {
			@Override
			public boolean apply(String input) {
				return !TO_BE_CONVERTED.contains(input);
			}
		});

		// Replaces the whole global property with every entry except the converted ones.
		JcrUtils.writeMap(securityNode, "securityPermissions", keepGlobal);
	}

	private Map<String, String> readGlobalPermissions(Node securityNode) throws RepositoryException {
		// In JCR, getProperty throws when the property is absent; doUpgrade turns that into an
		// UpgradeException.
		final Property property = securityNode.getProperty("securityPermissions");
		return JcrUtils.readMap(property);
	}

	@Override
	public Version upgradeVersion() {
		return Version.valueOf("deployit", "3.7.1");
	}
}
