/*
 * Repairs stored SHA-1 checksums on deployable artifacts during the 3.9.4 upgrade. doUpgrade walks
 * every subtype of DeployableArtifact, and upgradeNodesOfType loads the nodes of non-virtual
 * subtypes. upgradeNode recomputes the digest only for checksums that look too short, and writes
 * the result back when isReallyCorrupt judges the stored value to be a damaged form of it. Folder
 * artifacts are hashed through Exploder with their stored file name; other artifacts hash the raw
 * $data binary. The first RepositoryException or IOException aborts the whole upgrade.
 */
package com.torrotro.deployit.core.upgrade;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.ByteStreams;
import com.torrotro.deployit.io.Exploder;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.JcrUpgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.util.DevNull;
import com.torrotro.deployit.util.JavaCryptoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Deployit394Checksums extends JcrUpgrade {

	private static final Logger logger = LoggerFactory.getLogger(Deployit394Checksums.class);
	private static final String CHECKSUM = "checksum";

	@Override
	public boolean doUpgrade(RawRepository repository) throws UpgradeException {
		final Type type = Type.valueOf(DeployableArtifact.class);

        final Collection<Type> subtypes = DescriptorRegistry.getSubtypes(type);

        for (Type subtype : subtypes) {
			try {
				upgradeNodesOfType(repository, subtype);
			} catch (RepositoryException | IOException e) {
				throw new UpgradeException("Upgrade failed due to", e);
			}
        }

		return true;
	}

	private void upgradeNodesOfType(RawRepository repository, Type type) throws RepositoryException, IOException {
		// Virtual types are skipped, so no repository query is issued for them.
		if (!type.getDescriptor().isVirtual()) {
			logger.info("Reading all nodes of type [{}]", type);
			final List<Node> nodesByType = repository.findNodesByType(type);

			for (Node node : nodesByType) {
				upgradeNode(type, node);
			}
		}
	}

	private void upgradeNode(Type type, Node node) throws RepositoryException, IOException {
		if (node.hasProperty(CHECKSUM)) {
			logger.debug("Checking whether checksum of [{}] is broken", node.getPath());

			final String checksum = node.getProperty(CHECKSUM).getString();

			// Only checksums that match the short-hex pattern are rehashed, so binaries behind
			// well-formed values are never read.
			if (isPossiblyCorrupt(checksum)) {
				logger.debug("Checksum [{}] of node [{}] needs verification", checksum, node.getPath());
				final String realChecksum = calculateRealChecksum(type, node);
				// A mismatch that does not fit the dropped-zero pattern is left as stored.
				if (isReallyCorrupt(checksum, realChecksum)) {
					logger.info("Fixing checksum [{}] of node [{}] to [{}]", checksum, node.getPath(), realChecksum);
					node.setProperty(CHECKSUM, realChecksum);
				}
			}
			
		} else {
			logger.debug("Skipping node [{}] as it has no checksum", node.getPath());
		}
	}

	private String calculateRealChecksum(Type type, Node node) throws IOException, RepositoryException {
		final MessageDigest sha1 = JavaCryptoUtils.getSha1();

		final Supplier<InputStream> inputSupplier = getByteSource(node);

		// Folder artifacts are digested by Exploder from the supplier and the $filename property;
		// other artifacts are streamed through a DigestInputStream into DevNull, so only the
		// digest is kept.
		if (type.isSubTypeOf(Type.valueOf(FolderArtifact.class))) {
			Exploder.calculateCheckSum(inputSupplier, node.getProperty("$filename").getString(), sha1);
		} else {
			try (InputStream input = inputSupplier.get()) {
				ByteStreams.copy(new DigestInputStream(input, sha1), new DevNull());
			}
		}
		
		return JavaCryptoUtils.digest(sha1);
	}

	private Supplier<InputStream> getByteSource(Node node) {
		// Supplier.get cannot throw checked exceptions, so RepositoryException is wrapped in a
		// RuntimeException; each call opens a fresh stream on $data.
		return () -> {
			try {
				return node.getProperty("$data").getBinary().getStream();
			} catch (RepositoryException e) {
				throw new RuntimeException(e);
			}
		};
	}

	/**
	 * Walks both strings position by position; at the first difference it returns true only when
	 * the real checksum has '0' there and its next character equals the stored one. E.g. stored
	 * "a5f" against real "a05f": index 1 holds '5' and '0', real[2] is '5', so the result is true.
	 * A stored value that matches the real prefix throughout returns false.
	 */
	@VisibleForTesting
	boolean isReallyCorrupt(String checksum, String realChecksum) {
		final char[] checksumChars = checksum.toCharArray();
		final char[] realChecksumChars = realChecksum.toCharArray();

		// Bounded by the stored checksum's length, which is shorter than the real digest when a
		// zero was dropped.
		for (int i = 0; i < checksumChars.length; i++) {
			final char checksumChar = checksumChars[i];
			char realChecksumChar = realChecksumChars[i];

			if (checksumChar != realChecksumChar) {
				if (realChecksumChar == '0') {
					realChecksumChar = realChecksumChars[i + 1];

					return checksumChar == realChecksumChar;
				}
				return false;
			}
		}

		return false;
	}

	/**
	 * Accepts 20 to 39 hex digits, below the 40 of a hex-encoded SHA-1; a 39-character value
	 * qualifies, a full 40-character one does not.
	 */
	@VisibleForTesting
	boolean isPossiblyCorrupt(String checksum) {
		return checksum.matches("^[0-9A-Fa-f]{20,39}$");
	}

	@Override
	public Version upgradeVersion() {
		return Version.valueOf("deployit", "3.9.4");
	}
}
