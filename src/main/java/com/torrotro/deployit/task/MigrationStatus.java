/*
 * Four fixed outcome values: migrated, failed to insert, failed to delete and exported.
 */
package com.torrotro.deployit.task;

public enum MigrationStatus {
    MIGRATED,
    FAILED_TO_INSERT,
    FAILED_TO_DELETE,
    EXPORTED
}
