package com.torrotro.deployit.checksum;

import java.security.MessageDigest;

/**
 * Supplies a fresh digest of the algorithm artifact checksums are computed with.
 */
public interface ChecksumAlgorithmProvider {
    MessageDigest getMessageDigest();
}
