/*
 * Builds DbUnit connections to the repository database described by the server's configuration and
 * picks vendor-specific settings. getDatabaseConnection opens a raw JDBC connection from
 * xl-deploy.conf, reads the lowercased product name and chooses a schema. It then applies DbUnit
 * features, a data type factory and identifier escaping for that vendor. Import also uses
 * getDatabaseName and getDatabaseOperation to choose its write operation. Vendor checks are
 * substring matches against DatabaseName names, tested in a set order where the first match wins.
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
     * Reads the server configuration file and derives the password encryption key from the
     * repository keystore password. It initialises PasswordEncrypter with that key, then reads the
     * database settings from xl-deploy.conf. PasswordEncrypter is initialised before that config
     * is loaded, so keep the order.
     */
    private static Connection getDriverConnection() throws SQLException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        ServerConfigFile serverConfigFile = new ServerConfigFile(XldServerPaths.DEFAULT_CONFIGURATION_FILE);
        ServerConfiguration serverConfiguration = serverConfigFile.loadConfig(false, false);
        String repositoryKeyStorePassword = serverConfiguration.getRepositoryKeyStorePassword();

        SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(repositoryKeyStorePassword);
        PasswordEncrypter.init(passwordEncryptionKey);

        Config xldConfig = new XldConfig("xl-deploy.conf", SecretKeyHolder.get()).rootConfig();

        Properties properties = new Properties();
        properties.put("user", xldConfig.getString("xl.repository.database.db-username"));
        properties.put("password", xldConfig.getString("xl.repository.database.db-password"));

        // The driver class is loaded by name and called directly rather than through
        // DriverManager, so it only has to be on the class path.
        Driver driver = (Driver) Class.forName(xldConfig.getString("xl.repository.database.db-driver-classname")).newInstance();
        Connection driverConnection = driver.connect(xldConfig.getString("xl.repository.database.db-url"), properties);
        // With auto-commit on, each statement, including the import's inserts and sequence
        // updates, commits as soon as it runs.
        driverConnection.setAutoCommit(true);
        return driverConnection;
    }

    public static String getDatabaseName(Connection connection) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        // The name is lowercased for the vendor checks, e.g. "PostgreSQL" becomes "postgresql".
        return metaData.getDatabaseProductName().toLowerCase();
    }

    private static void updateDatabaseConfig(DatabaseConnection connection, String databaseName) {
        DatabaseConfig config = connection.getConfig();
        // Table names keep their case and are schema-qualified, and empty strings are accepted as
        // values. The forward-only factory streams each table's rows once instead of caching them.
        config.setProperty("http://www.dbunit.org/features/caseSensitiveTableNames", true);
        config.setProperty("http://www.dbunit.org/features/qualifiedTableNames", true);
        config.setProperty("http://www.dbunit.org/features/allowEmptyFields", true);
        config.setProperty("http://www.dbunit.org/properties/resultSetTableFactory", new ForwardOnlyResultSetTableFactory());
        if (databaseName.contains(DatabaseName.Oracle.getName())) {
            config.setProperty("http://www.dbunit.org/properties/datatypeFactory", new OracleDataTypeFactory());
            // In the escape pattern the question mark stands for the name, so table ITEM is
            // written as "ITEM"; MySQL below uses backticks, giving `ITEM`.
            config.setProperty("http://www.dbunit.org/properties/escapePattern", "\"?\"");
        } else if (databaseName.contains(DatabaseName.MSSQL.getName())) {
            config.setProperty("http://www.dbunit.org/properties/datatypeFactory", new MsSqlDataTypeFactory());
            config.setProperty("http://www.dbunit.org/properties/escapePattern", "\"?\"");
        } else if (databaseName.contains(DatabaseName.POSTGRES.getName())) {
            config.setProperty("http://www.dbunit.org/properties/datatypeFactory", new PostgresqlDataTypeFactory());
            config.setProperty("http://www.dbunit.org/properties/escapePattern", "\"?\"");
        } else if (databaseName.contains(DatabaseName.MYSQL.getName())) {
            config.setProperty("http://www.dbunit.org/properties/datatypeFactory", new MySqlDataTypeFactory());
            config.setProperty("http://www.dbunit.org/properties/escapePattern", "`?`");
        } else if (databaseName.contains(DatabaseName.DB2.getName())) {
            config.setProperty("http://www.dbunit.org/properties/datatypeFactory", new Db2DataTypeFactory());
            config.setProperty("http://www.dbunit.org/properties/escapePattern", "\"?\"");
        } else {
            config.setProperty("http://www.dbunit.org/properties/datatypeFactory", new DefaultDataTypeFactory());
            config.setProperty("http://www.dbunit.org/properties/escapePattern", "\"?\"");
        }

    }

    public static DatabaseConnection getDatabaseConnection() throws DatabaseUnitException, SQLException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        Connection driverConnection = getDriverConnection();
        String databaseName = getDatabaseName(driverConnection);
        DatabaseConnection connection;
        // Oracle scopes DbUnit to the schema named after the connecting user, and SQL Server to
        // dbo; other vendors get no schema.
        if (databaseName.contains(DatabaseName.Oracle.getName())) {
            connection = new DatabaseConnection(driverConnection, driverConnection.getMetaData().getUserName());
        } else if (databaseName.contains(DatabaseName.MSSQL.getName())) {
            connection = new DatabaseConnection(driverConnection, "dbo");
        } else {
            connection = new DatabaseConnection(driverConnection);
        }
        // The same lowercased name and match order drive the settings, so the schema and type
        // handling are chosen for the same vendor.
        updateDatabaseConfig(connection, databaseName);
        return connection;
    }

    public static DatabaseOperation getDatabaseOperation(String databaseName) {
        // SQL Server needs InsertIdentityOperation so that rows keep their explicit identity
        // column values; it switches IDENTITY_INSERT on around the insert.
        if (databaseName.contains(DatabaseName.MSSQL.getName())) {
            return InsertIdentityOperation.CLEAN_INSERT;
        }
        return DatabaseOperation.CLEAN_INSERT;
    }
}
