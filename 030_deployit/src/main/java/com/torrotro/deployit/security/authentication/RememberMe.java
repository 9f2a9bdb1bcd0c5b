/*
 * Caches successful username/password logins in memory so that repeat requests can skip the
 * repository check. Each entry is keyed by an HMAC-SHA256 of "username:password" under a 32-byte
 * random secret made once when the class loads. The key therefore never holds the password itself,
 * and all keys stop matching after a restart. Entries expire ten minutes after their last access.
 * remember and forget build the key from a UsernamePasswordAuthenticationToken, while
 * getRemembered builds it from raw strings, and both must yield the same string for a lookup to
 * hit.
 */
package com.torrotro.deployit.security.authentication;

import com.google.common.collect.MapMaker;
import com.torrotro.deployit.conversion.Base64Coder;
import com.torrotro.deployit.security.SecurityUtils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

public class RememberMe {

    private static final String KEY_ALGORITHM = "HmacSHA256";

    private static final byte[] KEY_SECRET = newKeySecret();

    private static final ConcurrentMap<String, Authentication> AUTH_CACHE = new MapMaker()
        .expireAfterAccess(10, TimeUnit.MINUTES)
        .makeMap();

    public static void remember(final Authentication authentication) {
        String key = createKey(authentication);
        logger.debug("Remembering authentication token for [{}]", authentication.getName());
        AUTH_CACHE.put(key, authentication);
    }

    public static void forget(final Authentication authentication) {
        String key = createKey(authentication);
        // Forgetting a token that was never remembered is not an error and is only logged.
        if (AUTH_CACHE.containsKey(key)) {
            AUTH_CACHE.remove(key);
        } else {
            logger.info("Couldn't forget authentication for [{}] because it was not remembered.", authentication.getName());
        }
    }

    public static Authentication getRemembered(final String username, final String password) {
        String key = encodeUserPassword(username, password);
        if (AUTH_CACHE.containsKey(key)) {
            return AUTH_CACHE.get(key);
        }
        logger.debug("Token for [{}] not yet remembered.", username);
        return null;
    }

    public static void forgetMe() {
        // Uses the current authentication as SecurityUtils returns it. A type other than a
        // username/password token makes createKey throw.
        forget(SecurityUtils.getAuthentication());
    }

    private static String createKey(final Authentication authentication) {
        // Only username/password tokens carry the plain credentials needed to rebuild the key, so
        // any other type is rejected with IllegalArgumentException.
        if (authentication instanceof UsernamePasswordAuthenticationToken) {
            UsernamePasswordAuthenticationToken upwAuth = (UsernamePasswordAuthenticationToken) authentication;
            return encodeUserPassword(upwAuth.getName(), upwAuth.getCredentials().toString());
        } else {
            throw new IllegalArgumentException("The authentication should always be a UsernamePasswordAuthenticationToken");
        }
    }

    private static String encodeUserPassword(final String username, final String password) {
        try {
            // A new Mac is created on each call, so no Mac instance, which is not thread-safe, is
            // shared between threads.
            Mac mac = Mac.getInstance(KEY_ALGORITHM);
            mac.init(new SecretKeySpec(KEY_SECRET, KEY_ALGORITHM));
            byte[] digest = mac.doFinal((username + ":" + password).getBytes(Charset.forName("UTF-8")));
            return new String(new Base64Coder().encode(digest), Charset.defaultCharset());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] newKeySecret() {
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        return secret;
    }

    private static final Logger logger = LoggerFactory.getLogger(RememberMe.class);
}
