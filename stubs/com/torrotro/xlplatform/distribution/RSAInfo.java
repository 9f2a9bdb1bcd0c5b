// Stand-in for com.torrotro.xlplatform.distribution.RSAInfo of the maker's xl-platform library:
// an RSA key pair of a worker.
package com.torrotro.xlplatform.distribution;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;

public record RSAInfo(RSAKeyParameters publicKey, RSAKeyParameters privateKey) {

    /** The public key as DER-encoded SubjectPublicKeyInfo (X.509). */
    public byte[] publicKeyEncoded() {
        try {
            return SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(publicKey).getEncoded();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
