/*
 * Opens a JDBC connection to either the repository or the reporting database configured in
 * xl-deploy.conf. It wraps that connection in a dbUnit connection tuned for the detected database
 * product, and picks the dbUnit insert or refresh operation for imports. getDatabaseConnection
 * drives the sequence. Password encryption is set up from the server configuration's keystore
 * password, then the config is read and the driver is loaded and connected with autocommit on.
 * Finally the product name selects the schema, the data type factory and the identifier quoting.
 * enableBatchProcessing can then be applied to the returned connection.
 */
package com.torrotro.database.anonymizer.utils;

import com.typesafe.config.Config;
import com.torrotro.database.anonymizer.DatabaseName;
import com.torrotro.deployit.ServerConfigFile;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.XldServerPaths;
import com.torrotro.deployit.core.config.XldConfig;
import com.torrotro.deployit.security.SecretKeyHolder;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import javax.crypto.SecretKey;

import org.dbunit.DatabaseUnitException;
import org.dbunit.database.DatabaseConfig;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.ForwardOnlyResultSetTableFactory;
import org.dbunit.dataset.datatype.DefaultDataTypeFactory;
import org.dbunit.ext.db2.Db2DataTypeFactory;
import org.dbunit.ext.mssql.InsertIdentityOperation;
import org.dbunit.ext.mssql.MsSqlDataTypeFactory;
import org.dbunit.ext.mysql.MySqlDataTypeFactory;
import org.dbunit.ext.oracle.OracleDataTypeFactory;
import org.dbunit.ext.postgresql.PostgresqlDataTypeFactory;
import org.dbunit.operation.DatabaseOperation;

public class DbUtil {
    /**
     * Config keys for the reporting database; the repository keys appear as literals in the
     * methods below.
     */
    public static final String KEY_REPORTING_JDBC_URL = "xl.reporting.database.db-url";
    public static final String KEY_REPORTING_JDBC_DRIVER_CLASSNAME = "xl.reporting.database.db-driver-classname";
    public static final String KEY_REPORTING_JDBC_USERNAME = "xl.reporting.database.db-username";
    public static final String KEY_REPORTING_JDBC_PASSWORD = "xl.reporting.database.db-password";

    private static Connection getDriverConnection(boolean isReportingDb) throws SQLException,
            ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Initialises the shared PasswordEncrypter before the config is read, and repeats this on
        // every connection request.
        initEncryption();

        final Config xldConfig = new XldConfig("xl-deploy.conf", SecretKeyHolder.get()).rootConfig();

        final Properties dbCredentials = getDbCredentials(xldConfig, isReportingDb);
        // The driver class is loaded by name and instantiated reflectively, so it only needs to be
        // on the classpath and DriverManager is not used.
        final Driver driver = (Driver) Class.forName(xldConfig.getString(
                        isReportingDb ? DbUtil.KEY_REPORTING_JDBC_DRIVER_CLASSNAME : "xl.repository.database.db-driver-classname"))
                .newInstance();
        final Connection driverConnection = driver.connect(xldConfig.getString(
                        isReportingDb ? DbUtil.KEY_REPORTING_JDBC_URL : "xl.repository.database.db-url"), dbCredentials);
        // With autocommit on, each statement commits on its own.
        driverConnection.setAutoCommit(true);

