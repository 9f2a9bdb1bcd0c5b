/*
 * Callback that takes one text message per println call.
 */
package com.torrotro.deployit.engine.packager.content;

public interface PackagingListener {
    void println(String message);
}
