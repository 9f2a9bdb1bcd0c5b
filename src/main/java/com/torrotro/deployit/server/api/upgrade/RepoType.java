/*
 * Enumerates the three repository kinds: JCR, SQL and STACK_DB.
 */
package com.torrotro.deployit.server.api.upgrade;

public enum RepoType {
    JCR, SQL, STACK_DB
}
