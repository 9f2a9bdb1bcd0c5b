package com.torrotro.deployit.booter.remote;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Where the server is: protocol, host, port and the context its REST API is served under.
 */
public class BooterConfig {
    private final URL url;

    public BooterConfig(String url) {
        try {
            this.url = new URL(url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Not a server URL: " + url, e);
        }
    }

    /** The REST API root, e.g. http://localhost:4516/deployit */
    public String getUrl() {
        return url.toString();
    }

    /** The context path without its leading slash, e.g. "deployit". */
    public String getContext() {
        return url.getPath().replaceFirst("^/", "");
    }

    /** Extension endpoints are served by the server's servlet at /api/* in the same context. */
    public String getExtensionApiUrl() {
        return getUrl() + "/api";
    }

    public String getHost() {
        return url.getHost();
    }

    public int getPort() {
        return url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
    }

    public String getProtocol() {
        return url.getProtocol();
    }
}
