/*
 * Fifteen constants named after cipher specifications; valueOf accepts only these exact
 * identifiers, so any other spelling throws IllegalArgumentException, and ordinals follow
 * declaration order.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqSSLCipherSpec {
    DES_SHA_EXPORT,
    RC4_56_SHA_EXPORT1024,
    FIPS_WITH_3DES_EDE_CBC_SHA,
    FIPS_WITH_DES_CBC_SHA,
    NULL_MD5,
    NULL_SHA,
    RC2_MD5_EXPORT,
    RC4_MD5_EXPORT,
    RC4_MD5_US,
    RC4_SHA_US,
    DES_SHA_EXPORT1024,
    TRIPLE_DES_SHA_US,
    TLS_RSA_WITH_AES_256_CBC_SHA,
    TLS_RSA_WITH_DES_CBC_SHA,
    TLS_RSA_WITH_3DES_EDE_CBC_SHA
}
