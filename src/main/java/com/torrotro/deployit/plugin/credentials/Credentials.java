package com.torrotro.deployit.plugin.credentials;

/** Marks a configuration item that holds credentials hosts can refer to. */
public interface Credentials {
}
