/*
 * Holds fixed file names: the default dump file and its DTD for both the repository and reporting
 * databases, and the anonymization config file.
 */
package com.torrotro.database.anonymizer;

public class AnonymizerContants {
    public static final String DEFAULT_FILE_NAME = "xl-deploy-repository-dump.xml";
    public static final String CONFIG_FILE_NAME = "db-anonymize.json";
    public static final String DTD_FILE_NAME = "xl-deploy-repository-dump.dtd";
    public static final String DEFAULT_REPORTING_FILE_NAME = "xl-deploy-reporting-dump.xml";
    public static final String REPORTING_DTD_FILE_NAME = "xl-deploy-reporting-dump.dtd";
}