        return driverConnection;
    }

    private static Properties getDbCredentials(Config xldConfig, boolean isReportingDb) {
        Properties properties = new Properties();
        // "user" and "password" are the standard JDBC connection property names that drivers read.
        properties.put("user", xldConfig.getString(
                isReportingDb ? DbUtil.KEY_REPORTING_JDBC_USERNAME : "xl.repository.database.db-username"));
        properties.put("password", xldConfig.getString(
                isReportingDb ? DbUtil.KEY_REPORTING_JDBC_PASSWORD : "xl.repository.database.db-password"));
        return properties;
    }

    private static void initEncryption() {
        final ServerConfigFile serverConfigFile = new ServerConfigFile(XldServerPaths.DEFAULT_CONFIGURATION_FILE);

        final ServerConfiguration serverConfiguration = serverConfigFile.loadConfig(false, false);
        final String repositoryKeyStorePassword = serverConfiguration.getRepositoryKeyStorePassword();
        final SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(repositoryKeyStorePassword);
        PasswordEncrypter.init(passwordEncryptionKey);
    }

    /**
     * Returns the lower-cased product name, so "PostgreSQL" becomes "postgresql"; callers match it
     * against DatabaseName values with contains.
     */
    public static String getDatabaseName(Connection connection) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        return metaData.getDatabaseProductName().toLowerCase();
    }

    private static void updateDatabaseConfig(DatabaseConnection connection, String databaseName) {
        // Qualified, case-sensitive table names keep the schema prefix and the exact casing. Empty
        // fields are accepted, and the forward-only factory reads rows as a stream instead of
        // caching whole tables.
        DatabaseConfig config = connection.getConfig();
        config.setProperty(DatabaseConfig.FEATURE_CASE_SENSITIVE_TABLE_NAMES, true);
        config.setProperty(DatabaseConfig.FEATURE_QUALIFIED_TABLE_NAMES, true);
        config.setProperty(DatabaseConfig.FEATURE_ALLOW_EMPTY_FIELDS, true);
        config.setProperty(DatabaseConfig.PROPERTY_RESULTSET_TABLE_FACTORY, new ForwardOnlyResultSetTableFactory());

        // Checks run in order and the first match wins, so unknown products get the default
        // factory. Every branch quotes identifiers with double quotes except MySQL, which uses
        // backticks.
        if (databaseName.contains(DatabaseName.Oracle.getName())) {
            config.setProperty(DatabaseConfig.PROPERTY_DATATYPE_FACTORY, new OracleDataTypeFactory());
            config.setProperty(DatabaseConfig.PROPERTY_ESCAPE_PATTERN, "\"?\"");
        } else if (databaseName.contains(DatabaseName.MSSQL.getName())) {
            config.setProperty(DatabaseConfig.PROPERTY_DATATYPE_FACTORY, new MsSqlDataTypeFactory());
            config.setProperty(DatabaseConfig.PROPERTY_ESCAPE_PATTERN, "\"?\"");
        } else if (databaseName.contains(DatabaseName.POSTGRES.getName())) {
            config.setProperty(DatabaseConfig.PROPERTY_DATATYPE_FACTORY, new PostgresqlDataTypeFactory());
            config.setProperty(DatabaseConfig.PROPERTY_ESCAPE_PATTERN, "\"?\"");
        } else if (databaseName.contains(DatabaseName.MYSQL.getName())) {
            config.setProperty(DatabaseConfig.PROPERTY_DATATYPE_FACTORY, new MySqlDataTypeFactory());
            config.setProperty(DatabaseConfig.PROPERTY_ESCAPE_PATTERN, "`?`");
        } else if (databaseName.contains(DatabaseName.DB2.getName())) {
            config.setProperty(DatabaseConfig.PROPERTY_DATATYPE_FACTORY, new Db2DataTypeFactory());
            config.setProperty(DatabaseConfig.PROPERTY_ESCAPE_PATTERN, "\"?\"");
        } else {
            config.setProperty(DatabaseConfig.PROPERTY_DATATYPE_FACTORY, new DefaultDataTypeFactory());
            config.setProperty(DatabaseConfig.PROPERTY_ESCAPE_PATTERN, "\"?\"");
        }
    }

    public static DatabaseConnection getDatabaseConnection(boolean isReportingDb) throws DatabaseUnitException,
            SQLException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        Connection driverConnection = DbUtil.getDriverConnection(isReportingDb);
        String databaseName = DbUtil.getDatabaseName(driverConnection);

        final DatabaseConnection connection;

        // Oracle's schema is the connecting user's name and SQL Server's is fixed to dbo, while
        // other products are opened without a schema.
        if (databaseName.contains(DatabaseName.Oracle.getName())) {
            connection = new DatabaseConnection(driverConnection, driverConnection.getMetaData().getUserName());
        } else if (databaseName.contains(DatabaseName.MSSQL.getName())) {
            connection = new DatabaseConnection(driverConnection, "dbo");
        } else {
            connection = new DatabaseConnection(driverConnection);
        }
        // Runs after the connection is created, because the settings live on that connection's own
        // config.
        updateDatabaseConfig(connection, databaseName);
        return connection;
    }

    /**
     * SQL Server gets dbUnit's identity-insert variants so that explicit identity column values
     * can be written. Refresh updates existing rows and inserts missing ones, while insert expects
     * the rows to be absent.
     */
    public static DatabaseOperation getDatabaseOperation(String databaseName, boolean dbRefresh) {
        if (databaseName.contains(DatabaseName.MSSQL.getName())) {
            return dbRefresh ? InsertIdentityOperation.REFRESH : InsertIdentityOperation.INSERT;
        } else {
            return dbRefresh ? DatabaseOperation.REFRESH : DatabaseOperation.INSERT;
        }
    }

    /**
     * Sets both the batch size and the batched-statements feature on the connection's config;
     * batchSize is passed through as given, with no check for 0.
     */
    public static void enableBatchProcessing(DatabaseConnection connection, int batchSize) {
        connection.getConfig().setProperty("http://www.dbunit.org/properties/batchSize", batchSize);
        connection.getConfig().setProperty("http://www.dbunit.org/features/batchedStatements", true);
    }
}
