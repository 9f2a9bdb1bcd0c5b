/*
 * Lists three proxy server kinds, each paired with a fixed lowercase string that getValue returns.
 */
package com.torrotro.deployit.plugin.proxy;

/**
 * Type for a proxy server.
 */
public enum ProxyServerType {

    HTTP("http"),

    HTTPS("https"),

    SOCKS("socks");

    private final String value;

    ProxyServerType(final String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
