/*
 * Shared names: the default dump file and the anonymizer configuration resource.
 */
package com.torrotro.database.anonymizer;

public class AnonymizerContants {
    public static final String DEFAULT_FILE_NAME = "xl-deploy-repository-dump.xml";
    public static final String CONFIG_FILE_NAME = "db-anonymize.json";
}
