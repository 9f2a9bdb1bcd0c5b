// Stand-in for com.torrotro.xlplatform.config.ConfigLoader of the maker's xl-platform library:
// loads a named HOCON configuration, optionally decrypting its encrypted values.
package com.torrotro.xlplatform.config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.IvParameterSpec;

import com.torrotro.deployit.security.SecretKeyHolder;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

public final class ConfigLoader {
    private ConfigLoader() {
    }

    /**
     * Loads conf/{name} (or, when absent, the classpath resource {name}), with system properties
     * over it and reference.conf under it, all substitutions resolved.
     */
    public static Config loadWithDynamic(String name) {
        File file = new File("conf", name);
        return ConfigFactory.load(file.isFile() ? ConfigFactory.parseFile(file) : ConfigFactory.parseResourcesAnySyntax(name));
    }

    /**
     * As loadWithDynamic, with every value in the encrypted form ("{b64}" and the Base64 of a 16-byte IV
     * and the AES/CBC cipher text) decrypted by the key.
     */
    public static Config loadSecuredWithDynamic(String name, SecretKeyHolder secretKeyHolder) {
        Config config = loadWithDynamic(name);
        Map<String, Object> plain = new HashMap<>();
        for (Map.Entry<String, ConfigValue> entry : config.entrySet()) {
            Object value = entry.getValue().unwrapped();
            if (entry.getValue().valueType() == ConfigValueType.STRING && ((String) value).startsWith("{b64}")) {
                byte[] all = Base64.getDecoder().decode(((String) value).substring(5));
                try {
                    byte[] text = secretKeyHolder.getDecryption("AES/CBC/PKCS5Padding", new IvParameterSpec(all, 0, 16)).doFinal(all, 16, all.length - 16);
                    plain.put(entry.getKey(), new String(text, StandardCharsets.UTF_8));
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException("Could not decrypt the value of " + entry.getKey(), e);
                }
            }
        }
        return ConfigFactory.parseMap(plain).withFallback(config);
    }
}
