/*
 * Enumerates custom HTTP header names, each paired with its literal header string.
 */
package com.torrotro.deployit.core.api.resteasy.http.tunnel;

public enum HeaderName {
    WANT_TUNNEL_HEADER("X-Want-Ok-Status")
    ;

    private final String header;

    private HeaderName(String header) {
        this.header = header;
    }

    /**
     * Returns the exact header name to use on the wire.
     */
    public String getHeader() {
        return header;
    }
}
