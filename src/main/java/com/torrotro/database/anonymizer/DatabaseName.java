package com.torrotro.database.anonymizer;

/** Databases with their own DbUnit settings, by a lower-case part of their JDBC product name. */
public enum DatabaseName {
    Oracle("oracle"),
    MSSQL("microsoft sql server"),
    POSTGRES("postgresql"),
    MYSQL("mysql"),
    DB2("db2");

    private final String name;

    DatabaseName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
