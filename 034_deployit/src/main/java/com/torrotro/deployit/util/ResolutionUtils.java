/*
 * Validation helpers that turn bad input into ResolutionException: checkNotEmpty rejects null or
 * "" and otherwise returns the value unchanged, and checkValidHostAndPort rethrows the
 * IllegalArgumentException from HostAndPort's constructor as a ResolutionException with the same
 * message.
 */
package com.torrotro.deployit.util;

import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.ci.HttpdServer;

import org.apache.commons.lang.StringUtils;

public final class ResolutionUtils {
    public static String checkNotEmpty(final String value, final String errorMessage) {
        if (StringUtils.isEmpty(value)) {
            throw new ResolutionException(errorMessage);
        }
        return value;
    }

    public static HttpdServer.HostAndPort checkValidHostAndPort(final String value) {
        try {
            return new HttpdServer.HostAndPort(value);
        } catch (final IllegalArgumentException exception) {
            throw new ResolutionException(exception.getMessage());
        }
    }
}
