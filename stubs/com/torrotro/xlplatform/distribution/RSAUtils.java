// Stand-in for com.torrotro.xlplatform.distribution.RSAUtils of the maker's xl-platform library:
// makes RSA key pairs.
package com.torrotro.xlplatform.distribution;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;

public final class RSAUtils {
    private RSAUtils() {
    }

    /** A fresh 2048-bit key pair with public exponent 65537. */
    public static RSAInfo generateKeyPair() {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 2048, 100));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        return new RSAInfo((RSAKeyParameters) pair.getPublic(), (RSAKeyParameters) pair.getPrivate());
    }
}
