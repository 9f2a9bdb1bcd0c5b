/*
 * Two purge policies: purge the entire pool or only the failing connection.
 */
package com.torrotro.deployit.plugin.was.util;

public enum PurgePolicy {
    EntirePool,
    FailingConnectionOnly

}
